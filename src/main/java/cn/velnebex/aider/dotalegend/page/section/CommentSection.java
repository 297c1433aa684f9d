/*
 * A comment bar that posts the typed text as a comment on the section's own item, or, after
 * startReply, as a reply to one comment. The send listener built in the constructor checks the
 * text and fills a CommentIssueRequest from the current issueType, issueId and questionId. It then
 * turns the async result into a Message for InputSection's handler, which clears the input.
 * clearInput then puts the reply fields back to their base values, so a reply target lasts for one
 * successful send only.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.content.Context;
import android.os.Message;
import android.view.View;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.CommentPojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.CommentIssueRequest;
import cn.velnebex.aider.dotalegend.page.GuideDetailPage;
import cn.velnebex.aider.dotalegend.page.ReplyCommentPage;
import cn.velnebex.aider.dotalegend.page.VideoDetailPage;
import cn.velnebex.aider.dotalegend.webview.bridge.JsCallback;

import com.umeng.analytics.MobclickAgent;

/**
 * 评论栏
 */
public class CommentSection extends InputSection {
    /**
     * The target sent with each request. These three fields change for a reply and fall back to
     * the base fields afterwards.
     */
    private int issueType;
    private long issueId;
    private long questionId;
    /**
     * True from startReply until the next clearInput. clearInput restores the base target only
     * while this is set.
     */
    private boolean replying;
    /**
     * The constructor's arguments, kept so that clearInput can undo what startReply changed.
     */
    private final int baseIssueType;
    private final long baseIssueId;
    private final long baseQuestionId;

    /**
     * type, id and questionId are sent with every comment. startReply overwrites them for one
     * reply, and clearInput restores them once the reply is sent.
     */
    public CommentSection(Context context, int type, long id, long questionId) {
        super(context);
        this.issueType = this.baseIssueType = type;
        this.issueId = this.baseIssueId = id;
        this.questionId = this.baseQuestionId = questionId;

        sendClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is sent exactly as typed. isCommentValid trims it only to check the
                // length, so fewer than five non-blank characters shows a message and sends
                // nothing.
                final String comment = editText.getText().toString();
                if (!isCommentValid(comment)) return;

                // The target fields are read at click time, so a reply started before the click
                // goes to the reply target.
                CommentIssueRequest request = new CommentIssueRequest();
                request.getRequestParam()
                        .setIssueType(issueType)
                        .setIssueId(issueId)
                        .setGameId(MainApp.getInstance().getGameId())
                        .setQuestionId(questionId)
                        .setComment(comment);
                request.send(new Callback<CommentPojo>() {
                            @Override
                            public void onSuccess(BasePojo basePojo) {
                                final CommentPojo commentPojo = (CommentPojo) basePojo;
                                // The typed text is copied onto the result because handleMessage
                                // passes comment.content on to jsCallback.
                                commentPojo.content = comment;
                                Message msg = new Message();
                                // typeWarning is handled in InputSection the same as
                                // typeSuccess: callback, clear input, commit listener, success
                                // message.
                                msg.what = typeWarning;
                                msg.obj = commentPojo;
                                // The handler, not this callback, does the UI work: it runs the
                                // callback, clears the input and shows the message.
                                messageHandler.sendMessage(msg);
                                // The analytics event name depends on which page hosts the bar;
                                // any other host records "unknown".
                                String eventName = "unknown";
                                if (hostContext instanceof GuideDetailPage) {
                                    eventName = "newsdetail_commentsend";
                                } else if (hostContext instanceof VideoDetailPage) {
                                    eventName = "videosdetail_commentsend";
                                } else if (hostContext instanceof ReplyCommentPage) {
                                    eventName = "forumcomment_commentsend";
                                }
                                MobclickAgent.onEvent(hostContext, eventName, "send");
                            }

                            @Override
                            public void onFailure(Exception e) {
                                Message msg = new Message();
                                // For typeError, handleMessage shows the exception's message for
                                // ApiStatusException and a generic failure text otherwise.
                                msg.what = typeError;
                                // The exception itself is the payload, so handleMessage can check
                                // its type.
                                msg.obj = e;
                                messageHandler.sendMessage(msg);
                            }
                        });
            }
        };
    }

    /**
     * start reply comment
     **/
    public final void startReply(long commentId, long topicId, JsCallback jsCallback) {
        // Reply mode uses issueType 1, the topic id as questionId and the comment id as issueId.
        // clearInput restores the section's own target after the reply is sent.
        this.issueType = 1;
        this.questionId = topicId;
        this.issueId = commentId;
        this.jsCallback = jsCallback;
        // Focus and the soft keyboard are raised so the reply can be typed at once.
        editText.requestFocus();
        inputMethodManager.showSoftInput(editText, 0);
        replying = true;
    }

    /**
     * Nothing extra is needed when the field gains focus; the hook only exists because
     * InputSection declares it abstract.
     */
    @Override
    protected final void onFocused() {
    }

    /**
     * Replaces the base clearInput rather than calling it. Outside reply mode jsCallback is kept,
     * so a callback set through setJsCallBack survives each send. In reply mode the callback is
     * dropped together with the reply target.
     */
    @Override
    protected final void clearInput() {
        editText.setText("");
        editText.clearFocus();
        if (replying) {
            jsCallback = null;
            replying = false;
            issueType = baseIssueType;
            issueId = baseIssueId;
            questionId = baseQuestionId;
        }
    }

    /**
     * Outside reply mode, this callback receives every successful comment, because clearInput
     * drops it only after a reply.
     */
    public void setJsCallBack(JsCallback jsCallBack) {
        this.jsCallback = jsCallBack;
    }
}
