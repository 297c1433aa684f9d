/*
 * Builds a full-screen overlay that is opened together with a FloatCircle and calls back into it
 * whenever the overlay hides. The constructor inflates the layout, prepares the window parameters
 * and wires the clicks, while show attaches the view to the window manager and remove detaches it.
 * A two-page pager holds the news and video tabs, and each tab's inner browser loads the first
 * time its page is current. A separate shared browser shows search results and news details over
 * the tabs, and the back image walks back through that state using the newsDetailShown and
 * videoDetailShown flags. Tool buttons and the back and home keys hide the overlay and call
 * floatCircle.refresh or reset.
 */
package cn.velnebex.aider.dotalegend.window;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;
import cn.velnebex.aider.dotalegend.util.ScreenshotHelper;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.SubCatePojo;
import cn.velnebex.aider.dotalegend.page.SettingPage;
import cn.velnebex.aider.dotalegend.page.section.MultiTabBrowserSection;
import cn.velnebex.aider.dotalegend.ui.widget.ScaleCheckButton;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Full-screen overlay window with news and video tabs, a shared browser and tool buttons. It
 * starts hidden (GONE) and show adds it to the window manager.
 */
public class CenterDialog extends RelativeLayout implements android.view.KeyEvent.Callback, View.OnClickListener {

	Context context;
	FloatCircle floatCircle;
	private WindowManager windowManager;
	private LayoutInflater inflater;
	/**
	 * True while the view is attached through addView; show uses it to choose between addView and
	 * updateViewLayout, and remove clears it.
	 */
	private boolean viewAdded;
	private RelativeLayout windowLayout;
	/**
	 * Window parameters are built once in the constructor and reused by every show, which only
	 * refreshes width and height.
	 */
	private WindowManager.LayoutParams layoutParams;

	private RadioGroup titleGroup;
	private RadioButton newsRadio;
	private RadioButton videoRadio;
	private ImageButton settingButton;
	private MultiTabBrowserSection subcateGuideSection;// 窗口引导模块
	private EditText searchEdit;
	private ViewPager viewPager;
	private BrowserLayer browser;
	private ImageView backImage;
	private boolean newsDetailShown;// 新闻详情是否显示
	/**
	 * Set by showNewsDetail when isVideo is true, so the back image returns to the search list
	 * instead of the subcategory section.
	 */
	private boolean videoDetailShown;
	private ScaleCheckButton memclearButton;
	private ImageView screenshotButton;

	private ImageView volumeButton;


	/**
	 * onClick matches this id as a launcher box, and the view's tag must hold a package name for
	 * getLaunchIntentForPackage.
	 */
	private final int boxViewId = 0x13;

	@SuppressWarnings("deprecation")
	public CenterDialog(Context context, FloatCircle parent) {
		super(context);
		this.context = context;
		this.floatCircle = parent;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.window_center_dialog, this);
		setBackgroundResource(R.color.float_window_bg_color);
		setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		windowLayout = (RelativeLayout) findViewById(R.id.window_layout);
		if (layoutParams == null) {
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.x = 0;
			layoutParams.y = 0;
			// TYPE_PHONE places the view in a system overlay window, and FLAG_NOT_TOUCH_MODAL lets
			// touches outside the window reach the windows behind it.
			layoutParams.type = android.view.WindowManager.LayoutParams.TYPE_PHONE;
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			layoutParams.format = PixelFormat.RGBA_8888;
			// 屏幕居中
			layoutParams.gravity = Gravity.CENTER;
		}

		titleGroup = (RadioGroup) findViewById(R.id.top_title_group);
		newsRadio = (RadioButton) findViewById(R.id.news_radio);
		videoRadio = (RadioButton) findViewById(R.id.video_radio);
		settingButton = (ImageButton) findViewById(R.id.setting_btn);
		subcateGuideSection = (MultiTabBrowserSection) findViewById(R.id.subcate_guide_section);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		browser = (BrowserLayer) findViewById(R.id.browser);
		backImage = (ImageView) findViewById(R.id.back_image);
		memclearButton = (ScaleCheckButton) findViewById(R.id.memclear_btn);
		screenshotButton = (ImageView) findViewById(R.id.screenshot_btn);
		volumeButton = (ImageView) findViewById(R.id.volume_btn);

