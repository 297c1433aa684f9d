/*
 * A base bottom input bar with an edit field, a send button and a close image; subclasses do the
 * actual sending. A tap on send must first pass a login check, then goes to the sendClickListener
 * that the subclass sets. Results come back as Messages to handleMessage, which on success reports
 * to jsCallback, calls clearInput and notifies the CommitListener. Losing focus hides the
 * keyboard, and gaining focus calls the onFocused hook.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.CommentPojo;
import cn.velnebex.aider.dotalegend.page.NewsCommentPage;
import cn.velnebex.aider.dotalegend.page.ReplyCommentPage;
import cn.velnebex.aider.dotalegend.page.base.BaseView;
import cn.velnebex.aider.dotalegend.util.XmlUtils;
import cn.velnebex.aider.dotalegend.webview.bridge.JsCallback;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 底部评论栏
 */
public abstract class InputSection extends BaseView {
    /**
     * Message codes shared with subclasses. handleMessage acts on 2, 3 and 4 and ignores 5 and any
     * other value.
     */
    protected final int typeError = 2;
    protected final int typeSuccess = 3;
    protected final int typeWarning = 4;
    protected final int typeInfo = 5;

    protected InputMethodManager inputMethodManager;
    protected EditText editText;
    protected ImageView sendButton;

    private ImageView closeImage;
    protected JsCallback jsCallback;
    protected OnClickListener sendClickListener;
    private OnClickListener closeClickListener;
    /**
     * The context given at construction. It is used to pick analytics event names by page type.
     */
    protected final Context hostContext;
    protected CommitListener commitListener;

    public InputSection(Context context) {
        super(context, R.layout.item_bottom_comment);
        this.hostContext = context;
        inputMethodManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText = (EditText) findViewById(R.id.comment_edit);
        sendButton = (ImageView) findViewById(R.id.send_btn);
        closeImage = (ImageView) findViewById(R.id.close_image);

        // Send and close both route to this class's onClick, which dispatches by view id.
        sendButton.setOnClickListener(this);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                } else {
                    onFocused();
                }
            }
        });
        closeImage.setOnClickListener(this);
    }

    protected final boolean isCommentValid(String comment) {
        // Text that is empty, or shorter than five characters after trimming, is refused with a
        // message. For example, "  hi  " trims to 2 characters and fails.
        if (TextUtils.isEmpty(comment) || comment.trim().length() < 5) {
            showMessageById(1, R.string.comment_not_enough);
            return false;
        }
        return true;
    }

    protected abstract void onFocused();

    /**
     * Resets the field and drops jsCallback, so a callback serves one successful send. Subclasses
     * may override this with their own reset rules.
     */
    protected void clearInput() {
        editText.setText("");
        editText.clearFocus();

        if (jsCallback != null) {
            jsCallback = null;
        }
    }

    /**
     * 聚焦输入框
     */
    public final void focusInput() {
        editText.requestFocus();
        inputMethodManager.showSoftInput(editText, 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The account is read before the switch. When a JS callback is set, the success path uses
        // its uid, nick name and head icon.
        AccountInfo user = MainApp.getInstance().getAccount();
        HashMap<String, String> map = new HashMap<String, String>();
        // The event name depends on the host page; other hosts record "unknown".
        String eventName = "unknown";
        if (hostContext instanceof NewsCommentPage) {
            eventName = "newsdetail_comment";
        } else if (hostContext instanceof ReplyCommentPage) {
            eventName = "posts_comment";
        }
        switch (msg.what) {
            case typeError:
                // Server status errors show their own message; any other failure shows the generic
                // failure text.
                if (msg.obj instanceof ApiStatusException) {
                    showMessage(1, ((ApiStatusException) msg.obj).getMessage());
                } else {
                    showMessageById(1, R.string.game_comissue_fail);
                }
                break;
            case typeSuccess:
            case typeWarning:
                map.put("type", "ok");
                MobclickAgent.onEvent(hostContext, eventName, map);
                if (jsCallback != null) {
                    // The payload must be a CommentPojo here. The text and nick name are
                    // XML-escaped before going to the page, and the comment id is sent as a
                    // string.
                    CommentPojo comment = (CommentPojo) msg.obj;
                    jsCallback.sendResult(XmlUtils.escapeXml(comment.content),
                            user.uid,
                            XmlUtils.escapeXml(user.nickName),
                            user.headIcon,
                            String.valueOf(comment.commentId));
                }
                // This comes after the callback because clearInput may null jsCallback. The commit
                // listener and the success message follow the reset.
                clearInput();
                if (commitListener != null) {
                    commitListener.onCommitSuccess();
                }
                showMessageById(0, R.string.game_comissue_success);
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        HashMap<String, String> map = new HashMap<String, String>();
        String eventName = "unknown";
        if (hostContext instanceof NewsCommentPage) {
            eventName = "newsdetail_comment";
        } else if (hostContext instanceof ReplyCommentPage) {
            eventName = "posts_comment";
        }
        // A true result from checkLogin is recorded as "unlogin" and stops the send, which
        // also skips super.onClick.
        if (v.getId() == R.id.send_btn) {
            if (checkLogin()) {
                map.put("type", "unlogin");
                MobclickAgent.onEvent(hostContext, eventName, map);
                return;
            }
            if (sendClickListener != null) {
                sendClickListener.onClick(v);
            }
        }
        // The close image only reaches closeClickListener. Both ids then continue to
        // BaseView.onClick, except for a send stopped by the login check.
        if (v.getId() == R.id.close_image) {
            if (closeClickListener != null) {
                closeClickListener.onClick(v);
            }
        }
        super.onClick(v);
    }

    public void setOnCloseImageClickListener(OnClickListener clickListener) {
        this.closeClickListener = clickListener;
    }

    /**
     * onCommitSuccess runs after each successful send, after the input has been cleared.
     */
    public interface CommitListener {
        public void onCommitSuccess();

        public void onTextCleared();
    }

    public void setOnCommitSuccessListener(CommitListener listener) {
        this.commitListener = listener;
    }
}
