package cn.velnebex.aider.dotalegend.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.UpgradePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.UpgradePkgRequest;
import cn.velnebex.aider.dotalegend.page.adapter.LaunchGameAdapter;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.page.dialog.ConfirmDialog;
import cn.velnebex.aider.dotalegend.page.dialog.SelectDialog;
import cn.velnebex.aider.dotalegend.page.section.ForumListSection;
import cn.velnebex.aider.dotalegend.page.section.MyHomeSection;
import cn.velnebex.aider.dotalegend.page.section.NewsAreaSection;
import cn.velnebex.aider.dotalegend.ui.widget.ModViewFlipper;
import cn.velnebex.aider.dotalegend.ui.widget.ScaleRadioButton;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;
import cn.velnebex.aider.dotalegend.util.DisplayUtil;
import cn.velnebex.aider.dotalegend.util.PackageUtils;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

import com.umeng.analytics.MobclickAgent;

import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 应用程序的首页，包括若干选项卡:
 * <ol>
 * <li>首页；</li>
 * <li>视频；</li>
 * <li>工具；</li>
 * <li>论坛；</li>
 * <li>我的。</li>
 * </ol>
 */
public class IndexPage extends BaseActivity {

	// 加载游戏平台信息的最短时间间隔：单位毫秒；
	private final int upgradeIntervalMillis = 2 * 60 * 1000;
	
	// 退出应用的时间间隔：单位毫秒；
	private final int quitIntervalMillis = 2 * 1000;
	
	// 上次按返回按钮的系统时间；
	private long lastBackPressTime;
	
	// 应用的数据环境类；
	private MainApp app;
	
	// viewflipper控件，用于容纳各主内容区域；
	private ModViewFlipper contentFlipper;
	// 底部选项菜单；
	RadioGroup bottomMenu;
	// 底部选项菜单进入动画；
	private Animation bottomMenuInAnim;
	// 底部选项菜单退出动画；
	Animation bottomMenuOutAnim;
	// 新闻圈区域；
	private NewsAreaSection newsSection;
	// 论坛列表区域；
	private ForumListSection forumSection;
	// “我的”按钮；
	private ScaleRadioButton myHomeRadio;
	// “论坛”按钮；
	private RadioButton forumRadio;
	// “启动游戏”按钮；
	private Button launchButton;
	
	// 版本列表适配器；
	private LaunchGameAdapter versionAdapter;
	// 版本选择对话框；
	private SelectDialog versionDialog;
	// 已安装游戏的包名集合；
	private ArrayList<String> packageNames;

	// 当前选项的索引；
	private int currentTab;
	// The ad id the index page's script reports.
	private Long adId;
	// 论坛列表上次记录的纵向滚动位置；
	int lastScrollY;
	// 底部菜单重新显示的定时器；
	Timer timer;
	// 重新显示底部菜单的定时任务；
	TimerTask showMenuTask;
	
	/**
	 * 切换导航栏标签
	 * @param idx index 切换到的标签索引
	 * @param updateRadioBtn 是否同步索引切换到的radiobutton索引
	 */
	private void switchTab(int idx, boolean updateRadioBtn) {
		currentTab = idx;
		
		// Tab 4 never goes to flipper child 4 here: updateLoginState picks child 4 when logged in
		// or child 5 when not. When updateRadioBtn is true and idx is 0, the flipper is left as it
		// is.
		if(currentTab != 4 && !(updateRadioBtn && currentTab == 0)){
			contentFlipper.setDisplayedChild(currentTab);
		}
		if(updateRadioBtn){
			// The tab index is used as the position of the radio button inside bottomMenu. The
			// menu's child order must match the flipper order.
			bottomMenu.check(bottomMenu.getChildAt(idx).getId());
		}
		
		// 先隐藏“启动游戏”按钮，仅首页显示；
		launchButton.setVisibility(View.GONE);
		
		switch (currentTab) {
		case 0:
			setImageBtnResources(-1, R.drawable.other_search_icon);
			this.setTitle(MainApp.getInstance().getResources().getString(R.string.app_name));
			launchButton.setVisibility(View.VISIBLE);
			break;
		case 1:
			setImageBtnResources(-1, -1);
			this.setTitle(MainApp.getInstance().getResources().getString(R.string.page_title_video));
			break;
		case 2:
			setImageBtnResources(-1, -1);
			this.setTitle(MainApp.getInstance().getResources().getString(R.string.page_title_tool));
			break;
		case 3:
			setImageBtnResources(-1, -1);
			this.setTitle(MainApp.getInstance().getResources().getString(R.string.page_title_forum));
			break;
		case 4:
			setImageBtnResources(-1, R.string.page_title_setting);
			this.setTitle(MainApp.getInstance().getResources().getString(R.string.page_title_me));			
			updateLoginState(false);
			break;
		default:
			break;
		}			
	}
	
