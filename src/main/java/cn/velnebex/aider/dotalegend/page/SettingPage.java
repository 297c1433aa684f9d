/*
 * Builds the settings screen: toggles for loading images on Wi-Fi only, data acceleration and the
 * float circle, plus entries that check for updates, log out and open the guide, feedback, about
 * and related-product pages. onCreate wires every view to the single onClick, which starts
 * requests or dialogs. Network callbacks and a pool-thread check post Messages to handler,
 * carrying a request kind in what and a result in arg1, and handleMessage applies them to the
 * views. The float row appears only after the whatFloatInit message, and the settings item it
 * edits is replaced when a game package sync broadcast arrives. The updating flag is set when a
 * download starts and cleared by download broadcasts, and while it is set an upgrade check shows a
 * toast instead of a second dialog.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.db.entity.ContentItem;
import cn.velnebex.aider.dotalegend.io.remote.ApiUriBuilder;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.UpgradePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.LogoutRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.UpgradePkgRequest;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.page.dialog.ConfirmDialog;
import cn.velnebex.aider.dotalegend.page.dialog.LoadingDialog;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;
import cn.velnebex.aider.dotalegend.service.DownloadService;
import cn.velnebex.aider.dotalegend.util.AppInfo;
import cn.velnebex.aider.dotalegend.util.DisplayUtil;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置模块
 */
public class SettingPage extends BaseActivity {

	// 退出登录消息推送
	private final int whatLogout = 0;

	// 更新消息推送
	private final int whatUpgrade = 1;

	// 初始化浮标消息推送
	private final int whatFloatInit = 2;

	// 请求成功
	private final int argSuccess = 5;

	// 服务器异常
	private final int argServerDown = 6;

	// 浮标设置，保存到DB
	ContentItem settings;

	// 应用信息
	MainApp app;

	// 是否正在下载更新
	boolean updating;

	// 退出登录加载框
	private LoadingDialog logoutDialog;

	// 检查更新加载框
	private LoadingDialog checkUpdateDialog;

	// 切换图片加载模式按钮
	private ToggleButton trafficToggle;

	// 切换浮标显示模式按钮
	private ToggleButton floatToggle;

	// 加速
	private ToggleButton accelerateToggle;

	// 退出登录按钮
	private Button logoutButton;

