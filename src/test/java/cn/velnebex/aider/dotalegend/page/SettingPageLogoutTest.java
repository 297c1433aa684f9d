/*
 * Logs in through PageTests.startedAndLoggedIn, presses the settings page's logout button and
 * checks both sides. The app ends logged out, and the page closes with a toast. The store drops
 * the session id. The local account table has no current account, while uid 1's row remains with
 * isOnline 0.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import backend.Store;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.db.account.AccountDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingPageLogoutTest {

    @Test
    public void logoutEndsTheSessionAndMarksTheAccountOffline() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        // The sid is read before logout because the store check needs it and the app may not hold
        // it afterwards.
        String sid = MainApp.getInstance().getSid();
        SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
        View logout = page.findViewById(R.id.logout_btn);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // Logout finishes asynchronously, so the test waits for the login flag and then for the
        // page to finish.
        Backend.await(() -> !MainApp.getInstance().isLoggedIn());
        Backend.await(() -> page.isFinishing());
        assertEquals(page.getString(R.string.account_logout_success), PageTests.lastToast());
        assertFalse(store.sessions.containsKey(sid));
        AccountDao accounts = MainApp.getInstance().getDbHelper().getAccountDao();
        assertNull(accounts.loadAccount());
        // The row is still found by uid, so the account is kept and marked offline rather than
        // deleted.
        assertEquals(Integer.valueOf(0), accounts.queryByUid(1).isOnline);
    }
}