	/**
	 * 根据用户登录状态，更新界面展现；
	 * @param forceUpdate 是否不管当前的显示效果直接更新用户信息，用于用户登录/注销状态通知；
	 */
	private void updateLoginState(boolean forceUpdate) {
		int switchIdx = 4;
		if(app.isLoggedIn()){
			// forceUpdate refreshes user info and red dots only for a logged-in user. Logging out
			// just clears the tab's red dot.
			if(forceUpdate){
				((MyHomeSection)contentFlipper.getChildAt(4)).refreshUserInfo();
				updateRedDots();	
			}
		} else {
			switchIdx = 5;
			myHomeRadio.setRedDotStyle(0);
		}
		// The flipper only changes when the "me" tab is current. A login change on another tab
		// takes effect the next time tab 4 is opened.
		if(currentTab == 4){
			contentFlipper.setDisplayedChild(switchIdx);
		}
	}
	
	/**
	 * 更新“我的”标签上的有关提醒的小红点信息；
	 */
	private void updateRedDots(){
		if(app.isLoggedIn()){
			MyHomeSection section = ((MyHomeSection)contentFlipper
					.getChildAt(4));

			// Only the poster and comment counts are read here, and this only turns dots on. It
			// never clears them.
			int unreadDots = app.getPreferences().getInt(
					"pref_unread_poster_count", 0);
			if (unreadDots > 0) {
				myHomeRadio.setRedDotStyle(1);
				section.showPosterDot();
			}
			unreadDots = app.getPreferences().getInt(
					"pref_unread_comment_count", 0);
			if (unreadDots > 0) {
				myHomeRadio.setRedDotStyle(1);
				section.showCommentDot();
			}
		}
	}
	
	/**
	 * Keeps the ad id the index page's script reports.
	 * @param adId the ad id
	 */
	public final void setAdId(long adId){
		this.adId = adId;
	}
	