	/**
	 * 初始化界面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupPageLayout(getText(R.string.page_title_setting).toString(),
				R.layout.main_setting, new int[] { R.drawable.go_back_icon });

		// 初始化加载弹窗
		logoutDialog = new LoadingDialog(this, true);
		checkUpdateDialog = new LoadingDialog(this, true);

		// 获取Application对象
		app = MainApp.getInstance();

		// 节约流量
		trafficToggle = (ToggleButton) findViewById(R.id.traffic_toggle);
		// The toggle and its padding style start from the stored Wi-Fi-only flag, and the click
		// handler later writes each new state back through app.setImageOnlyWifi.
		boolean isImageOnlyWifi = app.isImageOnlyWifi();
		trafficToggle.setChecked(isImageOnlyWifi);
		styleToggle(trafficToggle, isImageOnlyWifi);
		app.setImageOnlyWifi(isImageOnlyWifi);
		trafficToggle.setOnClickListener(this);

		// 检查更新
		findViewById(R.id.check_update_txt).setOnClickListener(this);

		// 退出登录按钮
		logoutButton = (Button) findViewById(R.id.logout_btn);

		// 浮标指南
		findViewById(R.id.guide_txt).setOnClickListener(this);

		// 我要投稿
		findViewById(R.id.suggest_text).setOnClickListener(this);

		// 关于我们
		findViewById(R.id.about_us_txt).setOnClickListener(this);

		// 相关产品
		findViewById(R.id.relate_product_text).setOnClickListener(this);

		// 数据加速
		accelerateToggle = (ToggleButton) findViewById(R.id.accelerate_toggle);
		// Data acceleration defaults to on when pref_accelerate was never written, so a fresh
		// install shows the toggle checked.
		boolean accelerate = MainApp.getInstance().getPreferences()
				.getBoolean("pref_accelerate", true);
		accelerateToggle.setChecked(accelerate);
		styleToggle(accelerateToggle, accelerate);
		accelerateToggle.setOnClickListener(this);

		// 已经登录用户显示退出登录按钮
		if (app.isLoggedIn()) {
			// Logged-out users never see the button, and handleMessage hides it again after a
			// successful logout.
			logoutButton.setVisibility(View.VISIBLE);
		}
		logoutButton.setOnClickListener(this);

		// 获取安装包信息
		settings = app.getGameInfo();

		// 获取信息
		ThreadUtils.runOnPool(new Runnable() {
			@Override
			public void run() {
				// The check runs on a pool thread and hands its result to handler, so the float
				// row is shown on the UI thread. arg1 is 1 only when the game package is installed
				// and settings is non-null, so settings exists whenever setFloatEnabled is later
				// reached.
				Message msg = new Message();
				msg.what = whatFloatInit;
				int initFloat = (app.hasInstalledGamePkg()
						&& null != settings) ? 1 : 0;
				msg.arg1 = initFloat;
				handler.sendMessage(msg);
			}
		});
		// When the game package sync ends, the float toggle is re-read from settings in
		// handleLocalBroadcast.
		registerLocalAction("local.GAME_PKG_SYNC_END_ACTION");

	}

	/**
	 * 消息处理
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// For logout and upgrade, arg1 holds argSuccess or argServerDown, and every path ends by
		// passing the message to the superclass handler.
		switch (msg.what) {
		// 登出账号
		case whatLogout:
			// The loading dialog shown in onClick is dismissed first, whichever result arrives.
			logoutDialog.dismiss();
			switch (msg.arg1) {
			case argSuccess:
				// MainApp.logout already ran in the request callback, so only the view changes
				// here and the page closes; on failure the button stays visible for another try.
				logoutButton.setVisibility(View.GONE);

				// 提示用户
				showToast(
						0,
						MainApp.getInstance().getResources()
								.getString(R.string.account_logout_success));
				this.finish();
				break;
			case argServerDown:
				// 提示用户
				showToast(
						1,
						MainApp.getInstance().getResources()
								.getString(R.string.state_server_is_down));
				break;
			}
			break;

		// 版本更新
		case whatUpgrade:
			checkUpdateDialog.dismiss();
			switch (msg.arg1) {
			case argSuccess:
				final UpgradePojo upgrade = (UpgradePojo) msg.obj;
				try {
					// An existNew of 0 gets a toast, and the message goes to the superclass
					// without a dialog being built.
					if (upgrade.existNew == 0) {
						showToast(
								1,
								MainApp.getInstance().getResources()
										.getString(R.string.app_is_the_latest_version));
						return super.handleMessage(msg);
					}

					// The dialog content puts the running version from AppInfo and the server's
					// newVn on two lines.
					ConfirmDialog dialog = new ConfirmDialog(this);
					dialog.setTitleText(getText(R.string.app_version_title)
							.toString());
					dialog.setContent(getText(R.string.app_current_version)
							+ AppInfo.getVersionName() + "\n"
							+ getText(R.string.app_latest_version)
							+ upgrade.newVn);
					dialog.setConfirmListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							DownloadService.startSilentDownload(SettingPage.this,
									getAppString(R.string.app_updating),
									getPackageName(), upgrade.downUrl);
							updating = true;
						}
					});

					// With isForce set to 1, confirming starts the download, records the forced
					// state and leaves through exitForUpgrade, and the cancel button is relabelled
					// as quit and exits the app.
					if (upgrade.isForce == 1) {
						dialog.setConfirmListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								updating = true;
								DownloadService.startSilentDownload(SettingPage.this,
										getAppString(R.string.app_updating),
										getPackageName(), upgrade.downUrl);

								// 设置强制更新
								setForceUpdate(upgrade.isForce);
								exitForUpgrade();
							}
						});
						dialog.setCancelText(MainApp.getInstance().getResources().getString(R.string.control_quit));
						dialog.setCancelListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								exitApp();
							}
						});

					} else {
						// For an optional upgrade, confirming starts the silent download of
						// downUrl and sets updating, and cancelling only closes the dialog.
						dialog.setConfirmListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								updating = true;
								DownloadService.startSilentDownload(SettingPage.this,
										getAppString(R.string.app_updating),
										getPackageName(), upgrade.downUrl);
							}
						});
						dialog.setCancelText(MainApp.getInstance().getResources()
								.getString(R.string.control_cancel));
					}

					// While an earlier download is running, a toast replaces the dialog so the
					// same package is not started twice; handleLocalBroadcast clears updating
					// again.
					if (!this.updating) {
						dialog.show();
					} else {
						showToast(
								1,
								MainApp.getInstance().getResources()
										.getString(R.string.app_is_downloading));
					}
				} catch (Exception e) {
					// Any exception while reading the pojo or building the dialog is logged and no
					// dialog is shown.
					CrashLogger.logError("get upgrade package from json error:"
							+ e.getMessage());
				}
				break;
			case argServerDown:
				// 提示用户
				showToast(
						1,
						MainApp.getInstance().getResources()
								.getString(R.string.state_server_is_down));
				break;
			}
			break;

		case whatFloatInit:
			if (msg.arg1 > 0) {
				findViewById(R.id.float_setting_linear).setVisibility(
						View.VISIBLE);
				// floatToggle is assigned only here, so it stays null until the row is shown. Its
				// initial state comes from the stored floatCircleOpen, where any positive value
				// counts as on.
				floatToggle = (ToggleButton) findViewById(R.id.float_toggle);
				floatToggle.setOnClickListener(this);
				setFloatEnabled(settings.getFloatCircleOpen() > 0);
			}
			break;
		}
		return super.handleMessage(msg);
	}

	/**
	 * 单击
	 */
	@Override
	public void onClick(View v) {
		// Each case may add a type entry. The map is sent as the setting_list event after the
		// switch on every click, and it is empty for back, related products and the traffic and
		// accelerate toggles.
		Map<String, String> params = new HashMap<String, String>();
		switch (v.getId()) {

		case R.id.first_mixed_btn:
			// 返回上一页
			this.finish();
			break;
		case R.id.check_update_txt:
			params.put("type", "upload");
			checkUpdateDialog.show();
			// The callback posts whatUpgrade with argSuccess and the pojo, or with argServerDown
			// after logging, so handleMessage dismisses checkUpdateDialog either way.
			new UpgradePkgRequest().send(new Callback<UpgradePojo>() {
				@Override
				public void onSuccess(BasePojo attachment) {
					
					UpgradePojo upgrade = (UpgradePojo) attachment;
					Message msg = new Message();
					msg.what = whatUpgrade;
					msg.arg1 = argSuccess;
					msg.obj = upgrade;
					handler.sendMessage(msg);
				}

				@Override
				public void onFailure(Exception e) {
					Message msg = new Message();
					msg.what = whatUpgrade;
					msg.arg1 = argServerDown;
					handler.sendMessage(msg);
					CrashLogger.logError("upgrade package server error:"
							+ e.getMessage());
				}
			});
			break;

		case R.id.logout_btn:
			params.put("type", "quit");
			logoutDialog.show();
			new LogoutRequest().send(new Callback() {
				@Override
				public void onSuccess(BasePojo attachment) {
					// The local logout happens in the callback before the message is posted, so
					// the app state is cleared before the UI reacts.
					MainApp.getInstance().logout();
					Message msg = new Message();
					msg.what = whatLogout;
					msg.arg1 = argSuccess;
					handler.sendMessage(msg);
				}

				@Override
				public void onFailure(Exception e) {
					Message msg = new Message();
					msg.what = whatLogout;
					msg.arg1 = argServerDown;
					handler.sendMessage(msg);
					CrashLogger.logError("logout account server error:"
							+ e.getMessage());
				}
			});
			break;

		case R.id.guide_txt:
			params.put("type", "how");
			PageLauncher.openWebApp(this, MainApp.getInstance().getResources().getString(R.string.app_float_guide),
					false, "float-guide");
			break;

		case R.id.suggest_text:
			params.put("type", "feedback");
			Intent intent = new Intent(this, SuggestPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			break;

		case R.id.about_us_txt:
			PageLauncher.openWebApp(this,
					MainApp.getInstance().getResources()
							.getString(R.string.page_title_about_us), true,
					ApiUriBuilder.buildUri(this, "about-us"));
			params.put("type", "about");
			break;

		case R.id.relate_product_text:
			MobclickAgent.onEvent(this, "setting_otherapp");
			PageLauncher.openWebApp(this,
					MainApp.getInstance().getResources()
							.getString(R.string.page_title_relate_product),
					false, "other-apps");
			break;

		case R.id.traffic_toggle:
			// The ToggleButton has already flipped its own checked state when onClick runs, so
			// isChecked is the new value, which is logged, styled and saved.
			MobclickAgent.onEvent(this, "setting_wifi", trafficToggle
					.isChecked() ? "open" : "close");
			boolean checked = trafficToggle.isChecked();
			trafficToggle.setChecked(checked);
			styleToggle(trafficToggle, checked);
			app.setImageOnlyWifi(checked);
			break;

		case R.id.float_toggle:
			// 弹出对话框
			if (!floatToggle.isChecked()) {
				floatToggle.setChecked(true);
				ConfirmDialog confirmDialog = new ConfirmDialog(this)
						.setTitleText(
								MainApp.getInstance().getResources()
										.getString(R.string.dialog_title_tip))
						.setContent(
								MainApp.getInstance()
										.getResources()
										.getString(
												R.string.dialog_content_is_sure));
				confirmDialog
						.setConfirmListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								setFloatEnabled(false);
							}
						});
				confirmDialog.show();
			} else {
				setFloatEnabled(true);
			}
			params.put("type", "windows");
			break;

