/*
 * Opens a BrowserLayer page whose mode, address and title all come from intent extras, with a back
 * button that finishes it.
 */
package cn.velnebex.aider.dotalegend.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

public class WebAppPage extends BaseActivity {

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
		// When "is_free_url" is absent it defaults to true.
		BrowserLayer layout = new BrowserLayer(this, getIntent().getBooleanExtra("is_free_url", true),
				getIntent().getStringExtra("flexible_url"));
		setupPage(getIntent().getStringExtra("title"), layout, new int[] { R.drawable.go_back_icon });
	}
}
