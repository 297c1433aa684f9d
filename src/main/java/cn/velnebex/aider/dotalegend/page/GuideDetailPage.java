/*
 * Shows one guide article in a web layer with a bottom input, reading the article id from the
 * newsId extra. The title-bar buttons depend on MainApp's guide step: when the step is nonzero, a
 * back-to-game button is added. Clicking third_mixed_btn resets the step to 0 and moves the whole
 * task to the background. onNewIntent recomputes the buttons and replaces the current intent only
 * when the step is 0. A user-state broadcast reloads the article.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.page.base.BottomInputActivity;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

public class GuideDetailPage extends BottomInputActivity {

	private BrowserLayer newsLayer;
	private long newsId;
	private MainApp app;

	@Override
	protected final void handleLocalBroadcast(Context context, Intent intent) {
		super.handleLocalBroadcast(context, intent);
		if ("local.USER_STATE_CHANGE_ACTION".equals(intent.getAction())) {
		    newsLayer.refresh();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.first_mixed_btn:
			finish();
			break;
		case R.id.second_mixed_btn:
			MobclickAgent.onEvent(this, "newsdetail_commentbutton");
			PageLauncher.openNewsComment(this, newsId);
			break;
		case R.id.third_mixed_btn:
			app.setGuideStep(0);
			// The true argument moves the task back even when this activity is not the root of its
			// task.
			moveTaskToBack(true);

			MobclickAgent.onEvent(this, "window_enter");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any exception from the base configuration handling is logged instead of ending the page.
		try{
			super.onConfigurationChanged(newConfig);
		}catch(Exception e){
			CrashLogger.logError("onConfigurationChanged error:"+e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		newsLayer = new BrowserLayer(this, "guide-detail");
		app = MainApp.getInstance();

		if (app.getGuideStep() != 0) {
			setupPage(
					getString(R.string.page_title_newsdetl),
					newsLayer,
					new int[] { R.drawable.go_back_icon,
							R.string.control_back_to_game });
		} else {
			setupPage(getString(R.string.page_title_newsdetl), newsLayer,
					new int[] { R.drawable.go_back_icon });
		}

		Serializable extra = getIntent().getSerializableExtra("newsId");
		// A missing newsId gives 0; when present, it must be a Long.
		newsId = extra == null ? 0 : (Long) extra;

		initSections(7, 4,
				0, newsId, 0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// While the step is nonzero the old intent is kept, so getIntent still returns the extras
		// from the first launch.
		if (app.getGuideStep() != 0) {
			setImageBtnResources(R.drawable.go_back_icon,
					R.string.control_back_to_game);
		} else {
			setImageBtnResources(new int[] { R.drawable.go_back_icon });
			setIntent(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
