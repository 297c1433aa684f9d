/*
 * Draws page dots for an attached ViewFlow, which calls setViewFlow and then onScrolled and
 * onSwitched as it moves; these update currentScroll and currentPosition and redraw. onMeasure
 * sizes the view for the dot count and onDraw places the dots left to right, centred if requested.
 * The count is read from the adapter on every measure and draw.
 */
package cn.velnebex.aider.dotalegend.ui.viewflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.velnebex.aider.dotalegend.R;

/**
 * One dot per page of a ViewFlow, with the current page's dot drawn over it in the active colour.
 * Without snap the active dot slides along with the scrolling; with fadeOut (ms) the dots fade
 * away that long after the last scroll.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {
    /**
     * Values of the activeType and inactiveType attributes; initPaint strokes only on 0 and fills
     * for any other value.
     */
    private static final int STYLE_STROKE = 0;
    private static final int STYLE_FILL = 1;

    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float spacing;
    private boolean centered;
    private boolean snap;
    private int fadeOut;
    private ViewFlow viewFlow;
    private int currentScroll;
    private int currentPosition;

    /**
     * Fades the dots to transparent over 300 ms; showAndFade cancels this and restores full
     * opacity.
     */
    private final Runnable fader = new Runnable() {
        @Override
        public void run() {
            animate().alpha(0f).setDuration(300);
        }
    };

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
        // By default the active dot is filled and the inactive dots are outlined.
        initPaint(activePaint, a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF),
                a.getInt(R.styleable.CircleFlowIndicator_activeType, STYLE_FILL));
        initPaint(inactivePaint, a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x44FFFFFF),
                a.getInt(R.styleable.CircleFlowIndicator_inactiveType, STYLE_STROKE));
        // The 4 dp default is 8 px at density 2; spacing then also defaults to 8 px, giving one
        // dot every 24 px.
        radius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * density);
        // The gap between two dots' edges.
        spacing = a.getDimension(R.styleable.CircleFlowIndicator_spacing, radius);
        centered = a.getBoolean(R.styleable.CircleFlowIndicator_centered, false);
        snap = a.getBoolean(R.styleable.CircleFlowIndicator_snap, false);
        fadeOut = a.getInt(R.styleable.CircleFlowIndicator_fadeOut, 0);
        a.recycle();
    }

    private static void initPaint(Paint paint, int color, int type) {
        paint.setColor(color);
        paint.setStyle(type == STYLE_STROKE ? Paint.Style.STROKE : Paint.Style.FILL);
    }

    private int getCount() {
        // 0 with no flow or no adapter, which makes onDraw draw nothing.
        return viewFlow == null || viewFlow.getAdapter() == null ? 0 : viewFlow.getAdapter().getCount();
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        viewFlow = view;
        showAndFade();
        requestLayout();
        invalidate();
    }

    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        // Only the horizontal offset is used.
        currentScroll = h;
        showAndFade();
        invalidate();
    }

    @Override
    public void onSwitched(View view, int position) {
        currentPosition = position;
        // The resting offset of that page, until the flow scrolls again.
        currentScroll = position * viewFlow.getWidth();
        invalidate();
    }

    private void showAndFade() {
        // A fadeOut of 0 turns fading off and the dots stay fully visible.
        if (fadeOut > 0) {
            removeCallbacks(fader);
            // Cancels a running fade and shows the dots fully; every scroll pushes the fade
            // fadeOut ms further away.
            animate().cancel();
            setAlpha(1f);
            postDelayed(fader, fadeOut);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Distance between the centres of neighbouring dots.
        float step = 2 * radius + spacing;
        float left = getPaddingLeft();
        if (centered) {
            // count * step - spacing is the dots' total width: 3 dots of radius 8 with spacing 8
            // give step 24 and width 64, so in a 200 px view without padding left moves by (200 -
            // 64) / 2 = 68.
            left += (getWidth() - getPaddingLeft() - getPaddingRight() - (count * step - spacing)) / 2;
        }
        float y = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + radius + i * step, y, radius, inactivePaint);
        }
        // With snap the active dot jumps to currentPosition; without it, scroll over width gives a
        // fractional index, e.g. 720 / 480 = 1.5 puts it halfway between dots 1 and 2.
        float active = currentPosition;
        int flowWidth = viewFlow.getWidth();
        // Before the flow is laid out its width is 0, and the page position is used instead of
        // dividing by it.
        if (!snap && flowWidth > 0) {
            active = (float) currentScroll / flowWidth;
        }
        canvas.drawCircle(left + radius + active * step, y, radius, activePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // The +1 makes up for the int cast dropping the fraction of the float size; 3 dots of
        // radius 8 with spacing 8 and no padding give 3 * 24 - 8 + 1 = 65.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * (2 * radius + spacing) - spacing + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        // resolveSize respects an exact or at-most size from the parent; Math.max keeps the width
        // from going negative when there are no dots and spacing exceeds the padding.
        setMeasuredDimension(resolveSize(Math.max(width, 0), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
