/*
 * Progress dialog with a message line. show records when the dialog appeared, and onKeyDown uses
 * that time so Back can hide the dialog only after a delay and a second press. The message can be
 * changed through setMessage once the dialog has been created.
 */
package cn.velnebex.aider.dotalegend.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.ui.widget.LayoutDialog;

public final class LoadingDialog extends LayoutDialog {
    private long lastBackTime;
    private String message;
    private TextView messageView;
    private long showTime;

    private boolean cancelOnBack = true;

    public LoadingDialog(Context context, boolean cancelable) {
        super(context, R.layout.dialog_loading, cancelable);
    }

    /**
     * The byte's value is ignored; this form passes false to LayoutDialog and uses canCancel to
     * decide whether Back may hide the dialog.
     */
    public LoadingDialog(Context context, boolean canCancel, byte marker) {
        super(context, R.layout.dialog_loading, false);
        this.cancelOnBack = canCancel;
    }

    /**
     * Needs onCreate to have run, since messageView is assigned there and is null before the first
     * show.
     */
    public void setMessage(int message) {
        messageView.setText(message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageView = (TextView) findViewById(R.id.progress_dialog_tv);
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
    }

    // Back cancels only after the dialog has been shown for 10 s, and needs a second press within 1.5 s.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long timeNow = System.currentTimeMillis();
        // Example: shown at 0 s, Back at 5 s does nothing; Back at 12 s shows the hint and records
        // the time; Back again at 13 s is within 1.5 s and hides. lastBackTime changes only when
        // all three conditions hold.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (timeNow - showTime >= 10 * 1000)
                && cancelOnBack) {
            if (timeNow - lastBackTime <= 1500) {
                hide();
            } else {
                Toast.makeText(getContext(), getContext().getText(R.string.state_press_once_to_cancel), Toast.LENGTH_SHORT).show();
            }
            lastBackTime = timeNow;
        }

        // The key is also passed to the default handling in every case.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        super.show();
        // Stored after super.show(), so the delay counts from when the dialog became visible.
        showTime = System.currentTimeMillis();
    }
}
