/*
 * Hosts two web-backed comment tabs, others' comments and the user's own, and sends a local
 * broadcast once the first tab has been seen. The starting tab comes from the select_type intent
 * extra. Both onCreate and onPageSelected go through sendReadBroadcast, and the commentReadSent
 * flag limits it to one broadcast per activity instance. onPageSelected also logs the chosen tab
 * to the analytics service. selectDialog is built last in onCreate and is then used by
 * showSelectDialog.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.dialog.HubSelectDialog;
import cn.velnebex.aider.dotalegend.page.base.TrackTabActivity;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;
import cn.velnebex.aider.dotalegend.webview.bridge.JsCallback;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class CommentHubPage extends TrackTabActivity {

	private final int defaultType = 0;
	private HubSelectDialog selectDialog;
	/**
	 * Set once the read broadcast has gone out and never cleared, so later visits to tab 0 send
	 * nothing.
	 */
	boolean commentReadSent;

	/**
	 * Sends only for tab 0. Example: opened on tab 1, nothing is sent; a later swipe to tab 0
	 * sends the broadcast and sets the flag.
	 */
	private void sendReadBroadcast(int tab) {
		if (tab == defaultType && !commentReadSent) {
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
			bm.sendBroadcast(new Intent("local.NEW_COMMENT_READ_ACTION"));
			commentReadSent = true;
		}
	}

	/**
	 * Relies on selectDialog, which is assigned at the end of onCreate; calling this earlier throws
	 * NullPointerException.
	 */
	public final void showSelectDialog(JsCallback replyCallback, JsCallback originCallback) {
		selectDialog.showWithCallbacks(replyCallback, originCallback);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.first_mixed_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MainApp app = MainApp.getInstance();
		setupTabPage(app.getResources().getString(R.string.game_discuss), new int[] { R.drawable.go_back_icon });
		refreshTabView();
		bindTabs(
				new String[] { app.getResources().getString(R.string.tabtle_others_comment), app.getResources().getString(R.string.tabtle_my_comment) },
				new View[] { new BrowserLayer(this, "others-comment", (byte) 0), new BrowserLayer(this, "my-comment", (byte) 0) });

		Object extra = getIntent().getSerializableExtra("select_type");
		// When present, the extra must be an Integer or the cast throws ClassCastException; when
		// absent, the page starts on tab 0.
		int selectedTab = extra == null ? 0 : (Integer) extra;

		if (selectedTab != defaultType) {
			setCurrentTab(selectedTab);
		}

		initSections(3, 0, 0, 0L, 0L, 0);
		sendReadBroadcast(selectedTab);

		selectDialog = new HubSelectDialog(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// selectDialog is assigned last in onCreate, so it is still null if onCreate did not get
		// that far.
		if (selectDialog != null) {
			selectDialog.dismiss();
		}
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		sendReadBroadcast(position);
		HashMap<String, String> params = new HashMap<String, String>();
		// Position 0 is logged as "recieve" and every other position as "send".
		if (position == 0) {
			params.put("type", "recieve");
		} else {
			params.put("type", "send");
		}
		MobclickAgent.onEvent(this, "userscomment_category", params);
	}
}
