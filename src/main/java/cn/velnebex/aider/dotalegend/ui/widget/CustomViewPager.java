/*
 * Lets vertical drags pass to child views. Once the finger has moved more than 10 pixels
 * vertically from where it went down, the pager declines to intercept that move event; otherwise
 * the normal ViewPager logic decides.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自定义ViewPager，
 * 纵向滑动距离超过阈值时不拦截事件，
 * 交由其Child处理
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    private float lastTouchY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Uses raw screen coordinates and is set only on down, so the distance is measured
                // from where the touch started.
                lastTouchY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = Math.abs(ev.getRawY() - lastTouchY);
                if(deltaY > 10.f) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
