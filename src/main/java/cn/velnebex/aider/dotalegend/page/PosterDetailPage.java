/*
 * Shows one forum poster in a web layer with a reply box underneath, and lets the user change how
 * replies are listed. onCreate reads the poster id, game id and type from the launching Intent,
 * builds the web layer and reply sections, and inflates a popup menu. The menu's two radios flip
 * the floor order or the host-only filter, write the choice back into this Activity's Intent, and
 * refresh the layer. Picked or captured photos come back through onActivityResult, are decoded at
 * reduced size and handed to replySection. A local broadcast for the end of a repost edit resets
 * the input area and reloads the page.
 */
package cn.velnebex.aider.dotalegend.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.page.base.BottomInputActivity;
import cn.velnebex.aider.dotalegend.page.dialog.TagImageDialog;
import cn.velnebex.aider.dotalegend.page.section.PostReplySection;
import cn.velnebex.aider.dotalegend.ui.widget.LeftRadioButton;
import cn.velnebex.aider.dotalegend.ui.widget.MixedButton;
import cn.velnebex.aider.dotalegend.util.BitmapUtil;
import cn.velnebex.aider.dotalegend.util.StreamUtils;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class PosterDetailPage extends BottomInputActivity {

  /**
   * Built once in onCreate and reused by togglePopup; its content is popupView, which holds
   * sortRadio and hostRadio.
   */
  private PopupWindow popupWindow;
  private View popupView;
  private MixedButton moreButton;
  private LeftRadioButton sortRadio, hostRadio;
  /**
   * Current list modes; both start false, each click flips one, and the Intent extras "floorDesc"
   * and "onlyQuestioner" mirror them as 1 or 0.
   */
  private boolean floorDescending, hostOnly;
  private PostReplySection replySection;
  private TagImageDialog tagImageDialog;
  private long posterId = 0;
  private String posterTitle;
  private int gameId;
  private int posterType;

  private BrowserLayer browserLayer;

  /**
   * Both the "more" button and the two radios call this; a radio click therefore closes the open
   * menu before its mode change applies.
   */
  private void togglePopup() {
    if (popupWindow.isShowing()) {
      popupWindow.dismiss();
    } else {
      // Showing is skipped once the Activity is finishing, so no popup is attached to a window
      // that is going away.
      if (isFinishing() == false) {
        popupWindow.showAsDropDown(moreButton,
            (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset),
            (int) getResources().getDimension(R.dimen.popupwindow_question_y_offset));
      }
    }
  }

  /**
   * Shows the poster dialog; the type is 1 when the selected id is this poster, else 2.
   * 
   * @param selected
   *        the selected id
   * @param location
   *        the selected location
   */
  public final void showTagImages(long selected, int location) {
    if (tagImageDialog == null) {
      // Created lazily on first use and then kept, so later calls reuse one dialog bound to the
      // posterId and gameId read in onCreate.
      tagImageDialog = new TagImageDialog(this, posterId, gameId);
    }
    int type = posterId == selected ? 1 : 2;
    tagImageDialog.showForPoster(type, selected, location);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1
        || requestCode == 1337) {
      if (resultCode == Activity.RESULT_OK) {
        try {
          // load image
          Uri uri = null;
          // Request code 1 takes the image Uri from the returned Intent; 1337 uses the Uri
          // replySection kept for its camera capture.
          if (requestCode == 1) {
            uri = data.getData();
          } else {
            uri = replySection.getPhotoUri();
          }

          PostEditPage.EditDataWrapper wrapper = new PostEditPage.EditDataWrapper();
          wrapper.uri = uri;
          wrapper.imgKey = uri.getPath() + "/0";
          // The whole image is read into memory once so it can be decoded twice, first for bounds
          // only and then for pixels.
          ByteArrayOutputStream imageInput = StreamUtils.readUri(this, uri);

          // read image properties
          BitmapFactory.Options opt = BitmapUtil.readBounds(imageInput);
          // Width and height keep the full-size bounds from the first pass, so a 1200x900 source
          // is recorded as 1200x900 even when the bitmap below is subsampled.
          wrapper.width = opt.outWidth;
          wrapper.height = opt.outHeight;

          // The sample size is sized for a 300x300 target, and inJustDecodeBounds is cleared so
          // the second pass returns pixels.
          opt.inSampleSize = BitmapUtil.calculateInSampleSize(opt, 300, 300);
          opt.inJustDecodeBounds = false;
          ByteArrayInputStream bais = new ByteArrayInputStream(imageInput.toByteArray());
          Bitmap bitmap = BitmapFactory.decodeStream(bais, null, opt);
          // close the streams
          StreamUtils.closeQuietly(imageInput);
          StreamUtils.closeQuietly(bais);

          wrapper.bitmap = bitmap;
          wrapper.floatTags = new ArrayList<>();
          wrapper.state = 0;
          wrapper.scale = 1.0f;

          replySection.addImage(wrapper);
          replySection.updateImageState(true);

        } catch (OutOfMemoryError e) {
          CrashLogger.logError("out of memory while image rendering");
        }
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.first_mixed_btn:
      finish();
      break;
    case R.id.sort_radio:
      togglePopup();
      // The label is set to the order the next tap will switch to: when currently descending it
      // shows the descend text and writes 0, otherwise the ascend text and 1.
      if (floorDescending) {
        String sortString =
            MainApp.getInstance().getResources().getString(R.string.popwin_descend);
        sortRadio.setText(sortString);
        getIntent().putExtra("floorDesc", 0);
        sortRadio.setChecked(false);
        MobclickAgent.onEvent(this, "forumpost_fliter", "order");
      } else {
        String sortString =
            MainApp.getInstance().getResources().getString(R.string.popwin_ascend);
        sortRadio.setText(sortString);
        getIntent().putExtra("floorDesc", 1);
        MobclickAgent.onEvent(this, "forumpost_fliter", "inverorder");
      }
      // The flag flips only after the extra is written, and refresh runs last so the reload sees
      // the new value; the layer is set in onCreate to rebuild its URL on refresh.
      floorDescending = !floorDescending;
      browserLayer.refresh();
      break;
    case R.id.host_radio:
      togglePopup();
      // Same pattern as sorting: leaving host-only mode writes 0 and clears the radio, entering it
      // writes 1 and shows the "all posts" text.
      if (hostOnly) {
        String strHost =
            MainApp.getInstance().getResources().getString(R.string.popwin_host);
        hostRadio.setText(strHost);
        getIntent().putExtra("onlyQuestioner", 0);
        hostRadio.setChecked(false);
        MobclickAgent.onEvent(this, "forumpost_fliter", "all");
      } else {
        String strAllPostHost =
            MainApp.getInstance().getResources().getString(R.string.popwin_all_post);
        hostRadio.setText(strAllPostHost);
        getIntent().putExtra("onlyQuestioner", 1);
        MobclickAgent.onEvent(this, "forumpost_fliter", "seelz");
      }
      hostOnly = !hostOnly;
      browserLayer.refresh();
      break;
    case R.id.second_mixed_btn:
      togglePopup();
      break;
    default:
      break;
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    browserLayer = new BrowserLayer(this, "poster-detail");
    browserLayer.setIsRebuildUrlWhenRefresh(true);
    browserLayer.setWebPageType(1);

    setupPage(getString(R.string.page_title_posterdetl), browserLayer, new int[] {
        R.drawable.go_back_icon, R.drawable.more_icon
    });

    // handle intents
    Object objPosterId = getIntent().getSerializableExtra("posterId");
    // A missing extra leaves posterId at 0; a missing game id falls back to the app-wide value
    // from MainApp.
    posterId = (objPosterId == null) ? 0 : (Long) objPosterId;
    posterTitle = getIntent().getStringExtra("posterTitle");

    int gameIdValue = MainApp.getInstance().getGameId();
    Object objGameId = getIntent().getSerializableExtra("posterGameId");
    gameId = (objGameId == null) ? gameIdValue : (Integer) objGameId;

    initSections(24, 16, 1, posterId, posterId, gameId);

    replySection = findPostReplySection();
    Object posterObj = getIntent().getSerializableExtra("posterType");
    posterType = (posterObj == null) ? 0 : (Integer) posterObj;

    moreButton = (MixedButton) findViewById(R.id.second_mixed_btn);

    // init popup.
    popupView = getLayoutInflater().inflate(R.layout.popup_view_common_post, null, true);
    sortRadio = (LeftRadioButton) popupView.findViewById(R.id.sort_radio);
    hostRadio = (LeftRadioButton) popupView.findViewById(R.id.host_radio);
    hostRadio.setOnClickListener(this);
    sortRadio.setOnClickListener(this);
    int popWidth =
        (int) getResources().getDimension(R.dimen.common_popup_width);
    popupWindow =
        new PopupWindow(popupView, popWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    // a background lets the popup dismiss on outside touches.
    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    popupWindow.setOutsideTouchable(true);
    popupWindow.setAnimationStyle(R.style.PopupAnimationRight);

    // Pairs with handleLocalBroadcast, which only acts on this action.
    registerLocalAction("local.REPOST_EDIT_END_ACTION");
  }

  @Override
  protected final void handleLocalBroadcast(Context context, Intent intent) {
    super.handleLocalBroadcast(context, intent);
    String action = intent.getAction();
    if (action.equals("local.REPOST_EDIT_END_ACTION")) {
      // The picture panel is closed first so showSection restores the plain input state, then the
      // page reloads to show the new repost.
      if (replySection != null && replySection.isPicPanelVisible()) {
        replySection.togglePicPanel();
      }
      showSection(displayMode);
      browserLayer.refresh();
    }
  }

  @Override
  public void onDestroy() {
    // Dialogs and the popup are dismissed before super.onDestroy so none of them outlives the
    // Activity's window.
    if (tagImageDialog != null) {
      tagImageDialog.dismiss();
    }
    if (popupWindow != null) {
      popupWindow.dismiss();
    }

    if (replySection != null) {
      replySection.dismissPicPicker();
    }

    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back closes an open picture panel and consumes the key; only when the panel is hidden does
      // back reach the default handling.
      if (replySection != null && replySection.isPicPanelVisible()) {
        // the image selectors panel will hide.
        replySection.togglePicPanel();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }
}
