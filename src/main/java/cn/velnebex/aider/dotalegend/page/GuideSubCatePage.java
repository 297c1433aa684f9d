/*
 * Shows guide lists for one category: a single web layer when there are fewer than two
 * subcategories, or one tab per subcategory otherwise. The current subcategory id is written to
 * the intent's categoryId extra. For a single page this happens once in onCreate; for tabs it
 * happens in loadTab, each time a tab loads.
 */
package cn.velnebex.aider.dotalegend.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.SubCatePojo;
import cn.velnebex.aider.dotalegend.page.base.TrackTabActivity;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class GuideSubCatePage extends TrackTabActivity {

	private SubCatePojo subCate;

	@Override
	protected final void loadTab(int index) {
		// Written before super.loadTab so the id is already in the intent when the tab loads.
		// subCateIds must have an entry for every tab index.
		getIntent().putExtra("categoryId", subCate.subCateIds[index]);
		super.loadTab(index);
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
		subCate = getIntent().getParcelableExtra("subCatePojo");
		if (subCate.total < 2) {
			getIntent().putExtra("categoryId", subCate.subCateIds[0]);
			setupPage(subCate.cateName,
					new BrowserLayer(this, "guide-list"),
					new int[] { R.drawable.go_back_icon });
		} else {
			setupTabPage(subCate.cateName, new int[] { R.drawable.go_back_icon });

			// Example: total 3 gives three layers, labeled by subCateNames in order.
			BrowserLayer[] layers = new BrowserLayer[subCate.total];
			for (int i = 0; i < layers.length; i++) {
				layers[i] = new BrowserLayer(this, "guide-list", (byte) 0);
			}
			bindTabs(subCate.subCateNames, layers);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The analytics event is sent before the base class handles the page change.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categoryId", String.valueOf(subCate.subCateIds[position]));
		MobclickAgent.onEvent(this, "news_category", params);
		super.onPageSelected(position);
	}
}
