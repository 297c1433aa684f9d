package cn.velnebex.aider.dotalegend.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.velnebex.aider.dotalegend.R;

/**
 * Full-screen dialog showing the given layout. Touching outside never dismisses it; back cancels
 * it only when cancelable is true.
 */
public class LayoutDialog extends Dialog {

    private int layoutRes;

    public LayoutDialog(Context context, int layoutId, boolean cancelable) {
        super(context, R.style.mine_dialog);
        layoutRes = layoutId;
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        // -1 is MATCH_PARENT; this runs after setContentView so the window fills the screen.
        getWindow().setLayout(-1, -1);
    }
}
