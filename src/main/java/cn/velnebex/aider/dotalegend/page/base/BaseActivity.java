/*
 * Base for every screen. In onCreate each instance joins a shared static activity list, registers
 * a local receiver for the app-upgrade action and a context receiver for download broadcasts, and
 * from KitKat on tints a translucent status bar. Subclasses then call setupPage or setupPageLayout
 * once to wrap their content in a BasePage, after which the title, navigate bar and toolbar
 * helpers can be used. An upgrade broadcast shows a confirm dialog that starts a silent download,
 * and the download receiver then updates or hides the progress dialog. The static forceUpdate flag
 * decides whether an install-or-quit dialog follows, and onDestroy undoes the list entry and both
 * registrations.
 */
package cn.velnebex.aider.dotalegend.page.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.io.remote.ParamResolver;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.UpgradePojo;
import cn.velnebex.aider.dotalegend.page.IndexPage;
import cn.velnebex.aider.dotalegend.page.SearchPage;
import cn.velnebex.aider.dotalegend.page.SettingPage;
import cn.velnebex.aider.dotalegend.page.VideoDetailPage;
import cn.velnebex.aider.dotalegend.page.dialog.ConfirmDialog;
import cn.velnebex.aider.dotalegend.page.dialog.LoadingDialog;
import cn.velnebex.aider.dotalegend.service.DownloadService;
import cn.velnebex.aider.dotalegend.ui.StatusBarTint;
import cn.velnebex.aider.dotalegend.ui.widget.CustomToast;
import cn.velnebex.aider.dotalegend.util.AppInfo;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * all Activity should extends BaseActivity.
 */
public abstract class BaseActivity extends Activity implements Handler.Callback, View.OnClickListener, ParamResolver {
	/**
	 * Created during construction, so it is bound to that thread's looper and dispatches to
	 * handleMessage; the base handleMessage returns false, so nothing is consumed unless a
	 * subclass overrides it.
	 */
	public final Handler handler = new Handler(this);

	/**
	 * Assigned only by setupPage; every page helper below dereferences it, so they must not be
	 * called before setupPage or setupPageLayout has run.
	 */
	private BasePage page;
	/**
	 * Shared by all activities: written by setForceUpdate and by each upgrade broadcast, and read
	 * when a download finishes, where the value 1 brings up the install-or-quit dialog.
	 */
	private static int forceUpdate;

	private ConfirmDialog upgradeDialog;
	private LoadingDialog downloadDialog;
	private DownloadReceiver downloadReceiver;

	/**
	 * Static so that only one upgrade dialog appears even when several live activities each
	 * receive the same broadcast; every dialog button clears it again.
	 */
	static boolean upgradeDialogShown;
	private LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver localReceiver;

	private ActivityResultListener resultListener;
	private LifecycleCallback resumeListener, pauseListener;
	/**
	 * Each instance is added in onCreate and removed in onDestroy; exitApp and exitForUpgrade walk
	 * it to finish the screens.
	 */
	public static LinkedList<Activity> activityStack = new LinkedList<Activity>();

	@Override
	public abstract void onClick(View v);

	/**
	 * resolve param for this Activity from the intent extras,<br/>
	 * as string or serializable, empty if absent<br/>
	 */
	@Override
	public final String resolve(final String key) {
		// Example: a Long extra 42 is not a String, so getStringExtra gives null and the
		// serializable fallback returns "42"; a missing key yields the empty string, never null.
		String value = getIntent().getStringExtra(key);
		if (value == null) {// fall back to serializable extra
			Serializable seri = getIntent().getSerializableExtra(key);
			if (seri != null) {
				value = String.valueOf(seri);
			}
		}
		return value == null ? "" : value;
	}

	/**
	 * Lets other code preset the flag that is read when a download completes; the next upgrade
	 * broadcast overwrites it.
	 */
	public static void setForceUpdate(int flag) {
		forceUpdate = flag;
	}

	/**
	 * Resolves through the application instance rather than an activity, so static code and
	 * receivers can use it without an activity context.
	 */
	public static String getAppString(int id) {
		return MainApp.getInstance().getResources().getString(id);
	}

