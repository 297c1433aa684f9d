/*
 * Plays one video in a CoolPlayer with only a back button, taking the id, title and either a Uri
 * or a URL from the intent. It has no comment sections or orientation dialog. It keeps the same
 * keyboard-height guard and sends keys to the player first.
 */
package cn.velnebex.aider.dotalegend.page;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.media.CoolPlayer;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;

import java.io.Serializable;

public class VideoDisplayPage extends BaseActivity {

	private CoolPlayer player;
	private long videoId;
	private int playerHeight;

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
		// The player's LinearLayout weight is truncated to an int for attachActivity, so its
		// params must be LinearLayout ones.
		player.attachActivity(this, (int)((LinearLayout.LayoutParams)player.getLayoutParams()).weight);
		Serializable videoIdVal = getIntent().getSerializableExtra("videoId");
		// A missing extra gives id 0; a present one must be a Long.
		videoId = videoIdVal == null ? 0 : (Long)videoIdVal;

		Uri videoUri = getIntent().getParcelableExtra("video_uri");
		if (videoUri != null) {
			player.playUri(videoId, getIntent().getStringExtra("videoTitle"), videoUri);
		} else {
			player.playUrl(videoId, getIntent().getStringExtra("videoTitle"), getIntent().getStringExtra("video_src"));
		}

		//detect keyboard activity
		getPage().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				//a height difference above 100 pixels is taken as an onscreen keyboard
				if (getPage().getRootView().getHeight() - getPage().getHeight() > 100) {
					//restore the player height remembered before the keyboard appeared
					if (playerHeight != player.getHeight()) {
						// Replacing the params drops the weight, which pins the player to the
						// remembered height while the keyboard is shown.
						player.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, playerHeight));
					}
				} else {
					// Updated on each layout without a keyboard; 0 until the first one.
					playerHeight = player.getHeight();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key the player consumes stops here and is not passed to the base activity.
		if (player.handleBackKey(keyCode))
			return true;

		return super.onKeyDown(keyCode, event);
	}
}
