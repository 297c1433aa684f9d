/*
 * Hosts a news comment view. A BrowserLayer named "guide-comment" fills the page, and the bottom
 * input area from BottomInputActivity is set up for the news item passed in.
 */
package cn.velnebex.aider.dotalegend.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.base.BottomInputActivity;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import java.io.Serializable;

public class NewsCommentPage extends BottomInputActivity {
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserLayer browser = new BrowserLayer(this, "guide-comment");
        setupPage(getString(R.string.page_title_newscot), browser, new int[]{R.drawable.go_back_icon});
        // The newsId extra is read as a Serializable and cast to Long; when it is absent, the id 0
        // is passed to initSections.
        Serializable si = getIntent().getSerializableExtra("newsId");
        initSections(3, 0, 0, si == null ? 0L : ((Long) si).longValue(), 0L, 0);
    }
}
