/*
 * Two-button confirm dialog. Chained setters store the title, content, button texts, listeners and
 * content alignment, and onCreate applies them when the dialog is created. A click on either
 * button calls that button's listener if it is set and then dismisses, unless the byte constructor
 * chose to keep the dialog open. An empty title or button text leaves the layout's own text in
 * place.
 */
package cn.velnebex.aider.dotalegend.page.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.ui.widget.LayoutDialog;

public final class ConfirmDialog extends LayoutDialog implements View.OnClickListener {
    private Button cancelButton;
    private CharSequence cancelText;

    private Button confirmButton;
    private String confirmText;

    private int gravity;

    /**
     * Set only by the byte constructor; onClick skips dismissal while it is true.
     */
    private boolean keepOpen;

    public ConfirmDialog(Context context) {
        super(context, R.layout.dialog_confirm, false);
        this.gravity = Gravity.CENTER;
        keepOpen = false;
    }

    /**
     * Creates a dialog that stays open after a button is clicked.
     */
    public ConfirmDialog(Context context, byte keepOpen) {
        // The byte's value is ignored; because the dialog stays open, a listener has to dismiss it
        // itself.
        super(context, R.layout.dialog_confirm, false);
        this.gravity = Gravity.CENTER;
        this.keepOpen = true;
    }


    /**
     * Affects only the content text, and only when called before onCreate runs.
     */
    public ConfirmDialog setLeftAligned() {
        this.gravity = Gravity.LEFT;
        return this;
    }

    public ConfirmDialog setConfirmListener(DialogInterface.OnClickListener listener) {
        this.confirmListener = listener;
        return this;
    }

    public ConfirmDialog setTitleText(String text) {
        this.title = text;
        return this;
    }

    public ConfirmDialog setCancelListener(DialogInterface.OnClickListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public ConfirmDialog setContent(String text) {
        this.content = text;
        return this;
    }

    private String content;
    private String title;

    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                if (cancelListener != null) {
                    // Listeners receive the button's view id, R.id.cancel_btn or R.id.confirm_btn,
                    // as their which argument.
                    cancelListener.onClick(this, R.id.cancel_btn);
                }
                break;
            case R.id.confirm_btn:
                if (confirmListener != null) {
                    confirmListener.onClick(this, R.id.confirm_btn);
                }
                break;
            default:
                break;
        }
        // Dismissal comes after the listener, so the listener still sees the dialog showing.
        if (!keepOpen) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView contentView = (TextView) findViewById(R.id.content_text);
        contentView.setGravity(this.gravity);
        contentView.setText(content);
        // After it is applied, the stored gravity goes back to centre, so setLeftAligned affects
        // only this creation.
        this.gravity = Gravity.CENTER;

        // A null or empty title leaves the title defined by the layout.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.title_text)).setText(title);
        }
        cancelButton = (Button) findViewById(R.id.cancel_btn);
        confirmButton = (Button) findViewById(R.id.confirm_btn);

        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }

        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }
}
