/*
 * Checks that a created CorePollService turns a system package-added broadcast into
 * local.LOCAL_APP_ADD_REMOVE_ACTION, and sends local.START_INSTALLED_GAME_ACTION when one of the
 * game's packages is at the top of the task list. One receiver adds every local action it gets to
 * a shared list, and the waits poll that list.
 */
package cn.velnebex.aider.dotalegend.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CorePollServiceTest {
	/**
	 * Synchronized because the receiver adds to it while the conditions passed to Backend.await
	 * read it.
	 */
	private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

	@Test
	public void reportsPackageChangesAndTheGameInFront() throws Exception {
		Backend.started();
		MainApp app = MainApp.getInstance();
		LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
		BroadcastReceiver collector = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		};
		// One receiver registered twice, once for each action, so both land in the same list.
		local.registerReceiver(collector, new IntentFilter("local.LOCAL_APP_ADD_REMOVE_ACTION"));
		local.registerReceiver(collector, new IntentFilter("local.START_INSTALLED_GAME_ACTION"));
		ServiceController<CorePollService> controller = Robolectric.buildService(CorePollService.class).create();

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.test.other")));
		Backend.await(() -> actions.contains("local.LOCAL_APP_ADD_REMOVE_ACTION"));

		// one of the game's packages comes to the front
		String game = app.getDbHelper().getPkgNameDao().getPackageNames().get(0);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(game, game + ".Main");
		// The shadow ActivityManager now reports this component as the top activity of the only
		// task.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(top));
		// Each poll moves the main looper on 500 ms so the service's delayed checks run, and the
		// wait stops at the first delivered action.
		Backend.await(() -> {
			// the monitor's clock
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return actions.contains("local.START_INSTALLED_GAME_ACTION");
		});
		// Destroying the service ends its repeated checks before the test finishes.
		controller.destroy();
	}
}
