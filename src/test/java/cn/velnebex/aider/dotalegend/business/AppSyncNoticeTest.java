/*
 * Checks the poll service's unread counts and notices end to end against the backend store. The
 * test seeds the store with a session for uid 1 and a reply, a comment and a vote on post 7001 by
 * a second user. It logs that session in, opens IndexPage and runs the poll service the app asked
 * to start. It then waits for the newest tab's dot and two notifications and checks the stored
 * counts and the my-home dots. It also checks that tapping each notification starts the download
 * service or WebAppPage with the expected URL.
 */
package cn.velnebex.aider.dotalegend.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import backend.Store;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.page.IndexPage;
import cn.velnebex.aider.dotalegend.page.WebAppPage;
import cn.velnebex.aider.dotalegend.service.CorePollService;
import cn.velnebex.aider.dotalegend.service.DownloadService;
import cn.velnebex.aider.dotalegend.ui.widget.ScaleRadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppSyncNoticeTest {

	private static int dot(View tab) {
		// Reads the private redDotStyle field by reflection; the newest tab is expected to go from
		// 0 to 2 and the my-home radio to 1.
		return (Integer) ReflectionHelpers.getField(tab, "redDotStyle");
	}

	/**
	 * Depth-first search from view for the first ScaleRadioButton whose text equals text, or null
	 * if none; the loop condition also ends the search at views that are not groups.
	 */
	private static ScaleRadioButton tab(View view, String text) {
		if (view instanceof ScaleRadioButton && text.equals(((ScaleRadioButton) view).getText().toString())) {
			return (ScaleRadioButton) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ScaleRadioButton found = tab(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void pollTurnsOthersAnswersIntoDotsAndNoticesIntoNotificationsThatOpenTheirJob() throws Exception {
		Store store = Backend.started();
		MainApp app = MainApp.getInstance();
		// The editor (uid 1) is logged in; another user replies to, comments on and likes the editor's post 7001.
		synchronized (store) {
			store.sessions.put("sid-editor", 1);
			Store.User other = new Store.User();
			// nextId gives a uid distinct from the editor's 1, so the seeded items belong to a
			// user other than the one logged in.
			other.uid = (int) store.nextId();
			other.accountName = "reader@example.com";
			store.users.add(other);
			Store.Post reply = new Store.Post();
			reply.id = store.nextId();
			reply.primaryId = 7001;
			reply.uid = other.uid;
			reply.time = store.now();
			store.posts.add(reply);
			Store.Comment comment = new Store.Comment();
			comment.commentId = store.nextId();
			comment.issueType = 1;
			comment.issueId = 7001;
			comment.uid = other.uid;
			comment.time = store.now();
			store.comments.add(comment);
			Store.Vote like = new Store.Vote();
			like.issueType = 5;
			like.issueId = 7001;
			like.uid = other.uid;
			like.vote = 1;
			like.time = store.now();
			store.votes.add(like);
		}
		AccountInfo editor = new AccountInfo();
		editor.uid = 1;
		editor.sid = "sid-editor";
		editor.nickName = "Editor";
		app.setUser(editor);
		// The activity is built after setUser so it starts with the editor logged in, and the dot
		// is checked before any poll has run.
		IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
		View myHome = ((ViewFlipper) index.findViewById(R.id.content_flipper)).getChildAt(4);
		ScaleRadioButton newest = tab(index.findViewById(R.id.content_flipper), index.getString(R.string.tabtle_newest));
		assertEquals(0, dot(newest));

		// The poll service as the app starts it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CorePollService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(CorePollService.class, started).create().startCommand(0, 1);
		final SharedPreferences prefs = app.getPreferences();
		ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Waits until the poll has both set the dot and posted the two notifications read below.
		Backend.await(() -> dot(newest) == 2 && notices.size() == 2);

		assertEquals(1, prefs.getInt("pref_unread_poster_count", 0));
		assertEquals(1, prefs.getInt("pref_unread_comment_count", 0));
		assertEquals(1, prefs.getInt("pref_unread_praise_count", 0));
		assertEquals(3, prefs.getInt("pref_new_guide_count", 0));
		assertEquals(1, dot(index.findViewById(R.id.myhome_bottom_radio)));
		for (int id : new int[] {R.id.poster_redot, R.id.comment_redot, R.id.praise_redot}) {
			assertEquals(View.VISIBLE, myHome.findViewById(id).getVisibility());
		}
		assertEquals(View.GONE, myHome.findViewById(R.id.msg_redot).getVisibility());

		// The newer app version and the server's page notice pop up; tapping them does their job.
		Notification update = notices.getNotification(0x11);
		assertEquals("New version 1.1", update.extras.getString(Notification.EXTRA_TITLE));
		// Sending the PendingIntent and idling the main looper lets the app make its response
		// start, which getNextStartedService then returns.
		update.contentIntent.send();
		ShadowLooper.idleMainLooper();
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		// The full intent is the failure message. The URL is searched for in the printed extras,
		// so the extra's key name does not matter.
		assertTrue(download.toString(), String.valueOf(download.getExtras()).contains("http://127.0.0.1:18231/apk/app-2.apk"));

		Notification page = notices.getNotification(0x12);
		assertEquals("Winter event", page.extras.getString(Notification.EXTRA_TITLE));
		page.contentIntent.send();
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(WebAppPage.class.getName(), open.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18231/page/about-us", open.getStringExtra("flexible_url"));
	}
}
