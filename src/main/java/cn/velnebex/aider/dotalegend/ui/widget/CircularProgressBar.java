/*
 * Draws a progress ring: a full circle in the background color, an arc running clockwise from the
 * top over the progress share, and the value as centered percentage text. Both constructors pass
 * through configure, which sets up the three paints. onDraw reads those paints together with
 * progress, and setProgress changes progress and then invalidates. Sizes that are not given
 * default to an 8 dp stroke, 14 dp text, and 60 dp for wrap_content.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import cn.velnebex.aider.dotalegend.R;

public class CircularProgressBar extends View {

    /**
     * Percentage shown; setProgress caps it at 100 and stores lower values as given.
     */
    private int progress;

    private int strokeWidth;
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularProgressBar(Context context) {
        super(context);
        // Converts dp to pixels, rounding to the nearest: 8 dp at density 1.33 gives 10.64 + 0.5,
        // which truncates to 11.
        configure((int) (8.0f * getContext().getResources().getDisplayMetrics().density + 0.5f),
                Color.GRAY,
                Color.BLACK,
                Color.BLACK,
                (int) (14.0f * getContext().getResources().getDisplayMetrics().density + 0.5f),
                Typeface.NORMAL);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar);
        int strokeWidth = a.getDimensionPixelSize(R.styleable.CircularProgressBar_circleStrokeWidth,
                (int) (8.0f * getContext().getResources().getDisplayMetrics().density + 0.5f));
        int backgroundColor = a.getColor(R.styleable.CircularProgressBar_circleBgColor, Color.GRAY);
        int progressColor = a.getColor(R.styleable.CircularProgressBar_circleProgressColor, Color.BLACK);
        int textColor = a.getColor(R.styleable.CircularProgressBar_text_color, Color.BLACK);
        int textSize = a.getDimensionPixelSize(R.styleable.CircularProgressBar_text_size,
                (int)(14.0f * getContext().getResources().getDisplayMetrics().density + 0.5f));
        int typefaceStyle = a.getInt(R.styleable.CircularProgressBar_textStyle, Typeface.NORMAL);
        a.recycle();
        configure(strokeWidth, backgroundColor,progressColor, textColor, textSize, typefaceStyle);
    }

    private void configure(int strokeWidth,
                           int backgroundColor, int progressColor,
                           int textColor, int textSize, int typefaceStyle) {
        setBackgroundColor(Color.TRANSPARENT);
        this.strokeWidth = strokeWidth;

        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(backgroundColor);


        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(progressColor);


        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Any style other than BOLD keeps the paint's default typeface.
        if(typefaceStyle == Typeface.BOLD) {
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }

    }
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int width = getWidth();

        int halfStrokeWidth = strokeWidth/2;
        // The radius comes from the width alone and is pulled in by half the stroke, so the ring
        // stays inside the padding: width 100, no padding and stroke 8 give radius 46 and center
        // 50.
        float circleRadius = (width-getPaddingLeft()-getPaddingRight()) / 2 - halfStrokeWidth;

        float centerX = getPaddingLeft() + circleRadius + halfStrokeWidth;
        float centerY = getPaddingTop() + circleRadius + halfStrokeWidth;

        canvas.drawCircle(centerX, centerY, circleRadius, backgroundPaint);
        // The arc bounds are the circle's square, running from padding plus half the stroke to the
        // center plus the radius on each axis.
        RectF bounds = new RectF(getPaddingLeft() + halfStrokeWidth,
                getPaddingTop() + halfStrokeWidth,
                centerX + circleRadius,
                centerY + circleRadius);
        // Starts at 270 degrees, the top, and sweeps clockwise; integer math turns 25 into 90
        // degrees and 33 into 118.
        canvas.drawArc(bounds, 270, (progress*360)/100, false, progressPaint);
        // The baseline is centered on the view height, offset by half of ascent plus descent, so
        // the digits sit vertically centered.
        int yPos = (int) (getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
        canvas.drawText(progress + "%", centerX, yPos, textPaint);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) (60.0f * getContext().getResources().getDisplayMetrics().density + 0.5f);

        // wrap_content arrives as AT_MOST and is replaced with an exact 60 dp; EXACTLY and
        // UNSPECIFIED specs pass through untouched.
        widthMeasureSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? MeasureSpec.makeMeasureSpec(defaultSize, MeasureSpec.EXACTLY) : widthMeasureSpec;
        heightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? MeasureSpec.makeMeasureSpec(defaultSize, MeasureSpec.EXACTLY) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Synchronized with onDraw and onMeasure. It redraws only when the value changes, so repeating
     * the same value does nothing. A value of 150 is stored as 100.
     */
    public synchronized void setProgress(int progress) {
        if(progress != this.progress) {
            if(progress > 100) {
                this.progress = 100;
            }else{
                this.progress = progress;
            }
            invalidate();
        }
    }
}
