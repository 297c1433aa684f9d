/*
 * Checks that an account saved at login is read back by a new DaoManager on the same database, as
 * the next start of the app would do, and that logout clears both the stored row and the app's
 * uid. The account is written through ImageLoader.saveUserInfo and read back through
 * AccountDao.loadAccount.
 */
package cn.velnebex.aider.dotalegend.io.db.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.io.db.DaoManager;
import cn.velnebex.aider.dotalegend.io.db.DatabaseHelper;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.util.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountDaoTest {

    // A fresh helper on the same database file, as the next start of the app opens it.
    private static AccountInfo loadAtNextStart() {
        return new DaoManager(new DatabaseHelper(MainApp.getInstance())).getAccountDao().loadAccount();
    }

    @Test
    public void loggedInAccountComesBackAtNextStartUntilLogout() throws Exception {
        Backend.started();
        MainApp app = MainApp.getInstance();
        // Uid 7 and sid "s1d" are the values checked after reload; the other fields only fill the
        // constructor.
        AccountInfo account = new AccountInfo(7, "s1d", "a@b.cn", "Nick", "", "http://127.0.0.1/h.png", "",
                0, 0, 0, 0, 0, 1, 0, 0, 1, 1);
        ImageLoader.saveUserInfo(account);

        // A fresh helper proves the row was written to the database file and not only held in
        // memory.
        AccountInfo restored = loadAtNextStart();
        assertEquals(Integer.valueOf(7), restored.uid);
        assertEquals("s1d", restored.sid);
        assertEquals("Nick", restored.nickName);

        app.logout();
        // After logout no row is left, so loadAccount returns null rather than an empty account.
        assertNull(loadAtNextStart());
        assertEquals(0, app.getUid());
    }
}
