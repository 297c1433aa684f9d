/*
 * Shows the refresh hint, arrow, progress bar and time line inside one inflated container whose
 * layout height XListView sets and reads. setState switches between the arrow and the progress bar
 * and picks the hint text, animating the arrow only when moving between normal and ready.
 */
package cn.velnebex.aider.dotalegend.ui.morelist;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.R;

/**
 * The pull-to-refresh header of XListView. Its height is the pulled distance; the content keeps
 * its own height and sits at the bottom, so it is revealed from below.
 */
public class XListViewHeader extends LinearLayout {
    /**
     * Package-private states, set only by XListView.
     */
    static final int STATE_NORMAL = 0;
    static final int STATE_READY = 1;
    static final int STATE_REFRESHING = 2;

    private final LinearLayout container;
    private final View content;
    private final ImageView arrowImage;
    private final ProgressBar progressBar;
    private final TextView hintText;
    private final TextView timeText;
    private final Animation rotateUp;
    private final Animation rotateDown;
    /**
     * setState compares against this, so a first call with STATE_NORMAL changes nothing.
     */
    private int state = STATE_NORMAL;

    public XListViewHeader(Context context) {
        super(context);
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        // The container starts closed at height 0; the height in its LayoutParams is the one value
        // setVisibleHeight and getVisibleHeight write and read.
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        setGravity(Gravity.BOTTOM);
        content = container.findViewById(R.id.xlistview_header_content);
        arrowImage = (ImageView) container.findViewById(R.id.xlistview_header_arrow);
        progressBar = (ProgressBar) container.findViewById(R.id.xlistview_header_progressbar);
        hintText = (TextView) container.findViewById(R.id.xlistview_header_hint_textview);
        timeText = (TextView) container.findViewById(R.id.previous_update_time_text);

        // Turns about the arrow's centre by 180 degrees in 180 ms; fillAfter keeps the final
        // angle, so a ready arrow stays turned.
        rotateUp = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUp.setDuration(180);
        rotateUp.setFillAfter(true);
        // Starts from -180, the angle rotateUp leaves, so turning back is continuous.
        rotateDown = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDown.setDuration(180);
        rotateDown.setFillAfter(true);
    }

    void setState(int newState) {
        // Ignoring the same state matters because updateHeaderHeight sets the state on every move;
        // otherwise the arrow animation would restart on each one.
        if (newState == state) {
            return;
        }
        if (newState == STATE_REFRESHING) {
            // Clearing drops any kept rotation, so the arrow is upright when it is shown again.
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            hintText.setText(R.string.xlistview_header_hint_loading);
        } else {
            arrowImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            if (newState == STATE_READY) {
                arrowImage.startAnimation(rotateUp);
                hintText.setText(R.string.xlistview_header_hint_ready);
            } else {
                // Back from ready the arrow turns down again; back from refreshing it is already down.
                if (state == STATE_READY) {
                    arrowImage.startAnimation(rotateDown);
                } else {
                    arrowImage.clearAnimation();
                }
                hintText.setText(R.string.xlistview_header_hint_normal);
            }
        }
        state = newState;
    }

    void setVisibleHeight(int height) {
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        // The clamp also keeps the height from becoming MATCH_PARENT or WRAP_CONTENT, which are
        // negative, so getVisibleHeight always returns a pixel count.
        lp.height = Math.max(0, height);
        container.setLayoutParams(lp);
    }

    int getVisibleHeight() {
        // Reads the LayoutParams rather than the measured height, so it reflects the latest set
        // value before any layout pass.
        return container.getLayoutParams().height;
    }

    void setContentVisible(boolean contentVisible, boolean timeVisible) {
        // Hidden content keeps its layout space, while a hidden time line is GONE and takes no
        // space.
        content.setVisibility(contentVisible ? View.VISIBLE : View.INVISIBLE);
        timeText.setVisibility(timeVisible ? View.VISIBLE : View.GONE);
    }

    public void setRefreshTime(String time) {
        timeText.setText(time);
    }
}
