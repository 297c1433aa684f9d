/*
 * Shows replies to one comment in a web layer above the shared bottom input area. onCreate reads
 * the poster id and primary id from the Intent, each defaulting to 0 when absent, and passes them
 * to initSections; the only button handled is back, which finishes the page.
 */
package cn.velnebex.aider.dotalegend.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.base.BottomInputActivity;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

public class ReplyCommentPage extends BottomInputActivity {

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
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

    BrowserLayer layer = new BrowserLayer(this, "reply-comment");
    setupPage(getString(R.string.page_title_replycot), layer, new int[] {
        R.drawable.go_back_icon
    });

    Object objPosterId = getIntent().getSerializableExtra("posterId");
    long posterId = objPosterId == null ? 0 : (Long) objPosterId;
    Object objPrimary = getIntent().getSerializableExtra("primaryId");
    long primaryId = objPrimary == null ? 0 : (Long) objPrimary;
    initSections(19, 16, 1, posterId, primaryId, 0);
  }

}
