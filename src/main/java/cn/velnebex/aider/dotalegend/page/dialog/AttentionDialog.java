/*
 * Shows a one-button notice. The chained setters store the title, content and cancel text, which
 * onCreate copies into the views, so they must be set before the dialog is first shown. A click on
 * the button calls the cancel listener if one was given and otherwise dismisses. With the byte
 * constructor, a touch released outside the dialog's layout also dismisses it.
 */
package cn.velnebex.aider.dotalegend.page.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.ui.widget.LayoutDialog;

/**
 * Dialog with a title, a content text and a single cancel button.
 */
public final class AttentionDialog extends LayoutDialog implements View.OnClickListener {
    private Button cancelButton;
    private String cancelText;

    private TextView contentView;
    private String content;

    private TextView titleView;
    private String title;


    private LinearLayout dialogLayout;

    /**
     * True only when the byte constructor is used, and it is read only by onTouchEvent.
     */
    private boolean cancelable;

    public AttentionDialog(Context context) {
        super(context, R.layout.dialog_attention, false);
    }

    /**
     * Creates a dialog that is dismissed when touched outside its content.
     */
    public AttentionDialog(Context context, byte cancelable) {
        // The byte's value is ignored; using this constructor is what turns on dismissal by
        // outside touch.
        super(context, R.layout.dialog_attention, true);
        this.cancelable = true;
    }

    public AttentionDialog setTitleText(String text) {
        this.title = text;
        return this;
    }

    /**
     * A given listener replaces the default dismiss, so it must close the dialog itself if it
     * should close.
     */
    public AttentionDialog setCancel(String text, DialogInterface.OnClickListener listener) {
        this.cancelText = text;
        this.cancelListener = listener;
        return this;
    }

    public AttentionDialog setContent(String text) {
        this.content = text;
        return this;
    }

    private DialogInterface.OnClickListener cancelListener;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                if (cancelListener != null) {
                    // The listener receives the button's view id as its which argument, not a
                    // DialogInterface button constant, so it must compare against R.id.cancel_btn.
                    cancelListener.onClick(this, R.id.cancel_btn);
                } else {
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cancelButton = (Button) findViewById(R.id.cancel_btn);
        contentView = (TextView) findViewById(R.id.content_text);
        titleView = (TextView) findViewById(R.id.title_text);
        dialogLayout = (LinearLayout) findViewById(R.id.dialog);

        contentView.setText(content);
        titleView.setText(title);
        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(this);
    }

    public interface Callback {
        void onPrimary();

        void onSecondary();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-up is checked, so a touch gesture acts once, at its end; the layout's hit
        // rectangle in its parent's coordinates is tested against the touch point.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect frame = new Rect(0, 0, 0, 0);
            dialogLayout.getHitRect(frame);
            if (!frame.contains((int) event.getX(), (int) event.getY())) {
                if (cancelable) {
                    dismiss();
                    return true;
                }
            }
        }
        // Touches inside the layout, and outside touches when not cancelable, go to the default
        // Dialog handling.
        return super.onTouchEvent(event);
    }
}