		case R.id.accelerate_toggle:
			MobclickAgent.onEvent(this, "setting_speedup", accelerateToggle
					.isChecked() ? "open" : "close");
			// The new state is committed to pref_accelerate synchronously, the same key onCreate
			// reads with a default of true.
			boolean accChecked = accelerateToggle.isChecked();
			styleToggle(accelerateToggle, accChecked);
			MainApp.getInstance()
					.getPreferences()
					.edit()
					.putBoolean("pref_accelerate",
							accelerateToggle.isChecked()).commit();
			break;
		}
		MobclickAgent.onEvent(this, "setting_list", params);
	}

	/**
	 * 切换浮标开关并保存到DB
	 */
	private void setFloatEnabled(boolean enabled) {
		// The stored floatCircleOpen encodes the switch: 1 means on, 0 means off. Requires settings and
		// floatToggle to be non-null, so it is only reached after the float row is shown.
		floatToggle.setChecked(enabled);
		// The database is written only when the value changes: with floatCircleOpen at 1 and
		// enabled true, newCount is 1 and no update runs.
		styleToggle(floatToggle, enabled);
		int newCount = enabled ? 1 : 0;
		if (settings.getFloatCircleOpen() != newCount) {
			settings.setFloatCircleOpen(newCount);
			app.getDbHelper().getGamePkgDao().update(settings);
		}
	}

	/**
	 * 根据开关状态调整按钮样式
	 */
	private void styleToggle(ToggleButton toggle, boolean turnOn) {
		if (toggle != null) {
			// In the on state the text sits left with 8 dp of left padding, and in the off state
			// it sits right with 5 dp of right padding; a null toggle, such as floatToggle before
			// its row appears, is ignored.
			if (turnOn) {
				toggle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				toggle.setPadding(DisplayUtil.dipToPx(this, 8.0F), 0, 0, 0);
			} else {
				toggle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				toggle.setPadding(0, 0, DisplayUtil.dipToPx(this, 5.0F), 0);
			}
		}

	}

	/**
	 * 退出界面
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null checks cover destruction before onCreate assigned the dialogs, and dismissing
		// keeps a showing loading dialog from outliving the activity window.
		if (checkUpdateDialog != null) {
			checkUpdateDialog.dismiss();
		}
		if (logoutDialog != null) {
			logoutDialog.dismiss();
		}
	}

	/**
	 * 恢复界面
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Registers for the update broadcasts on every resume, so handleLocalBroadcast can clear
		// updating.
		registerLocalAction("com.muji.dotalegend.action.UPDATE_UI");
	}

	/**
	 * 处理本地广播
	 */
	@Override
	protected final void handleLocalBroadcast(Context context, Intent intent) {
		super.handleLocalBroadcast(context, intent);

		String action = intent.getAction();

		if (action.equals("com.muji.dotalegend.action.UPDATE_UI")) {
			// Missing extras default to 0. updating is cleared only for flag 11 or 14 when id
			// equals DownloadService.getTaskId(0), so broadcasts about other tasks leave it set.
			int flag = intent.getIntExtra("flag", 0);
			int id = intent.getIntExtra("id", 0);

			switch (flag) {
			case 11:
				if (DownloadService.getTaskId(0) == id) {
					updating = false;
				}
				break;
			case 14:
				if (DownloadService.getTaskId(0) == id) {
					updating = false;
				}
				break;
			}
		}

		if ("local.GAME_PKG_SYNC_END_ACTION".equals(action)) {
			// The sync replaces the game's item: keep the one ForegroundAppMonitor reads. floatToggle
			// is null until the float row has been shown, so the sync result is ignored before then.
			if (app.getGameInfo() != null) settings = app.getGameInfo();
			if (floatToggle != null)
				floatToggle.setChecked(settings.getFloatCircleOpen() != 0);
		}
	}
}
