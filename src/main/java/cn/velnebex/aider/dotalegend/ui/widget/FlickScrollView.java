/*
 * A ScrollView that stretches its content when pulled down at the top and springs back on release.
 * While the scroll position is 0 and the finger moves down, the first child of the first child
 * gets a taller, damped layout height. When the gesture ends, a Scroller animates that height back
 * to the size cached on the first pull, and computeScroll applies each step. That child must use
 * LinearLayout.LayoutParams.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

public class FlickScrollView extends ScrollView {

    private final int scrollDuration = 400;//(ms)  滚动持续的时长
    private final float flickFactor = 1.8f;
    private Scroller scroller;
    private View contentView;
    private boolean flicking;
    private int lastTouchY;
    /**
     * 原来内容的高度
     */
    private int contentHeight;

    public FlickScrollView(Context context) {
        this(context, null);
    }

    public FlickScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);


        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroller = new Scroller(context, new DecelerateInterpolator());
    }

    @Override
    public void computeScroll() {
        // Active only during the spring-back; the scroller starts only after a pull has set
        // contentView, so contentView is non-null here. Each frame sets the height to the
        // scroller's current Y and requests another frame.
        if(scroller.computeScrollOffset()){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            params.height = scroller.getCurrY();
            contentView.setLayoutParams(params);
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Normal scrolling runs first, and returning true consumes every event.
        super.onTouchEvent(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                lastTouchY = (int) ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                int moveY = (int) ev.getY();
                //滑动距离
                int deltaY = moveY - lastTouchY;
                lastTouchY = moveY;

                if (getScrollY() == 0 && deltaY > 0) {
                    flicking = true;
                    if(contentView == null){
                        contentView = ((ViewGroup)getChildAt(0)).getChildAt(0);
                        //获取原来的高度
                        contentHeight = contentView.getHeight();
                    }
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();

                    // Damping grows with the stretch: with contentHeight 300 and height 300, an
                    // 18-pixel move adds 18 / 1.8 = 10; at 310 the divisor is 1.8 + 10/8 = 3.05,
                    // so the next 18 pixels add 5.
                    params.height = (int) (params.height + deltaY / (flickFactor + (params.height - contentHeight) / 8f));
                    contentView.setLayoutParams(params);

                }
                break;

            // Any action other than down or move ends the pull, including up, cancel and a second
            // pointer.
            default:
                if(flicking){
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
                    int currentHeight = params.height;

                    scroller.startScroll(0, currentHeight,0, contentHeight-currentHeight, scrollDuration);

                    invalidate();

                    flicking = false;
                }
                break;
        }


        return true;
    }
}
