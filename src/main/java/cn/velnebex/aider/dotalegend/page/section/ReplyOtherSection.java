/*
 * Lets the user answer an existing comment: startReply stores the target ids and fills the input
 * with a formatted reply prefix, and the send listener posts the typed text as a comment request.
 * Results go to messageHandler as typeSuccess with the returned comment or typeError with the
 * exception, and analytics record the host page. Emptying the input calls
 * commitListener.onTextCleared.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.CommentPojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.CommentIssueRequest;
import cn.velnebex.aider.dotalegend.page.GuideDetailPage;
import cn.velnebex.aider.dotalegend.page.ReplyCommentPage;
import cn.velnebex.aider.dotalegend.page.VideoDetailPage;
import cn.velnebex.aider.dotalegend.webview.bridge.JsCallback;

import com.umeng.analytics.MobclickAgent;

public class ReplyOtherSection extends InputSection {

    private long questionId;
    private long issueId;
    private int issueType;
    private long parentCommentId;
    private int parentUserId;
    private String replyPrefix;

    public ReplyOtherSection(Context context) {
        super(context);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on any change that leaves the text empty, including deleting the prefix by
                // hand.
                if (s.length() == 0 && commitListener != null) {
                    commitListener.onTextCleared();
                }
            }
        });

        sendClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = editText.getText().toString();
                // The prefix is stripped only while the text still starts with it; if the user
                // edited it, the whole text is checked and sent. Example: with prefix P, the text
                // P followed by "nice" sends "nice".
                if (!TextUtils.isEmpty(comment) && comment.startsWith(replyPrefix)) {
                    comment = comment.substring(replyPrefix.length());
                }
                if (!isCommentValid(comment)) {
                    return;
                }
                CommentIssueRequest request = new CommentIssueRequest();
                request.getRequestParam()
                        .setIssueType(issueType)
                        .setIssueId(issueId)
                        .setGameId(MainApp.getInstance().getGameId())
                        .setQuestionId(questionId)
                        .setParentUserId(parentUserId)
                        .setParentCommentId(parentCommentId)
                        .setComment(comment);
                // The sent text is copied into the returned comment's content, so the success
                // handler gets what was posted.
                final String commentText = comment;
                request.send(new Callback<CommentPojo>() {
                    @Override
                    public void onSuccess(BasePojo o) {
                        CommentPojo comment = (CommentPojo) o;
                        comment.content = commentText;
                        Message message = new Message();
                        message.what = typeSuccess;
                        message.obj = comment;
                        messageHandler.sendMessage(message);
                        // The event name follows the host page's class; any other host logs
                        // "unknown".
                        String eventName = "unknown";
                        if (hostContext instanceof GuideDetailPage) {
                            eventName = "newsdetail_replycomment";
                        } else if (hostContext instanceof VideoDetailPage) {
                            eventName = "videosdetail_replycomment";
                        } else if (hostContext instanceof ReplyCommentPage) {
                            eventName = "forumcomment_replycomment";
                        }
                        MobclickAgent.onEvent(hostContext, eventName, "send");
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Message broadMsg = new Message();
                        broadMsg.what = typeError;
                        broadMsg.obj = e;
                        messageHandler.sendMessage(broadMsg);
                    }
                });
            }
        };
    }

    @Override
    protected final void onFocused() {

    }

    /**
     * The send listener reads the ids and prefix stored here. Focus comes first, then the prefix
     * is set as the text, the keyboard is shown, and the cursor is placed after the prefix so
     * typing continues it.
     */
    public final void startReply(int issueType, long issueId, long questionId, long commentId, int userId, String parentName, JsCallback callback) {
        this.issueType = issueType;
        this.questionId = questionId;
        this.issueId = issueId;
        this.parentCommentId = commentId;
        this.parentUserId = userId;
        replyPrefix = String.format(getContext().getResources().getString(R.string.game_reply_sb), parentName);
        editText.requestFocus();
        editText.setText(replyPrefix);
        jsCallback = callback;
        inputMethodManager.showSoftInput(editText, 0);
        editText.setSelection(replyPrefix.length());
    }
}
