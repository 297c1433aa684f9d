/*
 * A floating bubble overlay for memory cleaning, held as one static instance that show() creates
 * and destroy() clears; the constructor adds it to the window manager at once. Showing it
 * schedules a delayed cleanup that records used memory and kills background apps. A spinner, then
 * a label that widens by animation, reports the freed share before the bubble shrinks back, all
 * chained through Handler messages. Dragging moves the overlay within the screen, and a tap on the
 * root opens a CenterDialog. destroy() removes the window and may post a toast with the freed
 * share.
 */
package cn.velnebex.aider.dotalegend.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.media.FloatVideoWindow;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;
import cn.velnebex.aider.dotalegend.util.DisplayUtil;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;

import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

/**
 * 小球控制类
 *
 */
public class FloatCircle extends LinearLayout implements View.OnTouchListener {

    /**
     * Set as this view's id and matched in onTouch, so only a tap reported with this view as
     * source opens the dialog; taps reported by any other view do nothing there.
     */
    private final int windowId = 0x231;

    /**
     * Created lazily by show() and set back to null at the end of destroy(), so a later show()
     * builds and adds a new overlay.
     */
    private static FloatCircle instance;

    /**
     * Messages form a chain: ACCELERATE runs cleanMemory, which queues SHOW_TEXT after 2000 ms;
     * the animation end queues HIDE_TEXT after 1500 ms, which may queue HIDE_GUIDE after 4000 ms.
     */
    private final int MSG_ACCELERATE = 0x1;
    private final int MSG_SHOW_TEXT = 0x2;
    private final int MSG_HIDE_TEXT = 0x3;
    private final int MSG_HIDE_GUIDE = 0x4;

    private WindowManager windowManager;

    /**
     * 清理进度显示
     */
    private final ProgressBar progressBar;

    /**
     * 清理后提示文本
     */
    private final TextView cleanedText;

    /**
     * 自动隐藏倒计时
     */
    private Handler handler;

    /**
     * response for downwards event
     */
    private float downRawX, downRawY;
    /**
     * The last point gives each move's step, while the down point gives the total distance that
     * the drag threshold tests.
     */
    private float lastRawX, lastRawY;

    /**
     * keeps a drag from being handled as a click
     */
    private boolean moved;

    /**
     * layout param of this window, used to update the view
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * window expanding animation
     */
    private Animation expandAnimation;

    /**
     * Built on the first tap and reused after that; destroy() removes it.
     */
    private CenterDialog centerDialog;
    /**
     * Captured by hide() before the dialog is hidden, so that show() reopens the dialog instead of
     * the bubble.
     */
    private boolean dialogWasVisible;

    /**
     * the window expand width for the text to completely show
     */
    private final int expandWidth = DisplayUtil.dipToPx(MainApp.getInstance(), 170.0F);
    /**
     * -1 means the label's layout width has not been captured yet; the first animation frame
     * stores it, and HIDE_TEXT restores it.
     */
    private int savedTextWidth = -1;

    /**
     * Used-memory baseline taken just before background apps are killed; formatCleanedPercent
     * measures against it.
     */
    long startMemory;
    /**
     * Set after the first HIDE_TEXT; from then on display() no longer schedules automatic cleanup.
     */
    private boolean guideShown;

