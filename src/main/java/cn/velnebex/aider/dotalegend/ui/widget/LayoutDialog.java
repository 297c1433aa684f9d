/*
 * Dialog in the app's dialog style that shows one layout resource full screen; the constructor
 * flag controls cancelling with the back key, while touches outside never dismiss it.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import cn.velnebex.aider.dotalegend.R;

public class LayoutDialog extends Dialog {

    private int layoutRes;

    /**
     * layoutId is only stored here and is inflated in onCreate.
     */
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
        // This runs after setContentView so the window fills the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
