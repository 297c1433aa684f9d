/*
 * Checks the account login page: local checks on the email and password, a wrong password whose
 * server message is shown in a dialog, and a right one that saves the account and its session for
 * the next start. A second test covers the password recovery dialog, which checks the email format
 * itself and sends only a well-formed address to the server. The server's reply then appears as a
 * toast.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import backend.Store;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginSybPageTest {

    /**
     * A field's error is a CharSequence or null; this gives its text, or null when there is none.
     */
    private static String error(TextView field) {
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void checksThenWrongPasswordShowsTheServersMessageAndRightOneLogsInForTheNextStart() throws Exception {
        Store store = Backend.started();
        LoginSybPage page = Robolectric.buildActivity(LoginSybPage.class).setup().get();
        TextView account = page.findViewById(R.id.account_edit), password = page.findViewById(R.id.password_edit);
        // "editor@example" has no dot after the "@", so the format check rejects it before
        // anything else.
        account.setText("editor@example");
        page.findViewById(R.id.login_btn).performClick();
        assertEquals(page.getString(R.string.error_email_format_not_match), error(account));
        account.setText("editor@example.com");
        page.findViewById(R.id.login_btn).performClick();
        // With a valid email but an empty password, the error moves to the password field.
        assertEquals(page.getString(R.string.error_password_null), error(password));
        // Neither local check opened a dialog, so the later dialog can only come from the server's
        // reply.
        assertNull(ShadowDialog.getLatestDialog());

        password.setText("654321");
        page.findViewById(R.id.login_btn).performClick();
        // The failure dialog arrives after the server replies, so its content text is polled for.
        Backend.await(() -> PageTests.dialogText(R.id.content_text) != null);
        assertEquals(page.getString(R.string.account_login_fail), PageTests.dialogText(R.id.title_text));
        // The dialog shows the server's own message text as it is.
        assertEquals("Wrong account name or password", PageTests.dialogText(R.id.content_text));
        assertFalse(MainApp.getInstance().isLoggedIn());
        // The dialog is dismissed so that the next attempt starts with none showing.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();

        password.setText("123456");
        page.findViewById(R.id.login_btn).performClick();
        Backend.await(() -> MainApp.getInstance().isLoggedIn());
        assertEquals(page.getString(R.string.account_login_success), PageTests.lastToast());
        assertTrue(page.isFinishing());
        AccountInfo saved = MainApp.getInstance().getDbHelper().getAccountDao().loadAccount();
        // The stored account has uid 1, and the server's session table maps its sid to that same
        // uid.
        assertEquals(Integer.valueOf(1), saved.uid);
        assertEquals(Integer.valueOf(1), store.sessions.get(saved.sid));
    }

    @Test
    public void findBackPasswordChecksTheEmailThenAsksTheServer() throws Exception {
        Backend.started();
        LoginSybPage page = Robolectric.buildActivity(LoginSybPage.class).setup().get();
        page.findViewById(R.id.forget_pwd_txt).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView email = dialog.findViewById(R.id.binded_email);
        email.setText("nobody");
        dialog.findViewById(R.id.confirm_btn).performClick();
        // A malformed address sets the field's error and keeps the dialog open.
        assertEquals(page.getString(R.string.error_email_format_not_match), error(email));
        assertTrue(dialog.isShowing());

        email.setText("nobody@example.com");
        dialog.findViewById(R.id.confirm_btn).performClick();
        // A well-formed address closes the dialog at once, before the server has answered.
        assertFalse(dialog.isShowing());
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown address comes back as the server's message, shown as a toast.
        assertEquals("No account has this name", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.forget_pwd_txt).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.binded_email)).setText("editor@example.com");
        dialog.findViewById(R.id.confirm_btn).performClick();
        // A known address brings the success text, which is polled for as the toast's text.
        Backend.await(() -> page.getString(R.string.account_find_pin_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