    public FloatCircle() {
        super(MainApp.getInstance());
        // The no-argument Handler binds to the Looper of the constructing thread, so the instance
        // must be created on a thread that has one.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ACCELERATE:
                        // The preference is read when the message arrives, so turning it off
                        // during the 1500 ms delay cancels the cleanup.
                        boolean autoClean =
                                MainApp.getInstance().getPreferences().getBoolean("pref_accelerate", true);
                        if (autoClean) {
                            cleanMemory();
                        }
                        break;
                    case MSG_SHOW_TEXT:
                        // Starting the animation fires onAnimationStart, which widens the overlay
                        // window before the label grows.
                        cleanedText.startAnimation(expandAnimation);
                        progressBar.setVisibility(View.GONE);
                        break;
                    case MSG_HIDE_TEXT:
                        // 若缩小文本框，需要重新设置layoutParams->width=WRAP_CONTENT，即-2
                        ((RelativeLayout.LayoutParams) cleanedText.getLayoutParams()).width = savedTextWidth;
                        cleanedText.requestLayout();

                        cleanedText.setVisibility(View.GONE);
                        cleanedText.setText("");
                        // Shrinks the overlay window back to the bubble after the widened state
                        // set in onAnimationStart.
                        layoutParams.width = LayoutParams.WRAP_CONTENT;
                        try {
                            windowManager.updateViewLayout(FloatCircle.this, layoutParams);
                        } catch (Exception e) {
                            // ignore
                        }

                        // The guide appears at most once per instance, and only if MainApp still
                        // reports guide 2 as pending.
                        if (!guideShown && MainApp.getInstance().shouldShowGuide(2)) {
                            findViewById(R.id.guide_image).setVisibility(View.VISIBLE);
                            // 隐藏
                            handler.sendEmptyMessageDelayed(MSG_HIDE_GUIDE, 4000);
                        }
                        guideShown = true;
                        break;
                    case MSG_HIDE_GUIDE:
                        findViewById(R.id.guide_image).setVisibility(View.GONE);
                        // 标记不再显示
                        MainApp.getInstance().markGuideShown(2);
                        break;
                    default:
                        break;
                }
            }
        };
        // 初始化控件
        windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        // Inflates into this layout, so getChildAt(0) below is the inflated root whose declared
        // size sets the window size.
        LayoutInflater.from(getContext()).inflate(R.layout.window_float_circle, this);
        progressBar = (ProgressBar) findViewById(R.id.clearing_circle);
        cleanedText = (TextView) findViewById(R.id.cleaned_text);

        // 小球控制Params
        layoutParams = new WindowManager.LayoutParams();
        // 类型
        layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        // 背景透明
        layoutParams.format = PixelFormat.RGBA_8888;
        // 不可获得焦点
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // 停靠
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // 原始位置
        layoutParams.x = 16;
        layoutParams.y = 16;
        // The initial window size copies the inflated root's declared width and height; later it
        // is widened during the animation and reset to WRAP_CONTENT.
        layoutParams.width = getChildAt(0).getLayoutParams().width;
        layoutParams.height = getChildAt(0).getLayoutParams().height;

        // 窗口控制参数
        findViewById(R.id.main_img).setOnTouchListener(this);
        setOnTouchListener(this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setId(windowId);
        // Grows the label from its saved width by expandWidth times progress; with a saved width
        // of 0 and expandWidth of 340 px, it is 170 px halfway through.
        expandAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cleanedText.getLayoutParams();
                if (savedTextWidth < 0) {
                    savedTextWidth = params.width;
                }
                params.width = savedTextWidth + (int) (expandWidth * interpolatedTime);
                cleanedText.requestLayout();
            }
        };
        expandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // 增加该Window的宽度，override父类X轴的右边，让文本内容完全展示
                // 留出一定的空间，保证文字出完后不会贴在窗口边缘
                layoutParams.width = (int) (expandWidth * 1.3F);
                try {
                    windowManager.updateViewLayout(FloatCircle.this, layoutParams);
                } catch (Exception e) {
                    // ignore
                }
                cleanedText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 仅需要将当前剩余的内存提示动态显示
                cleanedText.setText(Html.fromHtml(String.format(
                        getResources().getString(R.string.wintab_clean_complete),
                        formatCleanedPercent(FloatCircle.this))));
                // The result text stays on screen for 1500 ms before HIDE_TEXT collapses it.
                handler.sendEmptyMessageDelayed(MSG_HIDE_TEXT, 1500);
            }
        });
        expandAnimation.setDuration(1100);
        // 设置默认位置
        windowManager.addView(this, layoutParams);
    }

    /**
     * Returns the share of total memory that changed since startMemory was recorded, with at most
     * one decimal. Results under 15 are lifted into the 15 to 30 range: values at or below 1 are
     * first multiplied by ten, then 15 is added. So 0.5 shows "20%" and 8 shows "23%", while 40
     * stays "40%".
     */
    static String formatCleanedPercent(FloatCircle circle) {
        // The float cast before division keeps the fraction. For example, a start of 3000, a
        // current value of 2700 and a total of 4000 give 7.5, which becomes 22.5 and shows
        // "22.5%". The absolute value counts a rise in usage the same as a drop.
        float percent = (float) Math.abs(circle.startMemory - DeviceUtil.getUsedMemory()) / DeviceUtil.getTotalMemory()
                * 100f;

        if (percent < 15) {
            if (!(percent > 1f)) {
                percent *= 10;
            }
            percent += 15f;
        }
        return new DecimalFormat("###.#").format(percent) + "%";
    }

    /**
     * Reuses the live instance; display(true) reopens the dialog if hide() found it visible.
     */
    public static void show() {
        if (instance == null) {
            instance = new FloatCircle();
        }
        instance.display(true);
    }

    /**
     * On the dialog-restore path the bubble itself stays hidden; otherwise, unless the guide step
     * has passed, automatic cleanup is rescheduled and the bubble is shown.
     */
    private void display(boolean restoreDialog) {
        if (restoreDialog && dialogWasVisible) {
            centerDialog.show();
        } else {
            if (!guideShown) {
                // 启动清理
                Message msg = handler.obtainMessage(MSG_ACCELERATE);
                // Dropping any queued ACCELERATE first means repeated calls restart the 1500 ms
                // delay and never stack cleanups; the obtained message is not yet queued, so it
                // survives.
                handler.removeMessages(MSG_ACCELERATE);
                handler.sendMessageDelayed(msg, 1500);
            }
            setVisibility(View.VISIBLE);
        }
    }

    public static void destroy() {
        if (instance == null) {
            return;
        }
        // The window is removed before any cleanup; later steps work on a detached view.
        instance.windowManager.removeView(instance);
        // Pending cleaning and text steps are dropped with the window.
        instance.handler.removeCallbacksAndMessages(null);
        if (instance.centerDialog != null) {
            instance.centerDialog.remove();
        }
        if (FloatVideoWindow.isShowing()) {
            FloatVideoWindow.getInstance().squareResumeButton();
        }
        instance.destroyDrawingCache();
        // 若是应用页面在前台时触发则不显示通知条
        if (!MainApp.getInstance().isPageResumed()) {
            boolean autoClean =
                    MainApp.getInstance().getPreferences().getBoolean("pref_accelerate", true);
            if (autoClean) {
                // Same baseline-then-kill order as cleanMemory, so the toast reports the change
                // caused by this kill.
                instance.startMemory = DeviceUtil.getUsedMemory();
                DeviceUtil.killBackgroundApps();
                // A local copy is needed because instance is nulled below, before the posted
                // runnable runs on the main thread.
                final FloatCircle circle = instance;
                ThreadUtils.postMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new FinishToast(circle.getContext(), String.format(circle.getContext().getString(
                                R.string.app_cleaned_memory), formatCleanedPercent(circle))).show();
                    }
                });
            }
        }

        instance = null;
    }

    /**
     * Visibility is read before the dialog is set to GONE; in the reverse order dialogWasVisible
     * would always be false.
     */
    public static void hide() {
        if (instance != null) {
            instance.dialogWasVisible = instance.centerDialog != null
                    && instance.centerDialog.getVisibility() == View.VISIBLE;

            instance.reset();
            if (instance.centerDialog != null) {
                instance.centerDialog.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no instance exists, so callers cannot tell "never shown" from "visible".
     */
    public static boolean isHidden() {
        return instance != null && instance.getVisibility() == View.GONE;
    }

    public static CenterDialog getDialog() {
        return instance != null ? instance.centerDialog : null;
    }

    /**
     * Passes false, so it never reopens the dialog; it shows the bubble and may reschedule
     * cleanup.
     */
    public final void refresh() {
        display(false);
    }

    /**
     * Cancels only pending automatic cleanup and stops the label animation before hiding; queued
     * text messages stay queued.
     */
    public final void reset() {
        handler.removeMessages(MSG_ACCELERATE);
        cleanedText.clearAnimation();
        setVisibility(View.GONE);
        if (FloatVideoWindow.isShowing()) {
            FloatVideoWindow.getInstance().squareResumeButton();
        }
    }

    /**
     * 清理
     */
    public final void cleanMemory() {
        Toast.makeText(getContext(), getContext().getString(R.string.app_cleaning_memory), Toast.LENGTH_SHORT).show();
        {
            // The baseline for formatCleanedPercent is taken before the background apps are killed.
            startMemory = DeviceUtil.getUsedMemory();
            DeviceUtil.killBackgroundApps();
        }
        // The spinner stays visible for the 2000 ms before SHOW_TEXT hides it and starts the
        // label.
        progressBar.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(MSG_SHOW_TEXT, 2000);
    }

    /**
     * Registered on both the root and the main image, so either view can move the window.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean positionChanged = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                lastRawX = downRawX;
                lastRawY = downRawY;
                break;
            case MotionEvent.ACTION_MOVE:
                float newRawX = event.getRawX();
                float newRawY = event.getRawY();
                // Steps are measured from the previous event and truncated to whole pixels.
                int dx = (int) (newRawX - lastRawX);
                int dy = (int) (newRawY - lastRawY);

                // Once the finger strays 8 px from the down point, the gesture stays a drag, even if
                // it comes back.
                moved = moved || Math.abs(newRawX - downRawX) >= 8 || Math.abs(newRawY - downRawY) >= 8;
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);

                int curX = layoutParams.x + dx;
                int curY = layoutParams.y + dy;

                // Each axis is checked on its own, so at an edge the bubble still slides along the
                // other axis. With x at 10 and dx at -20, curX is -10, so x is refused while y can
                // still change.
                if (dx != 0 && curX >= 0 && (curX + getWidth()) <= displayMetrics.widthPixels) {
                    layoutParams.x = curX;
                    positionChanged = true;
                }

                if (dy != 0 && curY >= 0 && (curY + getHeight()) <= displayMetrics.heightPixels) {
                    layoutParams.y = curY;
                    positionChanged = true;
                }

                if (positionChanged) {
                    try {
                        windowManager.updateViewLayout(FloatCircle.this, layoutParams);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // Updated even when a move was refused, so the refused part of the motion is
                // dropped rather than saved up.
                lastRawX = newRawX;
                lastRawY = newRawY;
                break;
            case MotionEvent.ACTION_UP:
                // Only a gesture that never passed the 8 px threshold counts as a tap.
                if (!moved) {
                    switch (v.getId()) {
                        case windowId:
                            MobclickAgent.onEvent(getContext(), "window_buoy");
                            // 先隐藏，再显示Dialog
                            reset();
                            if (centerDialog == null) {
                                centerDialog = new CenterDialog(getContext(), this);
                            }
                            centerDialog.show();
                            break;
                        default:
                            break;
                    }
                }
                // Cleared on every release so that the next gesture starts as a possible tap.
                moved = false;
                break;
            default:
                break;
        }
        // The return value ignores positionChanged; the superclass handler decides whether the
        // event is consumed.
        return super.onTouchEvent(event);
    }

}