	/**
	 * Flag 0 shows the success icon and any other value the failure icon; the toast itself is
	 * built on the application context, centered and long.
	 */
	public final void showToast(int flag, String msg) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custome_toast_layout,
				null);
		ImageView icon = (ImageView) layout.findViewById(R.id.image);
		if (flag == 0) {
			icon.setImageResource(R.drawable.success_icon);
		} else {
			icon.setImageResource(R.drawable.fail_icon);
		}
		TextView text = (TextView) layout.findViewById(R.id.content_text);
		text.setText(msg);
		CustomToast toast = new CustomToast(getApplicationContext());
		toast.setLongDuration();
		toast.setCentered();
		toast.setView(layout);
		toast.setPopAnimation();
		toast.show();
	}

	/**
	 * 处理APP升级广播
	 */
	protected void handleLocalBroadcast(Context context,
			Intent intent) {
		// Only the upgrade action is handled here; actions that subclasses add through
		// registerLocalAction also arrive in this method, so overrides should call the base
		// version to keep upgrade handling.
		if ("local.UPGRADE_APP_ACTION".equals(intent.getAction())) {
			final UpgradePojo upgradePojo = intent
					.getParcelableExtra("upgradePojo");
			// Stored before the shown-dialog check, so the download receiver still sees whether
			// the update is forced even when another activity already shows the dialog.
			forceUpdate = upgradePojo.isForce;
			if (!upgradeDialogShown) {
				upgradeDialog = new ConfirmDialog(this);
				upgradeDialog.setTitleText(getText(R.string.app_version_title)
						.toString());
				upgradeDialog.setContent(getText(R.string.app_current_version)
						+ AppInfo.getVersionName()
						+ "\n"
						+ getText(R.string.app_latest_version)
						+ upgradePojo.newVn);
				// 判断是否强制更新
				if (upgradePojo.isForce == 1) {// 强制更新
					// Forced update: confirming starts the download and shows the progress dialog,
					// while the cancel button, relabelled to quit, ends the whole app.
					upgradeDialog
							.setConfirmListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DownloadService.startSilentDownload(
											BaseActivity.this,
											getAppString(R.string.app_updating),
											getPackageName(),
											upgradePojo.downUrl
											);
									// 开启下载对话框
									showForceDownloadDialog();
									// Cleared in every button handler so that a later broadcast
									// can show the dialog again.
									upgradeDialogShown = false;
								}
							});
					upgradeDialog.setCancelText(MainApp.getInstance()
							.getResources().getString(R.string.control_quit));
					upgradeDialog
							.setCancelListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									exitApp();
									upgradeDialogShown = false;
								}
							});
				} else {
					// Optional update: confirming starts the download without a progress dialog,
					// and cancelling only closes the dialog.
					upgradeDialog
							.setConfirmListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DownloadService.startSilentDownload(
											BaseActivity.this,
											getAppString(R.string.app_updating),
											getPackageName(),
											upgradePojo.downUrl
											);
									upgradeDialogShown = false;
								}
							});
					upgradeDialog.setCancelText(MainApp.getInstance()
							.getResources().getString(R.string.control_cancel));
					upgradeDialog
							.setCancelListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									upgradeDialogShown = false;
								}
							});
				}
				upgradeDialog.show();
				// Set once the dialog is shown, so until a button is pressed further broadcasts in
				// any activity skip building a second dialog.
				upgradeDialogShown = true;
			}
		}
	}

	/**
	 * A forced update is downloading: the other pages close and this one shows the download dialog.
	 */
	public final void exitForUpgrade() {
		// Iterates over a copy so the loop is unaffected if entries leave the shared list while it
		// runs; this activity stays open to host the download dialog.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (activity != this) {
				activity.finish();
			}
		}
		showForceDownloadDialog();
	}

	public static void exitApp() {
		// Finishes every tracked activity and empties the list itself instead of waiting for each
		// onDestroy, then ends the process with System.exit(0).
		Iterator<Activity> iterator = activityStack.iterator();
		while (iterator.hasNext()) {
			Activity next = iterator.next();
			next.finish();
		}
		activityStack.clear();
		System.exit(0);
	}

	/**
	 * The layout is inflated without a parent and handed to setupPage, which wraps it.
	 */
	protected final void setupPageLayout(String title, int layoutId,
			int... btnResource) {
		View content = LayoutInflater.from(this).inflate(layoutId, null);
		setupPage(title, content, btnResource);
	}

	protected final void setupPage(String title, View content,
			int... btnResource) {
		// A fresh BasePage is built on every call, so calling again replaces the whole content
		// view and drops earlier title and button settings.
		page = new BasePage(this, content);
		page.setImageBtnResource(this, btnResource);
		// A null title leaves the BasePage's own title untouched; setupDetailPage relies on this.
		if (title != null) {
			page.setTitleText(title);
		}
		setContentView(page);
	}

	protected final void setupDetailPage(int... resources) {
		setupPage(null,
				LayoutInflater.from(this).inflate(R.layout.main_video_detail,
						null), resources);
	}

	/**
	 * attach events of title of page;<br/>
	 * this method should be offered for some pages which have
	 * selector title,BaseActivity's onClick method will be applied.<br/>
	 */
	protected final void attachPage() {
		page.setTitleClickListener(this);
	}

	protected final void setTouchOffset(int offset) {
		page.setTouchOffset(offset);
	}

	/**
	 * This and the following view helpers dereference page, so they require a prior setupPage
	 * call.
	 */
	public final View getNavigateBar() {
		return page.getNavigateBar();
	}

	public final void hideNavigateBar() {
		page.getNavigateBar().setVisibility(View.GONE);
	}

	/**
	 * make tab title which is clicked to be select.<br/>
	 */
	public final void selectTitle() {
		page.setTitleSelected(true);
	}

	public final TextView getTitleView() {
		return page.getTitleView();
	}

	public final void setTitle(String title) {
		page.setTitleText(title);
	}

	public final void setResultListener(ActivityResultListener listener) {
		this.resultListener = listener;
	}

	public final void setImageBtnResources(int... resources) {
		page.setImageBtnResource(this, resources);
	}

	public final void setPauseListener(LifecycleCallback listener) {
		this.pauseListener = listener;
	}

	public final void setResumeListener(LifecycleCallback listener) {
		this.resumeListener = listener;
	}

	protected final void setBottomContent(View view) {
		page.setBottomContentView(view);
	}

	protected final void registerLocalAction(String action) {
		// One receiver object serves every registered action, so each call only adds a filter; the
		// single unregister in onDestroy removes them all. localBroadcastManager is assigned in
		// onCreate, so this must run after it.
		if (localReceiver == null) {
			localReceiver = new BroadcastReceiver() {
				@Override
				public final void onReceive(Context context, Intent intent) {
					handleLocalBroadcast(context, intent);
				}
			};
		}
		localBroadcastManager.registerReceiver(localReceiver,
				new IntentFilter(action));
	}

	/**
	 * make current tab moved to back.
	 */
	@Override
	public void finish() {
		super.finish();
		// Disables the closing animation for every screen.
		overridePendingTransition(0, 0);
		MainApp app = MainApp.getInstance();
		// move current task to back in each tab view
		switch (app.getGuideStep()) {
		// When the guide step matches the screen being finished (1 or 3 for IndexPage, 2 for
		// SearchPage, 4 for SettingPage), the step resets to 0 and the whole task is moved to the
		// back; any other combination just finishes.
		case 1:
		case 3:
			if (getClass().equals(IndexPage.class)) {
				MainApp.getInstance().setGuideStep(0);
				moveTaskToBack(true);
			}
			break;
		case 2:
			if (getClass().equals(SearchPage.class)) {
				app.setGuideStep(0);
				moveTaskToBack(true);
			}
			break;
		case 4:
			if (getClass().equals(SettingPage.class)) {
				MainApp.getInstance().setGuideStep(0);
				moveTaskToBack(true);
			}
			break;
		default:
			break;
		}
	}

	public final BasePage getPage() {
		return page;
	}

	public final void hideDownloadDialog() {
		// Uses hide, so the same instance can be shown again by the next show call; onDestroy
		// dismisses it.
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.hide();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	public final void showDownloadDialog() {
		// Created lazily and kept: whichever of showDownloadDialog or showForceDownloadDialog runs
		// first picks the constructor form, and later calls to the other reuse that dialog.
		if (downloadDialog == null) {
			downloadDialog = new LoadingDialog(this, false);
		}
		downloadDialog.show();
	}

	public final void showForceDownloadDialog() {
		if (downloadDialog == null) {
			byte dialogType = 0;
			downloadDialog = new LoadingDialog(this, false, dialogType);
		}
		downloadDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager must be assigned before registerLocalAction, which uses it on the next line.
		activityStack.add(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		registerLocalAction("local.UPGRADE_APP_ACTION");
		IntentFilter actionFilter = new IntentFilter(
				"com.muji.dotalegend.action.UPDATE_UI");
		downloadReceiver = new DownloadReceiver();
		// Registered on the context rather than the local manager, so onDestroy must release it
		// with unregisterReceiver.
		registerReceiver(downloadReceiver, actionFilter);
		// From KitKat on, every screen except VideoDetailPage gets a translucent status bar with
		// StatusBarTint applied over it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& !(this instanceof VideoDetailPage)) {
			Window window = getWindow();
			WindowManager.LayoutParams winParams = window.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			window.setAttributes(winParams);
			StatusBarTint tintManager = new StatusBarTint(this);
			tintManager.enableTint();
			tintManager.applyTint();
		}
	}

	public final View getToolbarView() {
		return page.getBottomContentView();
	}

	public final void hideToolbar() {
		page.getBottomContentView().setVisibility(View.GONE);
	}

	public final void showToolbar() {
		page.getBottomContentView().setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the single registered listener is told; a later setResultListener replaces the
		// earlier one.
		if (resultListener != null) {
			resultListener.onResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onResume records the resumed activity's class as the plugin class; every destroy resets
		// it to null.
		activityStack.remove(this);
		MainApp.getInstance().setPluginClass((Class<?>) null);
		if (downloadDialog != null) {
			downloadDialog.dismiss();
		}
		if (localReceiver != null) {
			localBroadcastManager.unregisterReceiver(localReceiver);
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume: the resumed flag tells MainApp whether a page is in the
		// foreground, and the optional callback runs after the analytics agent has been notified.
		MainApp.getInstance().setPageResumed(false);
		MobclickAgent.onPause(this);
		if (pauseListener != null) {
			pauseListener.run();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always goes through finish so the guide-step handling and the disabled animation
		// apply; returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainApp.getInstance().setPageResumed(true);
		MainApp.getInstance().setPluginClass(this.getClass());
		MobclickAgent.onResume(this);
		if (resumeListener != null) {
			resumeListener.run();
		}
	}

	public interface LifecycleCallback {
		public void run();
	}

	public interface ActivityResultListener {
		public void onResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Acts only on broadcasts whose id extra equals DownloadService.getTaskId(0). Flag 10 writes
	 * the progress into a showing dialog, 11 hides it and, when forceUpdate is 1, offers install
	 * or quit, and 14 only hides it.
	 */
	private final class DownloadReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			int flag = intent.getIntExtra("flag", 0);
			if (DownloadService.getTaskId(0) == intent.getIntExtra("id", 0)) {
				switch (flag) {
				case 10:
					int progress = intent.getIntExtra("progress", 0);
					if (downloadDialog != null && downloadDialog.isShowing()) {
						// Example: progress 37 gives the downloaded-state text followed by " 37
						// %".
						downloadDialog.setMessage(getAppString(R.string.state_downloaded)
								+ " " + progress + " %");
					}
					break;
				case 11:
					hideDownloadDialog();
					if (forceUpdate == 1) {
						// 显示强制安装对话框
						ConfirmDialog dialog = new ConfirmDialog(
								BaseActivity.this, (byte) 0);
						dialog.setTitleText(
								getAppString(R.string.dialog_title_system_msg))
								.setContent(
										getAppString(R.string.state_force_update))
								.setConfirmListener(
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Hands the package file that FileStorage holds for
												// this app to the system installer through a file
												// URI, starting it in a new task.
												Uri uri = Uri
														.fromFile(new File(
																FileStorage.openAppPackage(getPackageName()).path));
												Intent intent = new Intent(
														Intent.ACTION_VIEW);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent.setDataAndType(
														uri,
														"application/vnd.android.package-archive");
												startActivity(intent);
											}
										})
								.setCancelListener(
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Quitting here finishes every tracked activity and
												// ends the process.
												exitApp();
											}
										})
								.setCancelText(
										getAppString(R.string.control_quit));
						dialog.show();
					}
					break;
				case 14:
					hideDownloadDialog();
					break;
				default:
					break;
				}
			}
		}
	}
}