	@Override
	protected final void handleLocalBroadcast(Context context, Intent intent) {
		super.handleLocalBroadcast(context, intent);
		String action = intent.getAction();
		// Install changes reload the package list so the version dialog shows current games.
		if(action.equals("local.LOCAL_APP_ADD_REMOVE_ACTION")||
		   action.equals("local.GAME_PKG_SYNC_END_ACTION")||
		   action.equals("local.START_INSTALLED_GAME_ACTION")){
			// 多版本启动对话框需要更新内容；
			packageNames = MainApp.getInstance().getInstalledGamePkgs();
			versionAdapter.setItems(packageNames);
		} else if(action.equals("local.USER_STATE_CHANGE_ACTION")){
			// 用户登录/注销状态发生变化，因此界面需要切换；
			updateLoginState(true);
		} else {
			MyHomeSection section = ((MyHomeSection)contentFlipper
					.getChildAt(4));
			// 有新的回复/评论/私信/赞到达；
			if(action.equals("local.NEW_REPLY_ARRIVAL_ACTION")||
			   action.equals("local.NEW_COMMENT_ARRIVAL_ACTION")||
			   action.equals("local.NEW_CUSTOM_ARRIVAL_ACTION")||
			   action.equals("local.NEW_PRAISE_ARRIVAL_ACTION")){
				myHomeRadio.setRedDotStyle(1);		
				if(action.equals("local.NEW_REPLY_ARRIVAL_ACTION")){
					// 更新“帖子被回复”提醒消息小红点；
					section.showPosterDot();
				}
				if(action.equals("local.NEW_COMMENT_ARRIVAL_ACTION")){
					// 更新“帖子被评论”提醒消息小红点；
					section.showCommentDot();
				}
				if(action.equals("local.NEW_CUSTOM_ARRIVAL_ACTION")){
					// 更新“私信”提醒消息小红点；
					section.showMsgDot();
				}	
				if(action.equals("local.NEW_PRAISE_ARRIVAL_ACTION")){
					// 更新“被赞”提醒消息小红点；
					section.showPraiseDot();
				}	
			}
			// 有新回复/评论/私信/赞被阅读；
			if(action.equals("local.NEW_REPLY_READ_ACTION")){
				// The stored count is removed before hiding the dot, so updateRedDots won't show
				// it again on the next onCreate.
				app.getPreferences().edit().remove("pref_unread_poster_count").commit();
				section.hidePosterDot();
			}
			if(action.equals("local.NEW_COMMENT_READ_ACTION")){
				app.getPreferences().edit().remove("pref_unread_comment_count").commit();
				section.hideCommentDot();
			}
			if(action.equals("local.NEW_CUSTOM_READ_ACTION")){
				app.getPreferences().edit().remove("pref_unread_custom_count").commit();
				section.hideMsgDot();
			}			
			if(action.equals("local.NEW_PRAISE_READ_ACTION")){
				app.getPreferences().edit().remove("pref_unread_praise_count").commit();
				section.hidePraiseDot();
			}		
			// This runs for every action in this branch, arrival actions included. The tab dot is
			// cleared only once the section reports all its dots hidden.
			if(section.allDotsHidden()){
				myHomeRadio.setRedDotStyle(0);
			}
			// 有新的攻略到达；
			if(action.equals("local.NEW_GUIDE_COUNT_ACTION")){
				newsSection.refreshGuideCount();
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean isConsumed = false;
		switch(msg.what){
		// Message 1 comes from the scroll timer task and slides the bottom menu back in.
		case 1:
			bottomMenu.startAnimation(bottomMenuInAnim);
			bottomMenu.setVisibility(View.VISIBLE);
			isConsumed = true;
			break;
		default:
			break;
		}
		return isConsumed;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		HashMap<String, String> params;
		
		switch (v.getId()) {

		// 顶部导航按钮；
		case R.id.second_mixed_btn:
			if (currentTab == 4) {
				// 设置按钮；	
				MobclickAgent.onEvent(this, "login_setting");
				intent = new Intent(this, SettingPage.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				this.startActivity(intent);
			} else {
				// 搜索按钮；
				MobclickAgent.onEvent(this, "index_search");
				intent = new Intent(this, SearchPage.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				this.startActivity(intent);
			}
			break;

		// 启动游戏按钮；
		case R.id.launch_btn:
			if (packageNames == null || packageNames.size() == 0) {
				showToast(1, MainApp.getInstance().getResources()
						.getString(R.string.state_not_installed_tip));
			} else {
				// 如果当前是MIUI系统并且需要提示，显示悬浮窗权限提示框；
				if(MainApp.getInstance().shouldShowGuide(4)  && DeviceUtil.isMiui()){
					ConfirmDialog cd = new ConfirmDialog(this);
					cd.setTitleText(getResources().getString(R.string.float_guide_title))
					.setContent(getResources().getString(R.string.float_guide_content))
					.setConfirmListener(new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PackageUtils.openAppSettings(IndexPage.this, IndexPage.this.getPackageName());
							// 统计用户点击确认提示跳转“应用管理”的次数；
							MobclickAgent.onEvent(IndexPage.this, "index_entergamemiui");
						}
					})
					.setConfirmText(getResources().getString(R.string.float_guide_btn))
					;
					cd.show();
					MainApp.getInstance().markGuideShown(4);
				} else {
					// 启动游戏。如果有多个版本，则弹出版本列表；否则直接启动；
					params = new HashMap<String, String>();
					// One package launches directly. If it has no launch intent, nothing starts,
					// but the event is still counted as "one".
					if (packageNames.size() == 1) {
						String pn = packageNames.get(0);
						intent = getPackageManager().getLaunchIntentForPackage(pn);
						if (intent != null)
							this.startActivity(intent);
						params.put("type", "one");
					} else {
						versionDialog.show();										
						params.put("type", "many");
					}					
					MobclickAgent.onEvent(this, "index_entergame", params);
				}
			}
			break;

		case R.id.news_bottom_radio:
			MobclickAgent.onEvent(this, "menu_index");
			switchTab(0, false);
			break;

		case R.id.video_bottom_radio:
			MobclickAgent.onEvent(this, "menu_video");
			switchTab(1, false);
			break;

		case R.id.tool_bottom_radio:
			MobclickAgent.onEvent(this, "menu_tool");
			switchTab(2, false);
			break;

		case R.id.forum_bottom_radio:
			MobclickAgent.onEvent(this, "menu_forum");
			switchTab(3, false);
			break;

		case R.id.myhome_bottom_radio:
			MobclickAgent.onEvent(this, "menu_home");
			switchTab(4, false);
			break;

		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(newsSection != null){
			newsSection.refreshTabLayout();
		}
		if(forumSection != null){
			forumSection.refreshTabLayout();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = MainApp.getInstance();
		// This is set on create and cleared in onDestroy.
		app.setAppListLoaded(true);
		
		setupPageLayout(MainApp.getInstance().getResources().getString(R.string.app_name), 
				R.layout.main_index, new int[] { R.drawable.other_search_icon });
		
		// 主内容区域；
		contentFlipper = (ModViewFlipper) findViewById(R.id.content_flipper);
		bottomMenu = (RadioGroup) findViewById(R.id.bottom_menu_layout);
		findViewById(R.id.news_bottom_radio).setOnClickListener(this);
		findViewById(R.id.video_bottom_radio).setOnClickListener(this);
		findViewById(R.id.tool_bottom_radio).setOnClickListener(this);
		
		// “首页”标签中的所有元素；
		newsSection = (NewsAreaSection)findViewById(R.id.news_area_section);
		
		launchButton = (Button) findViewById(R.id.launch_btn);
		launchButton.setOnClickListener(this);
		
		// "论坛"标签按钮；
		forumRadio = (RadioButton) findViewById(R.id.forum_bottom_radio);
		forumRadio.setOnClickListener(this);
		
		myHomeRadio = (ScaleRadioButton) findViewById(R.id.myhome_bottom_radio);
		myHomeRadio.setOnClickListener(this);
		
		// 版本选择框；
		packageNames = MainApp.getInstance().getInstalledGamePkgs();
		versionAdapter = new LaunchGameAdapter(this, packageNames);
		versionDialog = new SelectDialog(this).setTitleText(getResources()
				.getString(R.string.dialog_title_select_version)).setAdapter(
				versionAdapter).setItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						String pn = versionAdapter.getItemAt(position);
						Intent intent = getPackageManager().getLaunchIntentForPackage(pn);
						if (intent != null)
							startActivity(intent);
						versionDialog.dismiss();
					}
				});

		// 用户登录/注销事件；
		registerLocalAction("local.USER_STATE_CHANGE_ACTION");
		// 新回复/新评论事件；
		registerLocalAction("local.NEW_REPLY_ARRIVAL_ACTION");
		registerLocalAction("local.NEW_COMMENT_ARRIVAL_ACTION");
		// “被回复”/“被评论”消息被阅读通知；
		registerLocalAction("local.NEW_REPLY_READ_ACTION");
		registerLocalAction("local.NEW_COMMENT_READ_ACTION");
		// “私信”消息通知；
		registerLocalAction("local.NEW_CUSTOM_ARRIVAL_ACTION");
		registerLocalAction("local.NEW_CUSTOM_READ_ACTION");
		// “被赞”消息通知；
		registerLocalAction("local.NEW_PRAISE_ARRIVAL_ACTION");
		registerLocalAction("local.NEW_PRAISE_READ_ACTION");
		// 已安装或删除游戏事件；
		registerLocalAction("local.LOCAL_APP_ADD_REMOVE_ACTION");
		// 同步安装游戏到列表事件；
		registerLocalAction("local.GAME_PKG_SYNC_END_ACTION");
		// 开始安装游戏的事件；
		registerLocalAction("local.START_INSTALLED_GAME_ACTION");
		//添加攻略数量注册；
		registerLocalAction("local.NEW_GUIDE_COUNT_ACTION");
		
		// Flipper child 3 must be the forum section for the scroll listener below.
		forumSection = (ForumListSection)contentFlipper.getChildAt(3);
		
		// 论坛列表向下滚动时隐藏底部菜单，停止滚动后再重新显示；
		timer = new Timer();
		bottomMenuInAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_in);
		bottomMenuOutAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_out);
		forumSection.setOnVerticalScrolledListener(new BaseWebView.OnVerticalScrolledListener() {
			@Override
			public void onVerticalScrolled(int scrollY, int oldScrollY) {
				if(oldScrollY > scrollY){
					// Scrolling up only moves the mark, so the next downward run is measured from
					// here.
					lastScrollY = scrollY;
				} else if(scrollY > oldScrollY && scrollY - lastScrollY > 10){
					if(bottomMenu.getVisibility() == View.VISIBLE){
						bottomMenu.startAnimation(bottomMenuOutAnim);
						bottomMenu.setVisibility(View.INVISIBLE);
					}
					lastScrollY = scrollY;
					if(showMenuTask != null){
						showMenuTask.cancel();
					}
					// A TimerTask can't be scheduled twice, so each downward scroll cancels the
					// pending task and makes a new one. The menu comes back 1500 ms after the last
					// qualifying downward scroll.
					showMenuTask = new TimerTask() {
						@Override
						public void run() {
							// The task runs on the Timer's own thread, so the menu is shown
							// through message 1 in handleMessage instead of touching the view
							// here.
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						}
					};
					timer.schedule(showMenuTask, 1500L);
				}
			}
		});
		