		// One object is both the adapter and the page-change listener, so selecting a page both
		// syncs the title radio and triggers that page's first load.
		TabViewAdapter pagerAdapter = new TabViewAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pagerAdapter);

		// The icon starts in the same state that the volume branch of onClick sets after
		// toggleMute: the close icon while sound is on and the open icon otherwise.
		if(DeviceUtil.hasVolume()){
			volumeButton.setImageResource(R.drawable.floatwin_close_volume_icon);
		}else{
			volumeButton.setImageResource(R.drawable.floatwin_open_volume_icon);
		}

		// This view, the window layout and the tool buttons share onClick, which hides the overlay
		// for every source except windowLayout; the back image, tabs and search button use
		// tabClickListener, which keeps it open.
		this.setOnClickListener(this);
		windowLayout.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		backImage.setOnClickListener(tabClickListener);
		findViewById(R.id.close_btn).setOnClickListener(this);
		memclearButton.setOnClickListener(this);
		screenshotButton.setOnClickListener(this);
		volumeButton.setOnClickListener(this);
		newsRadio.setOnClickListener(tabClickListener);
		videoRadio.setOnClickListener(tabClickListener);

		setVisibility(GONE);
	}

	/**
	 * Serves two fixed pages, 0 for news and 1 for video, each inflated the first time the pager
	 * asks for it.
	 */
	protected class TabViewAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		public final int pageCount = 2;
		private View[] pages = new View[pageCount];

		/**
		 * Holds one bit per page, 2^index, set once that page's inner browser has loaded; after
		 * both pages load the mask is 3.
		 */
		private int loadedMask;

		public TabViewAdapter() {
			super();
		}

		/**
		 * Loads a page's inner browser at most once, and pages[tabIndex] must already be set by
		 * instantiateItem. For tabIndex 1 pageBit is 2; with mask 1 (only news loaded) 1 & 2 is 0,
		 * so the video browser loads and the mask becomes 3. A page with no view tagged
		 * inner_browser_tag leaves its bit clear, so a later call tries again.
		 */
		private void loadPage(int tabIndex) {
			int pageBit = (int) Math.pow(2, tabIndex);
			if ((loadedMask & pageBit) == 0) {
				View page = pages[tabIndex];
				BrowserLayer browser = (BrowserLayer) page.findViewWithTag("inner_browser_tag");
				if (browser != null) {
					browser.loadPage();
					loadedMask |= pageBit;
				}
			}
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeViewAt(position);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			if (position == 0) {
				view = inflater.inflate(R.layout.window_news_tab, null);
				// Only the news page has the search box, so search and the search button depend on
				// page 0 having been instantiated.
				searchEdit = (EditText) view.findViewById(R.id.search_edit);
				view.findViewById(R.id.search_btn).setOnClickListener(tabClickListener);
			} else {
				view = inflater.inflate(R.layout.window_video_tab, null);
			}

			pages[position] = view;
			// Only the current page loads when it is created, and the other page waits for
			// onPageSelected.
			if (viewPager.getCurrentItem() == position) {
				loadPage(position);
			}

			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Any position above 0 counts as the video tab.
			if (position > 0) {
				MobclickAgent.onEvent(context, "window_nav", "video");
				titleGroup.check(R.id.video_radio);
			} else {
				MobclickAgent.onEvent(context, "window_nav", "news");
				titleGroup.check(R.id.news_radio);
			}

			loadPage(position);
		}
	}

	private OnClickListener tabClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			HashMap<String, String> data = new HashMap<String, String>();
			switch (v.getId()) {
			case R.id.news_radio:
				viewPager.setCurrentItem(0);
				break;
			case R.id.video_radio:
				viewPager.setCurrentItem(1);
				break;
			case R.id.search_btn:
				// An empty keyword shows a toast and returns before anything is logged or
				// searched.
				if (TextUtils.isEmpty(searchEdit.getText())) {
					Toast.makeText(context, getResources().getString(R.string.error_search_content_null), Toast.LENGTH_SHORT).show();
					return;
				}
				data.put("type", "search");
				MobclickAgent.onEvent(context, "window_all", data);
				search();
				break;
			case R.id.back_image:
				// Back steps up one level: from a news detail to the subcategory section, from a
				// video detail to the search list, and otherwise from the subcategory or search
				// view to the tabs, where the back image is hidden.
				if (newsDetailShown) {
					subcateGuideSection.setVisibility(VISIBLE);
					setTabsVisible(false);
					browser.setVisibility(GONE);
					newsDetailShown = false;
				} else if (videoDetailShown) {
					search();// 从视频详情返回到搜索列表
					videoDetailShown = false;
				} else {
					setTabsVisible(true);
					subcateGuideSection.setVisibility(GONE);
					browser.setVisibility(GONE);
					backImage.setVisibility(GONE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Switches between the tab view (pager, tool buttons, both radios) and a detail view in which
	 * only the news radio stays, without its selector background.
	 */
	private void setTabsVisible(boolean visible) {
		if (visible) {
			viewPager.setVisibility(VISIBLE);
			memclearButton.setVisibility(VISIBLE);
			screenshotButton.setVisibility(VISIBLE);
			volumeButton.setVisibility(VISIBLE);
			newsRadio.setBackgroundResource(R.drawable.floatwin_left_radio_bg_selector);
			videoRadio.setVisibility(VISIBLE);
		} else {
			viewPager.setVisibility(GONE);
			memclearButton.setVisibility(GONE);
			screenshotButton.setVisibility(GONE);
			volumeButton.setVisibility(GONE);
			newsRadio.setBackgroundDrawable(null);
			videoRadio.setVisibility(GONE);
		}

	}

	/**
	 * 按输入的关键字显示搜索结果
	 */
	public final void search() {
		// The keyword is read from searchEdit at call time, so going back from a video detail
		// reruns whatever is typed now.
		HashMap<String,String> args=new HashMap<String,String>();
        args.put("keyword",searchEdit.getText().toString());
        browser.setWebViewArgValues(args);
		browser.setUrl("float-searchList", false);
		browser.setVisibility(VISIBLE);
		browser.setPullRefreshEnable(true, true);
		subcateGuideSection.setVisibility(GONE);
		setTabsVisible(false);
		backImage.setVisibility(VISIBLE);
		browser.loadPage();
	}

	/**
	 * Opens the detail page for newsId in the shared browser and records which kind of detail is
	 * showing for the back image. Pull refresh is enabled with a second argument of false here,
	 * where search passes true.
	 */
	public final void showNewsDetail(long newsId, boolean isVideo) {
		HashMap<String,String> args=new HashMap<String,String>();
        args.put("newsId",String.valueOf(newsId));
        browser.setWebViewArgValues(args);
        browser.setUrl("float-newsDetail", false);
		browser.setVisibility(VISIBLE);
		browser.setPullRefreshEnable(true, false);
		subcateGuideSection.setVisibility(GONE);
		setTabsVisible(false);
		browser.loadPage();
		if (isVideo) {
			videoDetailShown = true;
		} else {
			newsDetailShown = true;
		}
	}

	/**
	 * 显示子分类
	 */
	public final void showSubcates(SubCatePojo subCate) {
		// The section receives the category before it becomes visible, and the back image then
		// returns to the tabs.
		subcateGuideSection.setCategory(subCate);
		setTabsVisible(false);
		subcateGuideSection.setVisibility(VISIBLE);
		backImage.setVisibility(VISIBLE);
	}

	/**
	 * 显示窗口
	 */
	public final void show() {
		// The size is read from the display on every show. The first call adds the view, and later
		// calls update the view already added. When the window manager refuses, the dialog is hidden
		// again and the circle comes back.
		Display display = windowManager.getDefaultDisplay();
		layoutParams.width = display.getWidth();
		layoutParams.height = display.getHeight();
		this.setVisibility(View.VISIBLE);
		try {
			if (viewAdded) {
				windowManager.updateViewLayout(this, layoutParams);
			} else {
				windowManager.addView(this, layoutParams);
				viewAdded = true;
			}
		} catch (Exception e) {
			setVisibility(GONE);
			floatCircle.refresh();
		}

	}

	/**
	 * 移除窗口
	 */
	public final void remove() {
		// Exceptions are ignored, for example when the view is not attached. The next show adds the
		// view again.
		try {
			windowManager.removeView(this);
		} catch (Exception e) {
		}
		viewAdded = false;
		browser.destroyDrawingCache();
		subcateGuideSection.destroyDrawingCache();
		this.destroyDrawingCache();
	}

	/**
	 * 控件点击事件
	 * 
	 * @param view
	 *            控件
	 */
	@Override
	public void onClick(View view) {
		// Any click except one on windowLayout hides the overlay. The window_close event is logged
		// here only when the source is not inside windowLayout, such as this outer view.
		if (!view.equals(windowLayout)) {
			if (windowLayout.findViewById(view.getId()) == null) {
				MobclickAgent.onEvent(context, "window_close");
			}
			setVisibility(GONE);
			// 胶囊始终显示
			floatCircle.refresh();
		}

		// Clicks on the two background areas end here, after the hide above; only buttons reach
		// the switch.
		if (view.equals(this) || view.equals(windowLayout)) {
			return;
		}
		int id = view.getId();
		HashMap<String, String> data = new HashMap<String, String>();
		switch (id) {
		case boxViewId:
			data.put("box_name", "" + view.getTag());
			MobclickAgent.onEvent(context, "window_boxs", data);
			// The tag is both logged as the box name and used as the package to launch.
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage((String) view.getTag());
			context.startActivity(launchIntent);
			break;
		case R.id.memclear_btn:
			data.put("type", "ram");
			MobclickAgent.onEvent(context, "window_all", data);
			floatCircle.cleanMemory();
			break;
		case R.id.setting_btn:
			// The guide step is set to 4 before settings opens; FLAG_ACTIVITY_NEW_TASK lets
			// startActivity run from a Context that is not an Activity.
			MainApp.getInstance().setGuideStep(4);
			MobclickAgent.onEvent(context, "window_set");
			Intent intent = new Intent(context, SettingPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
			break;
		case R.id.close_btn:
			MobclickAgent.onEvent(context, "window_close");
			break;
		case R.id.screenshot_btn:
			data.put("type", "cut");
			MobclickAgent.onEvent(context, "window_all", data);
			// 小屏截图，始终显示
			floatCircle.reset();
			// Without root a toast is shown and the circle is refreshed at once. With root, the
			// capture runs after 100 ms. A null uri shows the failure toast, and otherwise the
			// saved file path is shown; both outcomes are posted to the main thread and then
			// refresh the circle.
			if (ScreenshotHelper.getInstance().requestRoot()) {
				floatCircle.reset();
				ThreadUtils.runDelayed(100, new Runnable() {
					
					@Override
					public void run() {
						final Uri uri = ScreenshotHelper.getInstance().takeScreenshot(context);
						if(uri == null){
							ThreadUtils.postToMain(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, context.getText(R.string.pic_screenshot_fail), Toast.LENGTH_SHORT).show();
									floatCircle.refresh();
								}
							});
						}else {
							final String path = uri.getPath();
							ThreadUtils.postToMain(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, context.getString(R.string.pic_screenshot_save_in) + path, Toast.LENGTH_LONG).show();
									floatCircle.refresh();
								}
							});
							
						}
					}
					
				});
				
			} else {
				Toast.makeText(context, context.getString(R.string.state_not_root), Toast.LENGTH_SHORT).show();
				floatCircle.refresh();
			}
			break;
		case R.id.volume_btn:
			//关闭、打开系统声音
			data.put("type", "sound");
			MobclickAgent.onEvent(context, "window_all", data);
			// The result of toggleMute picks both the toast and the icon: true shows the opened
			// message and the close icon.
			if(DeviceUtil.toggleMute())
			{
				Toast.makeText(context, context.getString(R.string.app_voice_opened), Toast.LENGTH_SHORT).show();
				volumeButton.setImageResource(R.drawable.floatwin_close_volume_icon);
			}else{
				Toast.makeText(context, context.getString(R.string.app_voice_closed), Toast.LENGTH_SHORT).show();
				volumeButton.setImageResource(R.drawable.floatwin_open_volume_icon);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back acts only on key-up, so its down event falls through to super, while Home acts on
		// any action. Both hide the overlay and consume the event.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 把百宝箱隐藏掉，居中的主体隐藏掉
			setVisibility(GONE);
			// 胶囊始终显示
			floatCircle.refresh();
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			setVisibility(View.GONE);
			floatCircle.reset();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		// Consumes every shortcut key event, so none reach the child views.
		return true;
	}

}
