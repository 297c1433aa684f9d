/*
 * Checks the suggestion page's checks in order: text too short, email empty, email malformed. Each
 * gives its own toast and stores nothing. Then a valid pair finishes the page and stores the
 * suggestion with the logged-in user's uid.
 */
package cn.velnebex.aider.dotalegend.page;

import static cn.velnebex.aider.dotalegend.page.PageTests.lastToast;
import static cn.velnebex.aider.dotalegend.page.PageTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import backend.Store;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuggestPageTest {

    @Test
    public void lengthAndEmailChecksThenTheSuggestionIsStored() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        SuggestPage page = Robolectric.buildActivity(SuggestPage.class).setup().get();
        EditText suggestion = (EditText) page.findViewById(R.id.suggest_edit), email = (EditText) page.findViewById(R.id.email_edit);

        // Trimmed, this is "abcd", and the disabled submit button shows that counts as too short.
        suggestion.setText("  abcd ");
        assertFalse(page.findViewById(R.id.submit_button).isEnabled());
        // The short-text toast therefore comes from the send icon, since the submit button cannot
        // be clicked.
        page.findViewById(R.id.second_mixed_btn).performClick(); // the title bar's send icon is not gated
        assertEquals(text(R.string.state_not_enough), lastToast());
        suggestion.setText("Please add a hero tier list");
        page.findViewById(R.id.submit_button).performClick();
        assertEquals(text(R.string.error_email_permit_empty), lastToast());
        // No dot after the at sign: rejected for its format, not as empty.
        email.setText("me@example");
        page.findViewById(R.id.submit_button).performClick();
        assertEquals(text(R.string.error_email_format_not_match), lastToast());
        // None of the three rejected attempts reached the store.
        assertTrue(store.suggestions.isEmpty());

        email.setText("me@example.com");
        page.findViewById(R.id.submit_button).performClick();
        Backend.await(() -> page.isFinishing());
        assertEquals(text(R.string.state_send_message_success), lastToast());
        Store.Suggestion s = store.suggestions.get(0);
        assertEquals("Please add a hero tier list", s.suggestion);
        assertEquals("me@example.com", s.email);
        // The stored uid is 1, the user startedAndLoggedIn signs in.
        assertEquals(1, s.uid);
    }
}
