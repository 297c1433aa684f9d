/*
 * Offers two choices, reply and origin, and reports the pick through ResultCallback objects
 * supplied at show time. Clicking either option hides the dialog and sends an empty result to the
 * matching callback, then clears that callback.
 */
package cn.velnebex.aider.dotalegend.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.ui.widget.LayoutDialog;
import cn.velnebex.aider.dotalegend.webview.callback.ResultCallback;

public final class HubSelectDialog extends LayoutDialog implements View.OnClickListener {
    private ResultCallback originCallback;
    private ResultCallback replyCallback;

    public HubSelectDialog(Context ctx) {
        super(ctx, R.layout.dialog_hubselect, true);
    }

    /**
     * Callbacks must be passed on each show because each is cleared once used; a null callback
     * makes its option only hide the dialog.
     */
    public void showWithCallbacks(ResultCallback replyCallback, ResultCallback originCallback) {
        this.replyCallback = replyCallback;
        this.originCallback = originCallback;
        super.show();
    }

    // Each callback is invoked at most once.
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The dialog hides on every click, even when the matching callback is missing. Two clicks
        // across two shows with no new callbacks send a result only once.
        hide();
        switch (id) {
            case R.id.origin_text:
                if (originCallback != null) {
                    // The result array is empty: only the fact of the choice is reported.
                    originCallback.sendResult(new Object[0]);
                    originCallback = null;
                }
                break;
            case R.id.reply_text:
                if (replyCallback != null) {
                    replyCallback.sendResult(new Object[0]);
                    replyCallback = null;
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.reply_text).setOnClickListener(this);
        findViewById(R.id.origin_text).setOnClickListener(this);
    }
}
