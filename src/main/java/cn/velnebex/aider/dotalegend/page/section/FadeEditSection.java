/*
 * A tap-only comment bar: a tap on the edit field either sends a logged-out user to the login page
 * or passes the tap on to a listener set by the host.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.content.Context;
import android.view.View;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.PosterDetailPage;
import cn.velnebex.aider.dotalegend.page.ReplyCommentPage;
import cn.velnebex.aider.dotalegend.page.base.BaseView;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;

public class FadeEditSection extends BaseView {
    private OnClickListener editClickListener;

    public FadeEditSection(Context context) {
        super(context, R.layout.fade_edit_section);

        findViewById(R.id.comment_edit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-out users never reach editClickListener. The login page gets an event
                // name chosen by the host page type, and any other host sends "unknown".
                if (!MainApp.getInstance().isLoggedIn()) {
                    String eventName ="unknown";
                    if (getContext() instanceof PosterDetailPage) {
                        eventName = "forumpost_postsend";
                    } else if (getContext() instanceof ReplyCommentPage) {
                        eventName = "forumcomment_commentsend";
                    }
                    PageLauncher.openLoginPlaza(getContext(), eventName, false);
                } else {
                    // With no listener set, a tap by a logged-in user does nothing.
                    if (editClickListener != null) {
                        editClickListener.onClick(view);
                    }
                }
            }
        });
    }

    public void setOnEditTextClickListener(OnClickListener clickListener) {
        this.editClickListener = clickListener;
    }

}
