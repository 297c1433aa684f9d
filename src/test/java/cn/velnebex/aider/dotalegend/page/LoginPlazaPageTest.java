/*
 * Checks the Weibo sign-in button in two cases: with no platform user it fails, and with one the
 * app logs in. The profile is handed to UMSocialService.givePlatformUser, the server stores the
 * user under the platform's name and uid, and the saved account carries the screen name as its
 * nickname.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Store;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPlazaPageTest {

    @Test
    public void weiboSignInFailsWithoutAPlatformUserAndLogsInByOtherWithOne() throws Exception {
        Store store = Backend.started();
        LoginPlazaPage page = Robolectric.buildActivity(LoginPlazaPage.class).setup().get();
        // With no platform user the failure toast is already shown when the click returns, and no
        // login follows.
        page.findViewById(R.id.weibo_text).performClick();
        assertEquals(page.getString(R.string.account_login_fail), PageTests.lastToast());
        assertFalse(MainApp.getInstance().isLoggedIn());

        Map<String, Object> profile = new HashMap<>();
        profile.put("uid", "5550001");
        profile.put("screen_name", "WeiboFan");
        UMSocialService.givePlatformUser(SHARE_MEDIA.SINA, profile);
        page.findViewById(R.id.weibo_text).performClick();
        // Login finishes asynchronously after the click, so it is polled for.
        Backend.await(() -> MainApp.getInstance().isLoggedIn());
        Store.User user = store.user(MainApp.getInstance().getUid());
        // The server keys the user by the platform name, a colon, and the platform's uid.
        assertEquals("SINA:5550001", user.platformUid);
        assertEquals("WeiboFan", MainApp.getInstance().getDbHelper().getAccountDao().loadAccount().nickName);
        assertEquals(page.getString(R.string.account_login_success), PageTests.lastToast());
        // A successful login closes the page.
        assertTrue(page.isFinishing());
    }
}
