/*
 * Floats one video player window above other apps through the WindowManager, playing a
 * VideoPlayInfo in a CoolPlayer. show() builds the shared instance and adds its root view on the
 * first call, or loads the new video into the existing window on later calls. Closing removes the
 * view, sends a local dismiss broadcast and clears the instance. One onTouch handler, attached to
 * several child views, turns short touches into onClick and longer ones into moving the window or,
 * from the zoom button, resizing it at the video's aspect ratio. layoutParams holds the window
 * size and position, and state decides when the next layout re-squares the resume button.
 */
package cn.velnebex.aider.dotalegend.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;

import com.umeng.analytics.MobclickAgent;

public final class FloatVideoWindow implements View.OnClickListener, View.OnTouchListener, CoolPlayer.OnScreenDirectionChangeListener {

    /**
     * The single live window: null until show() and again after the close button.
     */
    private static FloatVideoWindow instance = null;
    /**
     * STATE_LAYOUT_PENDING and STATE_RESIZING make the next global layout run
     * squareResumeButton, which resets to STATE_IDLE. STATE_DRAGGING does not trigger it.
     */
    private final static int STATE_IDLE = 0;
    private final static int STATE_LAYOUT_PENDING = 1;
    private final static int STATE_RESIZING = 2;
    private final static int STATE_DRAGGING = 3;

    private View rootView;
    private LinearLayout pauseMask;
    private ImageButton resumeButton;
    private CoolPlayer player;
    private Context context;

    private VideoPlayInfo videoInfo;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Static and fetched lazily, so every use first checks for null.
     */
    private static WindowManager windowManager;

    /**
     * Set to LAYOUT_PENDING by the constructor, RESIZING by clampAndResize, DRAGGING by a drag,
     * and back to IDLE by squareResumeButton.
     */
    private int state;
    /**
     * Raw screen coordinates of ACTION_DOWN, used to tell a tap from a drag.
     */
    private float downX, downY;
    /**
     * Coordinates of the previous event, so each ACTION_MOVE applies only the delta since the last
     * one.
     */
    private float lastX, lastY;
    private boolean touchMoved;

    /**
     * Shrinking stops at screenWidth / scaleRatio: on a 1080 px wide screen, 2.2 gives about 491
     * px and 4.4 about 246 px.
     */
    private float scaleRatio = 2.2f;

    public static FloatVideoWindow getInstance() {
        return instance;
    }

