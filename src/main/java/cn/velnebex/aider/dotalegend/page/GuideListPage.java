/*
 * Shows a guide list in a web layer titled with the gameName extra. The page has a back button
 * that closes it and a search button that opens SearchPage.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

public class GuideListPage extends BaseActivity {
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.first_mixed_btn:
			finish();
			break;
		case R.id.second_mixed_btn:
			Intent intent = new Intent(this, SearchPage.class);
            // The search page opens without a transition animation, and this list stays underneath
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupPage(
				getIntent().getStringExtra("gameName"),
				new BrowserLayer(this, "guide-list"),
				new int[] { R.drawable.go_back_icon,
						R.drawable.other_search_icon	});		
	}
}
