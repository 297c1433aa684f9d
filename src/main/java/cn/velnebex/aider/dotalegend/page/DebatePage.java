/*
 * Shows one debate poster in a web layer with a bottom reply input, and handles voting, image
 * attachments for replies and a like/unlike filter. Votes go out through VoteIssueRequest, whose
 * callbacks post messages back to handleMessage; handleMessage answers the JavaScript callback and
 * shows a toast. The filter popup's two labels act as toggles: each writes a showType extra into
 * the activity intent and then refreshes the detail layer. Gallery and camera results arrive in
 * onActivityResult, are decoded at reduced size and are handed to the PostReplySection found in
 * onCreate. onDestroy and the back key close the dialog, popup and picture panel this page opens.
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
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.util.BitmapUtil;
import cn.velnebex.aider.dotalegend.util.StreamUtils;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.VoteIssueRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.page.dialog.TagImageDialog;
import cn.velnebex.aider.dotalegend.page.base.BottomInputActivity;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;
import cn.velnebex.aider.dotalegend.page.section.PostReplySection;
import cn.velnebex.aider.dotalegend.ui.widget.MixedButton;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;
import cn.velnebex.aider.dotalegend.webview.bridge.JsCallback;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class DebatePage extends BottomInputActivity {

    private long posterId;
    private String posterTitle;
    private int gameId;
    private int posterType;
    private BrowserLayer detailLayer;
    private PopupWindow filterPopup;
    /**
     * Current filter: 2 shows all posts, 1 the positive filter and 0 the negative filter. onClick
     * keeps it mirrored in the intent's showType extra.
     */
    private int showType = 2;
    private TextView positiveText;
    private TextView negativeText;
    private MixedButton filterButton;
    private View popupView;
    /**
     * Analytics event of the latest submitVote call. handleMessage reads it when a result arrives,
     * both to pick the toast text and to choose the event to log.
     */
    private String voteEvent;
    private JsCallback voteCallback;
    private TagImageDialog tagImageDialog;
    private PostReplySection replySection;

    /**
     * Opening is skipped while the activity is finishing, so no popup is attached to an activity
     * that is closing.
     */
    private void toggleFilterPopup() {
        if (filterPopup.isShowing()) {
            filterPopup.dismiss();
        } else {
            if (!isFinishing()) {
                filterPopup.showAsDropDown(filterButton,
                        (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset),
                        (int) getResources().getDimension(R.dimen.popupwindow_question_y_offset)
                        );
            }
        }
    }

    /**
     * The dialog is built on first use with the posterId and gameId read in onCreate, then reused.
     * Example: with posterId 500, replyId 500 gives issue type 1 (the poster itself) and replyId
     * 731 gives type 2.
     */
    public final void showTagImages(long replyId, int position) {
        if (tagImageDialog == null) {
            tagImageDialog = new TagImageDialog(DebatePage.this, posterId, gameId);
        }
        int issueType = (posterId == replyId) ? 1 : 2;

        tagImageDialog.showForPoster(issueType, replyId, position);
    }

    /**
     * replyId 0 means a vote on the poster, where vote -1 is an unlike and 1 a like. With replyId
     * 0, any other vote value leaves voteEvent as the previous call set it.
     */
    public final void submitVote(long replyId, int vote, JsCallback callback) {
        if (replyId != 0) {
            voteEvent = "forumpost_replylike";
        } else {
            if (vote == -1) {
                voteEvent = "forumpost_unlike";
            } else if (vote == 1) {
                voteEvent = "forumpost_like";
            }
        }

        // Returns before any request is built when the login check returns true.
        if (PageLauncher.checkLoginWithEvent(this, voteEvent)) {
            return;
        }
        VoteIssueRequest req = new VoteIssueRequest();

        // A positive replyId votes on that reply as type 1, tied to the poster as question id. A
        // replyId of 0 or below votes on the poster itself as type 5, tied to the game.
        if (replyId > 0) {
            req.getTypedParam().setIssueId(replyId)
                    .setIssueType(1).setQuestionId(posterId).setVote(vote);
        } else {
            req.getTypedParam().setIssueId(posterId)
                    .setIssueType(5).setGameId(gameId).setVote(vote);
        }

        // The request callbacks only post messages: what 1 with this vote's callback in obj, what 2
        // with the callback and the exception in obj. handleMessage handles both, so a second
        // vote sent before the first one answers does not take the first one's result.
        req.send(new Callback() {

            @Override
            public final void onSuccess(BasePojo result) {
                DebatePage.this.handler.obtainMessage(1, callback).sendToTarget();
            }

            @Override
            public final void onFailure(Exception e) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = new Object[] {callback, e};
                DebatePage.this.handler.sendMessage(msg);
            }
        });
    }

    @Override
    protected final void handleLocalBroadcast(Context context, Intent intent) {
        super.handleLocalBroadcast(context, intent);

        String action = intent.getAction();
        if (action.equals("local.REPOST_EDIT_END_ACTION")) {
            // Closes an open picture panel first, then restores the section for the current
            // displayMode and reloads the detail page.
            if (replySection != null && replySection.isPicPanelVisible()) {
                replySection.togglePicPanel();
            }
            showSection(displayMode);
            detailLayer.refresh();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Handles the messages posted by submitVote's callbacks. It returns true for every
        // message, which tells the Handler that no further handling is needed.
        switch (msg.what) {
        case 1:
            voteCallback = (JsCallback) msg.obj;
            if (voteCallback != null) {
                voteCallback.sendResult(true);
            }
            // A reply like shows the praise text; poster likes and unlikes share the vote text.
            if ("forumpost_replylike".equals(voteEvent)) {
                this.showToast(0,
                        MainApp.getInstance().getResources().getString(R.string.praise_success));
            } else {
                this.showToast(0,
                        MainApp.getInstance().getResources().getString(R.string.game_vote_success));
            }
            // No event is logged while voteEvent is null or empty.
            if (!TextUtils.isEmpty(voteEvent)) {
                MobclickAgent.onEvent(this, voteEvent, "ok");
            }
            break;
        case 2:
            voteCallback = (JsCallback) ((Object[]) msg.obj)[0];
            if (voteCallback != null) {
                voteCallback.sendResult(false);
            }
            Exception e = (Exception) ((Object[]) msg.obj)[1];
            // API status 4000040 is shown as an already-voted or already-praised message. Any
            // other API status shows the exception's message, and any other exception type shows
            // the server-down text.
            if (e instanceof ApiStatusException) {
                if (((ApiStatusException) e).statusCode == 4000040) {
                    if ("forumpost_replylike".equals(voteEvent)) {
                        showToast(1,
                                MainApp.getInstance().getResources().getString(R.string.error_praise_duplicate));
                    } else {
                        showToast(1,
                                MainApp.getInstance().getResources().getString(R.string.error_vote_duplicate));
                    }
                } else {
                    showToast(1, e.getMessage());
                }
            } else {
                showToast(1,
                        MainApp.getInstance().getResources().getString(R.string.state_server_is_down));
            }
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 1: image picked from the gallery, 1337: photo taken with the camera
        if ((requestCode == 1 || requestCode == 1337) && resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = null;
                if (requestCode == 1) {
                    uri = data.getData();
                } else {
                    uri = replySection.getPhotoUri();
                }
                PostEditPage.EditDataWrapper wrapper = new PostEditPage.EditDataWrapper();
                wrapper.uri = uri;
                wrapper.imgKey = uri.getPath() + "/0";
                // The picture is held in memory as bytes, so the bounds read and the real decode
                // both work from the same data.
                ByteArrayOutputStream os = StreamUtils.readUri(DebatePage.this, uri);
                BitmapFactory.Options opt = BitmapUtil.readBounds(os);
                // The wrapper keeps the full-size dimensions even though the bitmap below is
                // decoded smaller.
                wrapper.width = opt.outWidth;
                wrapper.height = opt.outHeight;

                // Decoding with inSampleSize n shrinks each side by n. Example: if the helper
                // returns 4 for a 1200x900 image, the bitmap comes out at 300x225.
                opt.inSampleSize = BitmapUtil.calculateInSampleSize(opt, 300, 300);
                // Set to false so this decode returns a bitmap rather than only filling in sizes.
                opt.inJustDecodeBounds = false;
                ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
                StreamUtils.closeQuietly(os);
                StreamUtils.closeQuietly(is);

                wrapper.bitmap = bitmap;
                wrapper.floatTags = new ArrayList<>();
                wrapper.state = 0;
                wrapper.scale = 1.0f;
                replySection.addImage(wrapper);
                replySection.updateImageState(true);
            } catch (OutOfMemoryError e) {
                CrashLogger.logError("out of memory while image rendering");
            }

            // The base class is called inside the request-code check, so it sees only successful
            // gallery and camera results.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.first_mixed_btn:
            finish();
            break;
        case R.id.second_mixed_btn:
            toggleFilterPopup();
            break;
        // Each label works as a toggle. Example: from showType 2 with labels positive/negative,
        // tapping positive gives 1 and labels all/negative. Tapping negative then gives 0 and
        // labels positive/all, and tapping negative again returns to 2.
        case R.id.positive_text:
            toggleFilterPopup();
            // The label's current text decides the direction, so the labels and showType must
            // always change together.
            if (MainApp.getInstance().getResources().getString(R.string.popwin_positive).equals(positiveText.getText())) {
                getIntent().putExtra("showType", 1);
                showType = 1;
                positiveText.setText(MainApp.getInstance().getResources().getString(R.string.popwin_all_post));
                // If the negative filter was on, its label is reset, because only one filter is
                // active at a time.
                if (negativeText.getText().equals(MainApp.getInstance().getResources().getString(R.string.popwin_all_post))) {
                    negativeText.setText(MainApp.getInstance().getResources().getString(R.string.popwin_negative));
                }
                MobclickAgent.onEvent(this, "forumpost_fliter", "like");
            } else {
                getIntent().putExtra("showType", 2);
                showType = 2;
                positiveText.setText(MainApp.getInstance().getResources().getString(R.string.popwin_positive));
                MobclickAgent.onEvent(this, "forumpost_fliter", "all");
            }
            // The refresh comes after putExtra, so the new showType is already in the intent when
            // the layer reloads.
            detailLayer.refresh();
            break;
        case R.id.negative_text:
            toggleFilterPopup();
            if (MainApp.getInstance().getResources().getString(R.string.popwin_negative).equals(negativeText.getText())) {
                getIntent().putExtra("showType", 0);
                showType = 0;
                negativeText.setText(MainApp.getInstance().getResources().getString(R.string.popwin_all_post));
                if (positiveText.getText().equals(MainApp.getInstance().getResources().getString(R.string.popwin_all_post))) {
                    positiveText.setText(MainApp.getInstance().getResources().getString(R.string.popwin_positive));
                }
                MobclickAgent.onEvent(this, "forumpost_fliter", "unlike");
            } else {
                getIntent().putExtra("showType", 2);
                showType = 2;
                negativeText.setText(MainApp.getInstance().getResources().getString(R.string.popwin_negative));
                MobclickAgent.onEvent(this, "forumpost_fliter", "all");
            }
            detailLayer.refresh();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detailLayer = new BrowserLayer(this, "debate-detail");
        detailLayer.setIsRebuildUrlWhenRefresh(true);
        setupPage(
                getString(R.string.page_title_posterdetl),
                detailLayer,
                new int[] { R.drawable.go_back_icon, R.drawable.more_icon });

        Serializable extra = getIntent().getSerializableExtra("posterId");
        // Missing extras default to 0 for posterId and to the user's current game for gameId. When
        // present, they must be a Long and an Integer respectively.
        posterId = extra == null ? 0 : (Long) extra;

        posterTitle = getIntent().getStringExtra("posterTitle");

        int userGameId = MainApp.getInstance().getGameId();
        extra = getIntent().getSerializableExtra("posterGameId");
        gameId = extra == null ? userGameId : (Integer) extra;

        initSections(24, 16, 1,
                posterId, posterId, gameId);
        replySection = findPostReplySection();
        enableDebateMode();
        
        extra = getIntent().getSerializableExtra("posterType");
        posterType = extra == null ? 0 : (Integer) extra;

        filterButton = (MixedButton) findViewById(R.id.second_mixed_btn);
        LayoutInflater inflater = getLayoutInflater();
        popupView = inflater.inflate(R.layout.popup_view_debate, null, true);
        positiveText = (TextView) popupView.findViewById(R.id.positive_text);
        negativeText = (TextView) popupView.findViewById(R.id.negative_text);
        negativeText.setOnClickListener(DebatePage.this);
        positiveText.setOnClickListener(DebatePage.this);
        // The fourth argument makes the popup focusable, so it takes touch and key input while
        // shown.
        filterPopup = new PopupWindow(popupView,
                (int) getResources().getDimension(R.dimen.common_popup_width),
                LayoutParams.WRAP_CONTENT, true);
        // An empty background together with outside touch lets a tap outside the popup dismiss it.
        // On older Android releases, a popup without a background does not dismiss that way.
        filterPopup.setBackgroundDrawable(new BitmapDrawable());
        filterPopup.setOutsideTouchable(true);
        filterPopup.setAnimationStyle(R.style.PopupAnimationRight);

        // Needed so handleLocalBroadcast receives the repost edit-end action.
        registerLocalAction("local.REPOST_EDIT_END_ACTION");
    }

    @Override
    public void onDestroy() {
        // Dialogs and the filter popup are dismissed before super.onDestroy so their windows are
        // not leaked with the activity.
        if (tagImageDialog != null) {
            tagImageDialog.dismiss();
        }
        if (filterPopup != null) {
            filterPopup.dismiss();
        }

        if (replySection != null) {
            replySection.dismissPicPicker();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open picture panel and consumes the key; the default back handling
        // runs only when no panel is open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (replySection != null) {
                if (replySection.isPicPanelVisible()) {
                    replySection.togglePicPanel();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