    /**
     * Builds the view, layout params and player listeners but does not add the view to the window
     * manager; show() does that.
     */
    private FloatVideoWindow(VideoPlayInfo videoInfo) {
        this.context = MainApp.getInstance();
        this.videoInfo = videoInfo;

        rootView = LayoutInflater.from(context).inflate(R.layout.window_videoplay, null);
        player = (CoolPlayer) rootView.findViewById(R.id.cool_play);
        player.hideTitleBar();
        pauseMask = (LinearLayout) rootView.findViewById(R.id.pause_mask);

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal, so key input and touches outside the window go to the
        // windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 5;
        layoutParams.y = context.getResources().getDimensionPixelSize(R.dimen.video_player_title_height) + 5;

        DisplayMetrics curDisplay = new DisplayMetrics();
        if (windowManager == null) {
            windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        }
        windowManager.getDefaultDisplay().getMetrics(curDisplay);
        // Example: a 1080 px wide display gives width 830. A 16:9 video then gets height 467,
        // while a fullscreen video starts at a 2:1 guess of 415 until onPrepared knows the real
        // ratio.
        layoutParams.width = (int) (curDisplay.widthPixels / 1.3f);
        layoutParams.height = (int) (layoutParams.width / (this.videoInfo.fullscreen ? 2.0f : this.videoInfo.aspectRatio));

        rootView.setOnTouchListener(this);
        resumeButton = (ImageButton) rootView.findViewById(R.id.resume_btn);
        rootView.findViewById(R.id.close_btn).setOnTouchListener(this);
        rootView.findViewById(R.id.zoom_btn).setOnTouchListener(this);
        pauseMask.setOnTouchListener(this);
        resumeButton.setOnTouchListener(this);
        player.setOnTouchListener(this);

        player.playVideo(this.videoInfo);
        player.getControls().disableAutoHide();

        // Fullscreen videos get the smaller minimum size and follow onOrientationSwitch; other
        // videos follow the player's own screen direction changes.
        if (this.videoInfo.fullscreen) {
            scaleRatio = 4.4f;
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    FloatVideoWindow.this.videoInfo.aspectRatio = player.getPlayer().getAspectRatio();
                    // Passes only a height delta, so clampAndResize derives the width from the new
                    // height. Example: width 830, old height 415, ratio 1.778 gives offsetY 51,
                    // new height 466 and width 828.
                    FloatVideoWindow.this.resizeBy(0, (int) (layoutParams.width / videoInfo.aspectRatio) - layoutParams.height);
                }
            });
        } else {
            player.setOnScreenDirectionChangeListener(this);
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The pause mask holds the resume button, so the user can restart playback from
                // it.
                pauseMask.setVisibility(View.VISIBLE);
            }
        });

        player.getPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Reports the error with a toast; the window stays open.
                Toast.makeText(context, context.getString(R.string.float_video_play_error), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        player.getPlayer().setOnSuspendListener(new CoolVideoView.SuspendListener() {
            @Override
            public void onSuspend(boolean wasPreparing) {
                pauseMask.setVisibility(View.VISIBLE);
            }
        });

        state = STATE_LAYOUT_PENDING;
        // This listener stays registered for the window's lifetime, so every later resize re-runs
        // squareResumeButton.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (state == STATE_LAYOUT_PENDING || state == STATE_RESIZING) {
                    squareResumeButton();
                }
            }
        });
    }

    /**
     * Reads the current display size and lets clampAndResize do the work.
     */
    private void resizeBy(int offsetX, int offsetY) {
        DisplayMetrics curDisplay = new DisplayMetrics();
        if (windowManager == null) {
            windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        }
        windowManager.getDefaultDisplay().getMetrics(curDisplay);
        clampAndResize(offsetX, offsetY, curDisplay.widthPixels, curDisplay.heightPixels);
    }

    /**
     * The axis that moved sets the size and the other follows the aspect ratio; X wins when both
     * moved. The result is clamped to the screen, and a shrink is rejected below screenWidth /
     * scaleRatio. Example: width 830 at 16:9, offsetX +300 on a 1080x1920 screen gives 1130,
     * clamped to 1080x607.
     */
    private void clampAndResize(int offsetX, int offsetY, int screenWidth, int screenHeight) {
        if (offsetX != 0 || offsetY != 0) {
            // A non-positive width, as with MATCH_PARENT or WRAP_CONTENT, cannot be offset, so the
            // measured width is used instead.
            if (layoutParams.width <= 0) {
                layoutParams.width = rootView.getWidth();
            }

            // 按视频宽高比计算另一边
            int newWidth = layoutParams.width + offsetX;
            int newHeight = layoutParams.height + offsetY;
            if (offsetX != 0) {
                newHeight = (int) (newWidth / videoInfo.aspectRatio);
            } else {
                newWidth = (int) (newHeight * videoInfo.aspectRatio);
            }

            // The width clamp is checked first; the height is clamped only when the width already
            // fits.
            if (newWidth > screenWidth) {
                newWidth = screenWidth;
                newHeight = (int) (newWidth / videoInfo.aspectRatio);
            } else if (newHeight > screenHeight) {
                newHeight = screenHeight;
                newWidth = (int) (newHeight * videoInfo.aspectRatio);
            }

            // Growth is always accepted. A shrink that would drop below the minimum leaves
            // layoutParams untouched.
            if (newWidth <= screenWidth
                    && (newWidth >= layoutParams.width || (newWidth < layoutParams.width && newWidth >= (screenWidth / scaleRatio)))) {
                layoutParams.width = newWidth;
                layoutParams.height = newHeight;
                try {
                    // Set before the update so the layout pass it triggers re-squares the resume
                    // button.
                    state = STATE_RESIZING;
                    if (windowManager == null) {
                        windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
                    }
                    windowManager.updateViewLayout(rootView, layoutParams);
                } catch (Exception ignore) {
                }
                rootView.requestLayout();
            }
        }
    }

    /**
     * Only the first call constructs and adds the window; later calls reuse it and switch the
     * video. The window is made visible either way.
     */
    public static void show(VideoPlayInfo videoInfo) {
        if (instance == null) {
            instance = new FloatVideoWindow(videoInfo);
            if (windowManager == null) {
                windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
            }
            windowManager.addView(instance.rootView, instance.layoutParams);
        } else {
            instance.recoverPlay(videoInfo);
        }
        instance.rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the current width and resizes the height to the new video's aspect ratio before
     * starting playback.
     */
    private void recoverPlay(VideoPlayInfo videoInfo) {
        pauseMask.setVisibility(View.INVISIBLE);
        this.videoInfo = videoInfo;
        resizeBy(0, (int) (layoutParams.width / this.videoInfo.aspectRatio) - layoutParams.height);
        player.playVideo(this.videoInfo);
    }

    public static boolean isShowing() {
        return instance != null && instance.rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Makes the resume button square by setting its width to its measured height, with a bottom
     * margin of a third: 90 px tall gives 90 px wide and a 30 px margin.
     */
    public void squareResumeButton() {
        LinearLayout.LayoutParams resumeLayoutParams = (LinearLayout.LayoutParams) resumeButton.getLayoutParams();
        resumeLayoutParams.width = resumeButton.getHeight();
        resumeLayoutParams.bottomMargin = resumeButton.getHeight() / 3;
        pauseMask.requestLayout();

        // Back to IDLE, so layouts from dragging or other changes leave the button alone until the
        // next resize.
        state = STATE_IDLE;
    }

    /**
     * Takes the longer display side as the width for landscape and the shorter for portrait,
     * whatever the metrics report now. It then shrinks the window to fit and pulls its position
     * back inside the display.
     */
    @Override
    public void onScreenDirectionChanged(boolean isLandscape) {
        DisplayMetrics curDisplay = new DisplayMetrics();
        if (windowManager == null) {
            windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        }
        windowManager.getDefaultDisplay().getMetrics(curDisplay);

        int displayWidth;
        if (isLandscape) {
            displayWidth = curDisplay.widthPixels > curDisplay.heightPixels ? curDisplay.widthPixels : curDisplay.heightPixels;
            scaleRatio = 4.4f;
        } else {
            displayWidth = curDisplay.widthPixels > curDisplay.heightPixels ? curDisplay.heightPixels : curDisplay.widthPixels;
            scaleRatio = 2.2f;
        }
        // Example: metrics 1080x1920 with isLandscape gives width 1920 and height 1080.
        int displayHeight = (displayWidth == curDisplay.widthPixels) ? curDisplay.heightPixels : curDisplay.widthPixels;

        boolean viewPositionModified = false;
        if (layoutParams.width > displayWidth) {
            // A negative offsetX of exactly the overflow shrinks the window to displayWidth, and
            // the height follows the aspect ratio.
            clampAndResize(displayWidth - layoutParams.width, 0, displayWidth, displayHeight);
        }

        // Moves the window left or up so its right and bottom edges stay on the display.
        if (layoutParams.x > (displayWidth - layoutParams.width)) {
            layoutParams.x = displayWidth - layoutParams.width;
            viewPositionModified = true;
        }
        if (layoutParams.y > (displayHeight - layoutParams.height)) {
            layoutParams.y = displayHeight - layoutParams.height;
            viewPositionModified = true;
        }

        if (viewPositionModified) {
            try {
                if (windowManager == null) {
                    windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
                }
                windowManager.updateViewLayout(rootView, layoutParams);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Only fullscreen videos react to device rotation, and they are always handled as landscape.
     */
    public final void onOrientationSwitch() {
        if (videoInfo.fullscreen) {
            onScreenDirectionChanged(true);
        }
    }

    @Override
    public void onClick(View v) {
        // The analytics event id depends on whether an app page is currently resumed.
        boolean inApp = MainApp.getInstance().isPageResumed();
        String eventId = inApp ? "videodetail_intwplayer" : "videodetail_outwplayer";
        switch (v.getId()) {
            case R.id.resume_btn:
                pauseMask.setVisibility(View.INVISIBLE);
                if (!player.getPlayer().isPlaying()) {
                    player.getPlayer().start();
                    MobclickAgent.onEvent(context, eventId, "play");
                }
                break;
            // Tapping the video pauses it and shows the mask; the resume button case above undoes
            // this.
            case R.id.cool_play:
                if (player.getPlayer().isPlaying()) {
                    player.getPlayer().pause();
                    pauseMask.setVisibility(View.VISIBLE);
                    MobclickAgent.onEvent(context, eventId, "stop");
                }
                break;
            // Removes the window, broadcasts dismiss type 1 and clears the instance, so the next
            // show() builds a new window.
            case R.id.close_btn:
                if (instance != null) {
                    if (windowManager == null) {
                        windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
                    }
                    windowManager.removeView(instance.rootView);
                    instance.broadcastDismissAction(1);
                    instance = null;
                }
                MobclickAgent.onEvent(context, eventId, "close");
                break;
            default:
                break;
        }
    }

    /**
     * Returns false so each view's own touch handling still runs after this one.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                lastX = downX;
                lastY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                boolean viewPositionModified = false;
                float eventX = event.getRawX();
                float eventY = event.getRawY();
                int offsetX = (int) (eventX - lastX);
                int offsetY = (int) (eventY - lastY);
                // A gesture counts as a tap until it once strays 8 px or more from the down point.
                touchMoved = touchMoved || Math.abs(eventX - downX) >= 8f || Math.abs(eventY - downY) >= 8f;

                if (v.getId() == R.id.zoom_btn) {
                    resizeBy(offsetX, offsetY);
                } else {
                    DisplayMetrics curDisplay = new DisplayMetrics();
                    if (windowManager == null) {
                        windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
                    }
                    windowManager.getDefaultDisplay().getMetrics(curDisplay);
                    int newX = layoutParams.x + offsetX, newY = layoutParams.y + offsetY;
                    // Each axis moves only if the whole window stays on the display. Example: x
                    // 300 and width 830 on a 1080 px screen accepts offsetX -50 but rejects +60,
                    // because 360 + 830 > 1080.
                    if (offsetX != 0 && newX >= 0 && (newX + rootView.getWidth()) <= curDisplay.widthPixels) {
                        layoutParams.x = newX;
                        viewPositionModified = true;
                    }
                    if (offsetY != 0 && newY >= 0 && (newY + rootView.getHeight()) <= curDisplay.heightPixels) {
                        layoutParams.y = newY;
                        viewPositionModified = true;
                    }
                    if (viewPositionModified) {
                        try {
                            // DRAGGING keeps the layout pass after a move from re-squaring the
                            // resume button.
                            state = STATE_DRAGGING;
                            if (windowManager == null) {
                                windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
                            }
                            windowManager.updateViewLayout(rootView, layoutParams);
                        } catch (Exception ignore) {
                        }
                    }
                }
                // Updated even when a move was rejected, so a move past an edge is not stored up
                // and applied later.
                lastX = eventX;
                lastY = eventY;
                break;
            case MotionEvent.ACTION_UP:
                // Only a gesture that never left the 8 px radius counts as a click on the touched
                // view; the flag resets for the next gesture.
                if (!touchMoved) {
                    onClick(v);
                }
                touchMoved = false;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 广播浮动窗口关闭的相关信息
     */
    private void broadcastDismissAction(int type) {
        // Carries the current video info and the dismiss type to receivers registered for this
        // action.
        Intent dismiss = new Intent("local.FLOAT_VIDEO_DISMISS_ACTION");
        dismiss.putExtra("playInfo", videoInfo);
        dismiss.putExtra("dismissType", type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(dismiss);
    }
}
