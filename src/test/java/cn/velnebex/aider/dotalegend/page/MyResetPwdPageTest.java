/*
 * Exercises the password-reset page. Each wrong entry puts its error on one field and sends
 * nothing. A wrong old password is then refused by the server. A right old password makes the
 * server store the MD5 of the new one and closes the page. tap fills all three fields and presses
 * reset; the results are read from the Store's user record and from the app's toast windows.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import backend.Store;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.util.Md5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyResetPwdPageTest {
    private MyResetPwdPage page;

    /**
     * Fills all three fields, taps reset and returns the error on fieldId as a String, or null;
     * only that one field is read, so each assert names the field whose error it expects.
     */
    private String tap(String oldPwd, String newPwd, String confirm, int fieldId) {
        ((TextView) page.findViewById(R.id.old_pwd_edit)).setText(oldPwd);
        ((TextView) page.findViewById(R.id.new_pwd_edit)).setText(newPwd);
        ((TextView) page.findViewById(R.id.confirm_pwd_edit)).setText(confirm);
        page.findViewById(R.id.reset_btn).performClick();
        CharSequence error = ((TextView) page.findViewById(fieldId)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void checksThenTheServerChecksTheOldPasswordAndStoresTheNewOne() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        page = Robolectric.buildActivity(MyResetPwdPage.class).setup().get();
        assertEquals(page.getString(R.string.error_old_pwd_null), tap("", "", "", R.id.old_pwd_edit));
        assertEquals(page.getString(R.string.error_new_pwd_null), tap("123456", "", "", R.id.new_pwd_edit));
        // "abc" is refused as too simple, while "abcdef" passes below; a new password equal to the
        // old one gets its own error.
        assertEquals(page.getString(R.string.error_pwd_too_simple), tap("123456", "abc", "", R.id.new_pwd_edit));
        assertEquals(page.getString(R.string.error_pwd_same), tap("123456", "123456", "", R.id.new_pwd_edit));
        assertEquals(page.getString(R.string.error_confirm_pwd_null), tap("123456", "abcdef", "", R.id.confirm_pwd_edit));
        assertEquals(page.getString(R.string.error_pwd_different), tap("123456", "abcdef", "abcdeg", R.id.confirm_pwd_edit));
        // None of the refused taps reached the server: the stored hash is still the one for
        // 123456.
        assertEquals(Md5Utils.md5("123456"), store.user(1).pwd);

        tap("654321", "abcdef", "abcdef", R.id.confirm_pwd_edit);
        // The server's refusal text reaches a toast as the server wrote it, not as one of the
        // app's strings.
        Backend.await(() -> "The old password is wrong".equals(PageTests.lastToast()));
        assertEquals(Md5Utils.md5("123456"), store.user(1).pwd);

        tap("123456", "abcdef", "abcdef", R.id.confirm_pwd_edit);
        Backend.await(() -> page.getString(R.string.account_reset_pwd_success).equals(PageTests.lastToast()));
        assertEquals(Md5Utils.md5("abcdef"), store.user(1).pwd);
        // A successful reset also finishes the page.
        assertTrue(page.isFinishing());
    }
}
