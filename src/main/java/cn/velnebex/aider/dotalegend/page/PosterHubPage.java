/*
 * Hosts three web-layer tabs for reply and post lists: replies from others, the user's own
 * replies, and the user's own posts. onCreate builds the tabs, opens the one named by the
 * "select_type" extra, and markReplyRead announces once, via a local broadcast, that incoming
 * replies were seen. Every tab change reports its category to analytics.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.base.TrackTabActivity;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class PosterHubPage extends TrackTabActivity {
  private final int defaultTab = 0;
  /**
   * Set after the first broadcast so opening tab 0 again in this Activity never resends it.
   */
  boolean replyReadSent;

  private void markReplyRead(int location) {
    // Only tab 0, the replies from others, counts as reading new replies.
    if (location == 0 && replyReadSent == false) {
      Intent intent = new Intent("local.NEW_REPLY_READ_ACTION");
      LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
      manager.sendBroadcast(intent);
      replyReadSent = true;
    }
  }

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

    setupTabPage(MainApp.getInstance().getResources().getString(R.string.page_title_poster),
        new int[] {
            R.drawable.go_back_icon
        });
    refreshTabView();

    String otherPoster =
        MainApp.getInstance().getResources().getString(R.string.tabtle_others_reply);

    String myPoster =
        MainApp.getInstance().getResources().getString(R.string.tabtle_my_reply);

    String poster =
        MainApp.getInstance().getResources().getString(R.string.tabtle_my_poster);

    String[] tabTitles = new String[] {
        otherPoster, myPoster, poster
    };

    Object objType = getIntent().getSerializableExtra("select_type");
    // Missing extra means tab 0; any other index is selected explicitly after the tabs are bound.
    int selectType = (objType == null) ? 0 : (Integer) objType;

    BrowserLayer othersReplyLayer = new BrowserLayer(this, "others-reply", (byte) 0);
    BrowserLayer myReplyLayer = new BrowserLayer(this, "my-reply", (byte) 0);
    BrowserLayer myPosterLayer = new BrowserLayer(this, "my-poster", (byte) 0);
    View[] tabPages = new View[] {
        othersReplyLayer, myReplyLayer, myPosterLayer
    };

    bindTabs(tabTitles, tabPages);

    if (selectType != 0) {
      setCurrentTab(selectType);
    }

    // Covers the tab shown at start, so a hub opened directly on tab 0 still sends the read
    // broadcast.
    markReplyRead(selectType);
  }

  @Override
  public void onPageSelected(int index) {
    super.onPageSelected(index);
    markReplyRead(index);

    HashMap<String, String> map = new HashMap<String, String>();
    // Index 0 reports "recieve", 1 "send", and any other index, here only 2, "theme".
    if (index == 0) {
      map.put("type", "recieve");
    } else if (index == 1) {
      map.put("type", "send");
    } else {
      map.put("type", "theme");
    }
    MobclickAgent.onEvent(this, "usersposts_category", map);
  }

}
