/*
 * Implements the host side of the plugin interface as a process-wide singleton. It builds intents
 * into PlugActivity, describes the running app and signed-in user, opens host pages, and forwards
 * page and event statistics to MobclickAgent. PluginLoader hands the instance to each plugin's
 * PluginMain constructor, and PlugManager uses createPlugIntent to start plugin screens. The
 * run-info and user-info objects are cached and refreshed in place on each call, so a plugin still
 * holding an earlier result sees later changes.
 */
package cn.velnebex.aider.dotalegend.plug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.ralnodor.iplug.HostRunInfo;
import cn.ralnodor.iplug.IHostSupport;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.io.remote.ApiUriBuilder;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;
import cn.velnebex.aider.dotalegend.util.AppInfo;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public final class PlugHostSupport implements IHostSupport {
	/**
	 * Created lazily by getInstance without locking. Only the first caller's context is kept, as
	 * its application context.
	 */
	private static PlugHostSupport instance;
	private Context appContext;

	private PlugHostSupport(Context context) {
		appContext = context.getApplicationContext();
	}

	public static PlugHostSupport getInstance(Context context) {
		if (instance == null)
			instance = new PlugHostSupport(context);
		return instance;
	}

	/**
	 * Takes the full class name as a string, unlike getActivityIntent. PlugManager builds it as
	 * package name plus a dotted suffix, e.g. "com.x.y" + ".Home" gives "com.x.y.Home".
	 */
	public final Intent createPlugIntent(String targetCls) {
		Intent intent = new Intent(appContext, PlugActivity.class);
		intent.putExtra("target_cls", targetCls);
		return intent;
	}

	@Override
	public final Intent getActivityIntent(Class<?> cls) {
		String targetCls = cls.getName();
		Intent intent = new Intent(appContext, PlugActivity.class);
		intent.putExtra("target_cls", targetCls);
		return intent;
	}

	/**
	 * Filled once with values fixed for the process. Only trafficLimit is re-read on every
	 * getHostRunInfo call, so a change to the image-blocking setting reaches plugins on their next
	 * call.
	 */
	private HostRunInfo runInfo;

	@Override
	public final HostRunInfo getHostRunInfo() {
		MainApp app = MainApp.getInstance();
		if (runInfo == null) {
			runInfo = new HostRunInfo();
			runInfo.packageName = appContext.getPackageName();
			runInfo.versionCode = AppInfo.getVersionCode();
			runInfo.build = 1413338614118L;
			runInfo.versionName = AppInfo.getVersionName();
			runInfo.channel = AppInfo.getChannel();
			runInfo.uuid = DeviceUtil.getUuid();
			runInfo.gameId = app.getGameId();
		}
		runInfo.trafficLimit = app.isMobileImageBlocked();
		return runInfo;
	}

	private HostRunInfo.UserInfo userInfo;

	@Override
	public final HostRunInfo.UserInfo getHostUserInfo() {
		MainApp app = MainApp.getInstance();
		// A signed-out user gets a fresh object, so the last user's details are not handed on.
		if (userInfo == null || app.getUid() <= 0) userInfo = new HostRunInfo.UserInfo();
		userInfo.uid = app.getUid();
		userInfo.sid = app.getSid();
		// Profile fields are copied only for a uid above 0. Otherwise the fresh object keeps its
		// default values apart from uid and sid.
		if (userInfo.uid > 0) {
			AccountInfo user = app.getAccount();
			userInfo.nickName = user.nickName;
			userInfo.bindPhone = user.bindPhone;
			userInfo.headIcon = user.headIcon;
			userInfo.gender = user.gender;
		}
		return userInfo;
	}

	@Override
	public final int getSelectedUri() {
		return ApiUriBuilder.getVersion();
	}

	@Override
	public final void go2GuideDetailPage(long guideId) {
		PageLauncher.openGuideDetail(appContext, guideId, true);
	}

	@Override
	public final boolean needJump2Login(Activity activity) {
		// Returns false when signed in. Otherwise it starts the host's login check on the given
		// activity and returns true, telling the plugin not to go on.
		if (MainApp.getInstance().isLoggedIn()) return false;
		PageLauncher.checkLogin(activity);
		return true;
	}

	@Override
	public final void onPageEnd(String pageLabel) {
		MobclickAgent.onPageEnd(pageLabel);
	}

	@Override
	public final void onPageStart(String pageLabel) {
		MobclickAgent.onPageStart(pageLabel);
	}

	@Override
	public final void statEvent(String eventId) {
		MobclickAgent.onEvent(appContext, eventId);
	}

	@Override
	public final void statEvent(String eventId, String label) {
		MobclickAgent.onEvent(appContext, eventId, label);
	}

	@Override
	public final void statEvent(String eventId, Map<String, String> params) {
		MobclickAgent.onEvent(appContext, eventId, params);
	}
}
