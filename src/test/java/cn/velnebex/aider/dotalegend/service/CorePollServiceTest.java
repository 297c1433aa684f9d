package cn.velnebex.aider.dotalegend.service;

import static org.junit.Assert.assertTrue;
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

import cn.velnebex.aider.dotalegend.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CorePollServiceTest {
	private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

	@Test
	public void reportsPackageChangesAndTheGameInFront() throws Exception {
		MainApp app = (MainApp) RuntimeEnvironment.getApplication();
		LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
		BroadcastReceiver collector = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		};
		local.registerReceiver(collector, new IntentFilter("local.LOCAL_APP_ADD_REMOVE_ACTION"));
		local.registerReceiver(collector, new IntentFilter("local.START_INSTALLED_GAME_ACTION"));

		// a stored game with one package, loaded as the start-up sync loads it
		app.getDbHelper().getGamePkgDao().getWritableDb().execSQL(
				"INSERT INTO gamepkg_list (game_id, game_name, is_float_circle_open) VALUES (?, ?, 1)",
				new Object[] { app.getGameId(), "game" });
		app.getDbHelper().getPkgNameDao().getWritableDb().execSQL(
				"INSERT INTO pkg_name_list (pkg_name) VALUES (?)", new Object[] { "com.test.game" });
		app.loadGamePlatformInfo();
		waitFor(() -> app.getGameInfo() != null, "game info");
		String game = app.getDbHelper().getPkgNameDao().getPackageNames().get(0);

		ServiceController<CorePollService> controller = Robolectric.buildService(CorePollService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.test.other")));
		waitFor(() -> actions.contains("local.LOCAL_APP_ADD_REMOVE_ACTION"), "package change");

		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(game, game + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(top));
		waitFor(() -> actions.contains("local.START_INSTALLED_GAME_ACTION"), "game in front");
		controller.destroy();
	}

	/** lets the main looper and the service's monitor clock run until the condition holds */
	private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertTrue(what, condition.getAsBoolean());
	}
}
