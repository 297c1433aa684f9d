/*
 * Exercises registration. Each input check puts its error on one field and shows no dialog, and
 * unticking the protocol box disables the button. A new address goes through a confirm dialog to
 * the server and ends with the app logged in. An address the server already has shows the server's
 * own message. registerAs opens a fresh page each time and fills in a matching valid password
 * pair, so only the address differs between runs.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import backend.Store;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.util.Md5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterPageTest {
    private RegisterPage page;

    /**
     * Taps register and returns the error on fieldId as a String, or null.
     */
    private String errorAfterTap(int fieldId) {
        page.findViewById(R.id.register_btn).performClick();
        CharSequence error = ((TextView) page.findViewById(fieldId)).getError();
        return error == null ? null : error.toString();
    }

    private void type(int fieldId, String text) {
        ((EditText) page.findViewById(fieldId)).setText(text);
    }

    // Confirms the address in the confirm dialog and waits for the answer's dialog.
    private void registerAs(String email) throws Exception {
        // A new page for each registration, so each run starts from empty fields and its own
        // dialogs.
        page = Robolectric.buildActivity(RegisterPage.class).setup().get();
        type(R.id.account_edit, email);
        type(R.id.pwd_edit, "secret7");
        type(R.id.confirm_pwd_edit, "secret7");
        page.findViewById(R.id.register_btn).performClick();
        // A valid form first asks to confirm the address; nothing is sent until confirm_btn is
        // tapped.
        assertEquals(page.getString(R.string.dialog_title_confirm_email), PageTests.dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Waits until the newest dialog's title is either the failure string or the success
        // string.
        Backend.await(() -> page.getString(R.string.account_register_fail).equals(PageTests.dialogText(R.id.title_text))
                || page.getString(R.string.account_register_success).equals(PageTests.dialogText(R.id.title_text)));
    }

    @Test
    public void eachInputCheckStopsTheRegistration() throws Exception {
        Backend.started();
        page = Robolectric.buildActivity(RegisterPage.class).setup().get();
        // This address is refused by the format check; the one typed next passes it.
        type(R.id.account_edit, "new user@example");
        assertEquals(page.getString(R.string.error_email_format_not_match), errorAfterTap(R.id.account_edit));
        type(R.id.account_edit, "newbie@example.com");
        assertEquals(page.getString(R.string.error_password_null), errorAfterTap(R.id.pwd_edit));
        type(R.id.pwd_edit, "12345");
        // "12345" is refused as too simple, while "123456" passes.
        assertEquals(page.getString(R.string.error_pwd_too_simple), errorAfterTap(R.id.pwd_edit));
        type(R.id.pwd_edit, "123456");
        assertEquals(page.getString(R.string.error_confirm_pwd_null), errorAfterTap(R.id.confirm_pwd_edit));
        type(R.id.confirm_pwd_edit, "123465");
        assertEquals(page.getString(R.string.error_pwd_different), errorAfterTap(R.id.confirm_pwd_edit));
        // None of the refused taps opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        ((CheckBox) page.findViewById(R.id.protocol_check)).setChecked(false);
        // With the protocol box unticked, the register button is disabled, so registration cannot
        // start at all.
        assertFalse(page.findViewById(R.id.register_btn).isEnabled());
    }

    @Test
    public void newAccountIsLoggedInAndATakenOneShowsTheServersMessage() throws Exception {
        Store store = Backend.started();
        registerAs("newbie@example.com");
        assertEquals(page.getString(R.string.account_register_success), PageTests.dialogText(R.id.title_text));
        Store.User user = store.userByName("newbie@example.com");
        assertEquals(Md5Utils.md5("secret7"), user.pwd);
        // The server made the nickname from the part of the address before '@'.
        assertEquals("newbie", user.nickName);
        AccountInfo account = MainApp.getInstance().getAccount();
        // The app's account matches the new user, its sid is a live session in the Store, and the
        // local account table holds the same uid.
        assertEquals(user.uid, account.uid.intValue());
        assertTrue(store.sessions.containsKey(account.sid));
        assertEquals(account.uid, MainApp.getInstance().getDbHelper().getAccountDao().loadAccount().uid);
        // Cancelling the success dialog finishes the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertTrue(page.isFinishing());

        // The seed user's name differs from this one only in case, so the server's name check
        // ignores case.
        registerAs("Editor@example.com");
        assertEquals("This account name is already registered", PageTests.dialogText(R.id.content_text));
        // A refused registration leaves the app logged in as the user registered just before.
        assertEquals(user.uid, MainApp.getInstance().getUid());
    }
}
