/*
 * Drives the foreground-app monitor through a game's life with shadowed ActivityManager tasks and
 * processes. Helpers set the top task and the running processes and advance the main looper's
 * clock, and startGame runs the poll service and brings the game up until the floating circle
 * shows. The test then checks the recorded launch time and the memory-clean toast. It also checks
 * that the circle hides when the launcher is on top and is removed, with a finish text, once the
 * game's process is gone.
 */
package cn.velnebex.aider.dotalegend.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.PageTests;
import cn.velnebex.aider.dotalegend.window.FloatCircle;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForegroundAppMonitorTest {

	/** The floating circle in the window manager, or null. */
	public static FloatCircle circle() {
		for (View view : PageTests.appWindows()) {
			if (view instanceof FloatCircle) {
				return (FloatCircle) view;
			}
		}
		return null;
	}

	/** Runs the clock (the monitor checks every second) until the condition holds. */
	public static void tick(Callable<Boolean> condition) throws Exception {
		Backend.await(() -> {
			// Each pass moves the main looper's clock on by 250 ms, so four passes cover one
			// monitor check, and await's 30 s limit bounds the wait.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return condition.call();
		});
	}

	public static void top(ShadowActivityManager system, String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Only one task is reported, with a top activity named pkg + ".Main", so pkg is the
		// foreground app.
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		system.setTasks(Collections.singletonList(task));
	}

	/** The app's own process, always running. */
	public static ActivityManager.RunningAppProcessInfo self() {
		String pkg = MainApp.getInstance().getPackageName();
		return new ActivityManager.RunningAppProcessInfo(pkg, 1234, new String[] {pkg});
	}

	/** The app's start-up starts the poll service; the game comes to the top with its process running. */
	public static ShadowActivityManager startGame() throws Exception {
		MainApp app = MainApp.getInstance();
		// The intent comes from the app's start-up; the test runs the service itself because
		// Robolectric only records the start.
		Robolectric.buildService(cn.velnebex.aider.dotalegend.service.CorePollService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		ShadowActivityManager system = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		// Listing the game's process next to self() marks it as running; the test later drops it
		// to end the game.
		system.setProcesses(Arrays.asList(self(), new ActivityManager.RunningAppProcessInfo("com.example.legendarena", 4321,
				new String[] {"com.example.legendarena"})));
		top(system, "com.example.legendarena");
		tick(() -> circle() != null && circle().getVisibility() == View.VISIBLE);
		return system;
	}

	@Test
	public void circleShowsOverTheGameHidesWhenItLeavesAndGoesWithAFinishToastWhenItEnds() throws Exception {
		Backend.started();
		MainApp app = MainApp.getInstance();
		// commit writes synchronously before the game starts, so the setting is in place for the
		// monitor's first check.
		app.getPreferences().edit().putBoolean("pref_accelerate", true).commit();
		// The launch time before the game starts, possibly null; it must appear or change once
		// startGame has run.
		String before = app.getDbHelper().getPkgNameDao().getLastLaunchTimes().get("com.example.legendarena");
		ShadowActivityManager system = startGame();
		String launched = app.getDbHelper().getPkgNameDao().getLastLaunchTimes().get("com.example.legendarena");
		assertTrue(before + " -> " + launched, launched != null && !launched.equals(before));
		// first run: the memory clean
		tick(() -> app.getString(R.string.app_cleaning_memory).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, circle().findViewById(R.id.clearing_circle).getVisibility());

		top(system, "com.android.launcher");
		tick(() -> FloatCircle.isHidden());
		assertEquals(View.GONE, circle().getVisibility());

		// Only the app's own process is left, so the game counts as ended.
		system.setProcesses(Collections.singletonList(self()));
		// Keeps the text before the first format specifier, e.g. "Done %1$s" becomes "Done ", so
		// the check matches whatever was filled in.
		String cleaned = app.getString(R.string.app_cleaned_memory).replaceAll("%.*", "");
		tick(() -> circle() == null && PageTests.windowTexts().contains(cleaned));
	}
}
