/*
 * Shows the user's collection in a BrowserLayer built with the "mycollect" name. setupPage places
 * it as the page body under a title and a back icon. The only click handled is first_mixed_btn,
 * which closes the page.
 */
package cn.velnebex.aider.dotalegend.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

public class MyCollectPage extends BaseActivity {
    private BrowserLayer browser;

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
        this.browser = new BrowserLayer(this, "mycollect");
        setupPage(MainApp.getInstance().getResources().getString(R.string.page_title_collect), this.browser, new int[]{R.drawable.go_back_icon});
    }
}
