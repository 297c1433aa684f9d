/*
 * Drives SearchPage through its search box, its type popup and its history grid, against the
 * backend that Backend.started() brings up. search types a word and presses the button. results
 * checks that the result layer shows and that its web view loaded the search-list URL, then
 * fetches that URL to read the answer. History outlives the activity, so a second SearchPage sees
 * what the first one stored.
 */
package cn.velnebex.aider.dotalegend.page;

import static cn.velnebex.aider.dotalegend.page.PageTests.fetch;
import static cn.velnebex.aider.dotalegend.page.PageTests.lastToast;
import static cn.velnebex.aider.dotalegend.page.PageTests.lastUrl;
import static cn.velnebex.aider.dotalegend.page.PageTests.text;
import static cn.velnebex.aider.dotalegend.page.PageTests.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {

    /**
     * The text is set before the click because the click reads the edit's current contents; every
     * search in the test goes through here.
     */
    private static void search(SearchPage page, String text) {
        ((EditText) page.findViewById(R.id.search_edit)).setText(text);
        page.findViewById(R.id.search_btn).performClick();
    }

    /** The results page's answer for the URL the result layer loaded. */
    private static String results(SearchPage page, String url) throws Exception {
        View layer = page.findViewById(R.id.search_layer);
        assertEquals(View.VISIBLE, layer.getVisibility());
        // The expected query is the given suffix, for example "keyword=front+line&type=1": the
        // space is form-encoded as a plus. Type is 1 after the guide radio and 2 after the poster
        // radio, as this test pairs them.
        assertEquals("http://127.0.0.1:18231/page/search-list?" + url, lastUrl(webViews(page).get(0)));
        // Fetching the loaded URL checks the content the page would show, not only the address.
        return fetch(lastUrl(webViews(page).get(0)));
    }

    @Test
    public void typePopupEmptyCheckHistoryOfSevenAndResults() throws Exception {
        Backend.started();
        SearchPage page = Robolectric.buildActivity(SearchPage.class).setup().get();
        // A text of spaces alone counts as empty, so the toast shows and the result layer stays
        // hidden.
        search(page, "   ");
        assertEquals(text(R.string.error_search_content_null), lastToast());
        assertEquals(View.GONE, page.findViewById(R.id.search_layer).getVisibility());

        page.findViewById(R.id.drop_select_text).performClick();
        // The application's latest popup window is the type chooser just opened; the same object
        // is reused below after the arrow opens it again.
        PopupWindow popup = shadowOf(MainApp.getInstance()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.poster_radio).performClick();
        assertFalse(popup.isShowing());
        assertEquals(text(R.string.wintab_poster), ((TextView) page.findViewById(R.id.drop_select_text)).getText().toString());
        search(page, "Tank");
        assertTrue(results(page, "keyword=Tank&type=2").contains("Tank or mage first?"));

        page.findViewById(R.id.drop_select_arrow).performClick();
        popup.getContentView().findViewById(R.id.guide_radio).performClick();
        // Together with the earlier "Tank" search this makes eight searches, with "mana" searched
        // twice.
        for (String word : new String[] { "mana", "season", "heroes", "jungle", "mana", "waves", "front line" })
            search(page, word);
        assertTrue(results(page, "keyword=front+line&type=1").contains("Holding the front line"));
        page.findViewById(R.id.drop_select_arrow).performClick();
        popup.getContentView().findViewById(R.id.poster_radio).performClick();
        // Searched with the poster type, this becomes the newest history entry, and its type is
        // checked on the next visit.
        search(page, "forum");

        // the next visit shows the last 7 searches, newest first; a tap searches again with its type
        SearchPage again = Robolectric.buildActivity(SearchPage.class).setup().get();
        GridView history = (GridView) again.findViewById(R.id.history_gridview);
        assertEquals(7, history.getAdapter().getCount());
        // If the second "mana" adds no new entry, newest first the history reads forum, front
        // line, waves, jungle, heroes, season, mana, and Tank drops out. That puts mana at index
        // 6, as asserted.
        assertEquals("mana", ((Button) history.getAdapter().getView(6, null, history)).getText().toString());
        Button forum = (Button) history.getAdapter().getView(0, null, history);
        assertEquals("forum", forum.getText().toString());
        // A tap restores the entry's stored type on the dropdown and searches again; the label and
        // the type=2 in the URL both show it.
        forum.performClick();
        assertEquals(text(R.string.wintab_poster), ((TextView) again.findViewById(R.id.drop_select_text)).getText().toString());
        assertTrue(results(again, "keyword=forum&type=2").contains("Welcome to the forum"));
    }
}
