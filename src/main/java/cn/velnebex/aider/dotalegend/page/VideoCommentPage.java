/*
 * Shows the comments of one video in a BrowserLayer named "video-comment", with a back button that
 * finishes the page. The video id comes from the "videoId" extra and is passed to initSections
 * with fixed arguments.
 */
package cn.velnebex.aider.dotalegend.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.base.BottomInputActivity;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import java.io.Serializable;

public class VideoCommentPage extends BottomInputActivity {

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

		BrowserLayer layout = new BrowserLayer(this, "video-comment");
		setupPage(getString(R.string.page_title_videocot), layout, new int[] { R.drawable.go_back_icon });

		Serializable videoIdVal = getIntent().getSerializableExtra("videoId");
		// A missing extra gives id 0; a present one must be a Long.
		long videoId = videoIdVal == null ? 0 : (Long)videoIdVal;

		initSections(3, 0, 6, videoId, 0, 0);
	}
}