		// 切换进入指定的标签页；
		Serializable idx = getIntent().getSerializableExtra("index_tab_idx");
		// With no extra, the page opens on tab 0. The extra must be an Integer or the cast throws.
		if(idx == null) idx = 0;
		switchTab((Integer)idx, true);
		
		// 加载游戏平台的服务器信息；
		long lastLoadTime = app.getPreferences().getLong("pref_last_upgame_time", -1);
		// The default of -1 makes the first run always load. After that, it loads at most once per
		// 120,000 ms, and never while a sync is running.
		if(!app.isGameSyncing() && (System.currentTimeMillis()-lastLoadTime > upgradeIntervalMillis))
			app.loadGamePlatformInfo();
		
		// 更新检测；
		final SharedPreferences pref = app.getPreferences();
		long lastUpdateTime = pref.getLong("pref_last_update_time", 0);
		int checkInterval = getResources().getInteger(R.integer.check_upgrade_interval);
		// The resource value is in hours, so 24 gives 86,400,000 ms. The default of 0 means the
		// first launch always checks.
		if(System.currentTimeMillis() - lastUpdateTime > checkInterval*60*60*1000){
			new UpgradePkgRequest().send(new Callback<UpgradePojo>() {				
				@Override
				public void onSuccess(BasePojo t) {
					UpgradePojo upgrade = (UpgradePojo)t;
					Intent intent = new Intent("local.UPGRADE_APP_ACTION");
					intent.putExtra("upgradePojo", upgrade);
					if(upgrade.existNew == 1){
						// The check time is stored only for a new, non-forced version. A forced
						// upgrade, or no new version, is checked again on the next onCreate.
						if(upgrade.isForce == 0) {
							pref.edit().putLong("pref_last_update_time", System.currentTimeMillis()).commit();
						}
						LocalBroadcastManager.getInstance(IndexPage.this).sendBroadcast(intent);
					}
				}
				
				@Override
				public void onFailure(Exception e) {
					CrashLogger.logError("upgrade package server error:"
							+ e.getMessage());
				}
			});
		}
		
