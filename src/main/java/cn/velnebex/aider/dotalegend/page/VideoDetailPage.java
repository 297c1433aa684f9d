/*
 * Plays a video in a CoolPlayer above comment sections and a bottom input, taking the id, title
 * and source from the intent. A global layout listener keeps the player height steady while the
 * soft keyboard is up. The attention dialog callback switches OrientationWatcher on or off for the
 * player. Keys reach the player before the activity.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.media.CoolPlayer;
import cn.velnebex.aider.dotalegend.media.OrientationWatcher;
import cn.velnebex.aider.dotalegend.page.base.BottomInputActivity;
import cn.velnebex.aider.dotalegend.page.dialog.AttentionDialog;
import cn.velnebex.aider.dotalegend.webview.bridge.JsCallback;

import java.io.Serializable;

public class VideoDetailPage extends BottomInputActivity {

	private CoolPlayer player;
	private long videoId;
	/**
	 * Last player height seen while no keyboard was on screen; 0 until the first such layout.
	 */
	private int playerHeight;

	@Override
	public void replyVideoComment(long issueId, long commentId, int parentUserId, String parentName, JsCallback jsCallBack) {
		// The orientation change happens only after the base reply handling has run.
		super.replyVideoComment(issueId, commentId, parentUserId, parentName, jsCallBack);
		if (!MainApp.getInstance().isLoggedIn()) { //not logged in: stop following screen orientation
			OrientationWatcher.getInstance(player.getContext()).disable();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupDetailPage(new int[] { R.drawable.go_back_icon });
		hideNavigateBar();

		player = (CoolPlayer)findViewById(R.id.cool_play);
		// The weight from the player's LinearLayout params is truncated to an int, so the layout
		// must give the player LinearLayout params.
		player.attachActivity(this, (int)((LinearLayout.LayoutParams)player.getLayoutParams()).weight);
		Serializable videoIdVal = getIntent().getSerializableExtra("videoId");
		videoId = videoIdVal == null ? 0 : (Long)videoIdVal;

		Uri videoUri = getIntent().getParcelableExtra("video_uri");
		// A Uri extra takes priority; otherwise the "video_src" string is played as a URL.
		if (videoUri != null) {
			player.playUri(videoId, getIntent().getStringExtra("videoTitle"), videoUri);
		} else {
			player.playUrl(videoId, getIntent().getStringExtra("videoTitle"), getIntent().getStringExtra("video_src"));
		}

		initSections(7, 4, 6, videoId, 0, 0);

		//detect keyboard activity
		getPage().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				//a height difference above 100 pixels is taken as an onscreen keyboard
				if (getPage().getRootView().getHeight() - getPage().getHeight() > 100) {
					//restore the player height remembered before the keyboard appeared
					if (playerHeight != player.getHeight()) {
						// The new params have a fixed height and no weight: a recorded 600 px
						// stays 600 px while a keyboard shrinks the page from 1920 to 1100 px.
						player.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, playerHeight));
					}
				} else {
					// Refreshed on every keyboard-free layout, so resizing without a keyboard
					// updates the remembered height.
					playerHeight = player.getHeight();
				}
			}
		});

		//after click option dialog, enable or disable screen orientation rotation
		setDialogCallback(new AttentionDialog.Callback() {
			@Override
			public void onPrimary() {
				OrientationWatcher.getInstance(player.getContext()).disable();
			}

			@Override
			public void onSecondary() {
				OrientationWatcher watcher = OrientationWatcher.getInstance(player.getContext());
				watcher.enable();
				// Enabling also registers the player as a listener of the watcher.
				watcher.addListener(player);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Entering landscape drops focus from whichever view currently holds it.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			View view = getCurrentFocus();
			if (view != null)
				view.clearFocus();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only keys the player does not consume reach the activity's default handling.
		if (player.handleBackKey(keyCode))
			return true;

		return super.onKeyDown(keyCode, event);
	}
}