		updateRedDots();
		setTouchOffset(DisplayUtil.dipToPx(this, 86.0F));
	}		
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.setAppListLoaded(false);
		timer.cancel();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			long now = System.currentTimeMillis();
			// lastBackPressTime starts at 0, so the first press always shows the toast. A second
			// press within 2000 ms stores the quit time and finishes.
			if(now-lastBackPressTime<=quitIntervalMillis){
				SharedPreferences.Editor editor = MainApp.getInstance().getPreferences().edit();
				editor.putLong("app_quit_time", now);
				editor.putBoolean("pref_is_first_in", false);
				editor.commit();
				
				finish();
			} else {
				Toast.makeText(this, getString(R.string.state_press_once_to_quit), Toast.LENGTH_SHORT).show();
			}
			lastBackPressTime = now;
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_MENU){
			// The menu key is consumed so it does nothing on this page.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
		
		// 切换进入指定的标签页；
		Serializable idx = getIntent().getSerializableExtra("index_tab_idx");
		// With no extra, the current tab is kept. A non-Integer extra throws ClassCastException on
		// the cast.
		if(idx == null) idx = this.currentTab;
		// Passing false keeps the tab 0 flipper switch active, which switchTab skips when
		// updateRadioBtn is true. The radio button is checked separately on the next line.
		switchTab((Integer)idx, false);
		bottomMenu.check(bottomMenu.getChildAt(this.currentTab).getId());
	}
}
