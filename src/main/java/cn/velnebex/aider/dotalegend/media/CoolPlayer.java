/*
 * Wraps a CoolVideoView and a VideoControlPanel in an inflated player layout, and lets only one
 * player instance play at a time. Each start path (playUri, playUrl, playVideo, restartPlayback,
 * resumeFromSuspend) first sends a local compete broadcast carrying this player's sequence number.
 * Every live instance's receiver counts that broadcast and suspends its own video unless the
 * number is its own, and the receiver that completes the count resumes the sender's video. Sources
 * without a direct URI are resolved through VideoResolvedInfoRequest, whose results reach the UI
 * as handler messages. Fullscreen, pause/resume restore, guides and back handling depend on
 * attachActivity having run, since those paths check or use the activity.
 */
package cn.velnebex.aider.dotalegend.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AudioInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.PagedListPojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.VideoResolvedInfoRequest;
import cn.velnebex.aider.dotalegend.page.VideoDetailPage;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;

import com.umeng.analytics.MobclickAgent;

public class CoolPlayer extends RelativeLayout implements Handler.Callback, View.OnClickListener, PlaybackHost,
    OrientationWatcher.OrientationCallback {
  /**
   * Number of players built outside edit mode and not yet detached; a compete round is complete
   * when competeCount reaches it.
   */
  private static int activeCount = 0;
  /**
   * Source of each player's prioritySeq, incremented per construction so every instance gets a
   * distinct number starting at 1.
   */
  private static int sequenceCounter = 0;
  /**
   * Receivers that have handled the current compete broadcast; shared by all instances and reset
   * to 0 when the round completes.
   */
  private static int competeCount = 0;
  /**
   * Video of the player whose sequence matched the current compete broadcast, held until the round
   * completes and it is resumed, then cleared.
   */
  private static CoolVideoView activeVideo;

  /**
   * Bound to the looper of the thread that builds the view, so request callbacks posted here run
   * handleMessage on that thread.
   */
  private final Handler handler = new Handler(this);
  private final int readyMessage = 1;
  private final int errorMessage = 2;
  /**
   * Playback position saved on activity pause; it stays -1 until then, and the resume listener
   * seeks only when it is above 0.
   */
  private int savedPosition = -1;
  private int prioritySeq;
  /**
   * Layout weight from attachActivity, used for the portrait height in setPortrait.
   */
  private int weight;
  private CoolVideoView videoView;
  private TextView titleView;
  private Button fullscreenButton;
  private VideoControlPanel controls;
  private View blankMask;
  private BaseActivity activity;
  private ProgressBar loadingBar;
  private VideoPlayInfo playInfo;
  /**
   * Also set by onOrientationSwitch when the device rotates, not only by button or back handling.
   */
  private boolean fullscreen;
  /**
   * Set on first prepare; the code here does not clear it, so isMediaReady stays true afterwards.
   */
  private boolean started;
  private boolean wasPlaying;
  private MediaPlayer.OnPreparedListener preparedListener;
  private MediaPlayer.OnCompletionListener completionListener;
  private LocalBroadcastManager broadcastManager;
  private BroadcastReceiver receiver;
  private PopupWindow guidePopup;
  private PopupWindow homeGuidePopup;
  private OnScreenDirectionChangeListener screenDirectionListener;


  public CoolPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  public CoolPlayer(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public CoolPlayer(Context context) {
    super(context);
    initViews();
  }

  /**
   * Opens url with ACTION_VIEW in a new task, because context need not be an activity; any
   * exception from parsing or starting, such as no app handling the intent, ends in a toast
   * instead.
   */
  public static void openInBrowser(Context context, String url) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch(Exception ignored) {
      Toast.makeText(context, context.getString(R.string.find_no_browser), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Builds the child views and listeners, then joins the compete protocol: counts this instance,
   * takes the next sequence number and registers one receiver for both local actions. Edit mode
   * returns early, so layout previews create no player state.
   */
  private void initViews() {
    if(this.isInEditMode()) {
      return;
    }

    playInfo = new VideoPlayInfo();
    LayoutInflater.from(this.getContext()).inflate(R.layout.widget_cool_play, this, true);

    // 初始化UI
    videoView = (CoolVideoView) findViewById(R.id.main_video);
    RelativeLayout controlLayout = (RelativeLayout) findViewById(R.id.main_ctrl);
    controls = new VideoControlPanel(getContext(), controlLayout, this);
    loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
    titleView = (TextView) findViewById(R.id.play_title);
    blankMask = findViewById(R.id.blank_mask);
    fullscreenButton = (Button) findViewById(R.id.ftwin);

    this.setBackgroundColor(Color.parseColor("#EE000000"));
    videoView.setMediaController(this);
    videoView.setBackgroundColor(Color.parseColor("#CC000000"));
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // Makes the dark background set during init fully transparent once frames can be shown.
        videoView.setBackgroundColor(Color.parseColor("#00000000"));
        loadingBar.setVisibility(GONE);
        started = true;

        // The fullscreen-button guide (key 16) appears only with an attached activity; it is
        // dismissed and recorded through onClick.
        if (CoolPlayer.this.activity != null && MainApp.getInstance().shouldShowGuide(16)) {
          RelativeLayout guideContent = (RelativeLayout) CoolPlayer.this.activity.getLayoutInflater()
              .inflate(R.layout.float_video_button_guide, null);
          guidePopup = new PopupWindow(guideContent, ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT, false);
          guidePopup.showAtLocation(CoolPlayer.this.activity.getPage(), Gravity.TOP | Gravity.LEFT, 0, 0);

          // Auto-hide stays locked while the overlay is up; onClick unlocks it when the guide is
          // dismissed.
          controls.lockAutoHide();
          View guideButton = guideContent.findViewById(R.id.button_pointer);
          guideButton.setOnClickListener(CoolPlayer.this);
          guideContent.setOnClickListener(CoolPlayer.this);

          // Places the pointer over the fullscreen button by copying its window position into the
          // margins and its size into width and height; e.g. a button at (600, 320) sized 80x80
          // gives margins 600 and 320 and an 80x80 pointer, which lines up because the popup fills
          // the window from its top-left corner.
          int[] location = new int[2];
          fullscreenButton.getLocationInWindow(location);
          RelativeLayout.LayoutParams guideParams = (RelativeLayout.LayoutParams) guideButton.getLayoutParams();
          guideParams.setMargins(location[0], location[1], 0, 0);
          guideParams.width = fullscreenButton.getWidth();
          guideParams.height = fullscreenButton.getHeight();

          // Pulses the pointer: fades from 1 to 0 over 700 ms, then back, repeating until the
          // popup is dismissed.
          AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
          animation.setDuration(700);
          animation.setRepeatCount(AlphaAnimation.INFINITE);
          animation.setRepeatMode(AlphaAnimation.REVERSE);
          guideButton.startAnimation(animation);
        }

        // The outside listener runs after the player's own prepared handling.
        if (preparedListener != null) {
          preparedListener.onPrepared(mp);
        }
      }
    });
    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        // Only a player attached to an activity keeps its controls up when playback ends.
        if(activity != null) {
          controls.showWithoutTimeout();
        }

        if(completionListener != null) {
          completionListener.onCompletion(mp);
        }
      }
    });
    videoView.setOnSuspendListener(new CoolVideoView.SuspendListener() {
      @Override
      public void onSuspend(boolean wasPreparing) {
        // A suspend during preparing hides the spinner and offers the center play button; a
        // suspend during playback leaves the controls shown without timeout.
        if(wasPreparing) {
          loadingBar.setVisibility(GONE);
          controls.showCenterPlay();
        } else{
          controls.showWithoutTimeout();
        }
      }
    });

    this.setOnClickListener(this);
    blankMask.setOnClickListener(this);
    findViewById(R.id.back_btn).setOnClickListener(this);

    // 初始化其它内容，包括播放序号和注册广播
    activeCount++;
    sequenceCounter++;
    prioritySeq = sequenceCounter;
    broadcastManager = LocalBroadcastManager.getInstance(this.getContext());
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Both actions arrive here; priority_seq defaults to 0, which no player holds because
        // sequence numbers start at 1.
        String action = intent.getAction();
        int seq = intent.getIntExtra("priority_seq", 0);

        if(activity != null && "local.FLOAT_VIDEO_DISMISS_ACTION".equals(action)) {
          // 判断是否是跳转到其它地方
          if(intent.getIntExtra("dismissType", 0) == 3) {
            // dismissType 3 carries the float video's playInfo: a different source finishes this
            // page, and the detail page is then opened for the float video in either case.
            VideoPlayInfo info = intent.getParcelableExtra("playInfo");
            if(playInfo.sourceId != info.sourceId) {
              activity.finish();
            }

            // Uses the application context, so FLAG_ACTIVITY_NEW_TASK is needed for startActivity
            // to work outside an activity.
            Context c = MainApp.getInstance();
            Long vid = info.sourceId;
            String title = info.title;
            Uri uri = info.uri;
            Intent jumpIntent = new Intent(c, VideoDetailPage.class);
            jumpIntent.putExtra("videoId", vid);
            jumpIntent.putExtra("videoTitle", title);
            jumpIntent.putExtra("video_uri", uri);
            jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            c.startActivity(jumpIntent);

            // 恢复播放状态
            if (playInfo.sourceId == info.sourceId && info.wasPlaying && !videoView.isPlaying()) {
              // Resumes only when the float video was this same source and was playing, and this
              // view has stopped.
              controls.togglePlayPause();
            }
          }

          // 取消引导
          if (homeGuidePopup != null && homeGuidePopup.isShowing()) {
            homeGuidePopup.dismiss();
          }
          blankMask.setVisibility(GONE);
        }

        // Each live player's receiver handles the same compete broadcast once. Non-senders
        // suspend, the sender's video is remembered, and the receiver that brings competeCount up
        // to activeCount resets the round and resumes it. E.g. with 3 players and sender seq 2:
        // players 1 and 3 suspend, player 2's video is stored, and on the third receipt the count
        // returns to 0 and player 2 resumes.
        if("local.FIRE_MEDIA_PLAYER_COMPETE ".equals(action)) {
          competeCount++;
          if(seq != prioritySeq) {
            videoView.suspend();
          } else{
            activeVideo = videoView;
          }

          if(competeCount == activeCount) {
            competeCount = 0;

            if(activeVideo != null) {
              activeVideo.resume();
              activeVideo = null;
            }
          }
        }
      }
    };
    // The receiver is unregistered in onDetachedFromWindow, which also lowers activeCount, so
    // round completion keeps matching the number of live receivers.
    broadcastManager.registerReceiver(receiver, new IntentFilter("local.FLOAT_VIDEO_DISMISS_ACTION"));
    broadcastManager.registerReceiver(receiver, new IntentFilter("local.FIRE_MEDIA_PLAYER_COMPETE "));
  }

  /**
   * Resolves playInfo.name and hands the result to handleMessage: the first list entry's src
   * becomes playInfo.uri and message 1 starts it; an empty list posts message 2 with no exception,
   * giving the generic toast; a failure is logged and posts message 2 carrying the exception.
   */
  private void loadVideoUrl() {
    VideoResolvedInfoRequest request = new VideoResolvedInfoRequest();
    request.getRequestParam().setUrl(playInfo.name);
    request.send(new Callback<PagedListPojo<AudioInfo>>() {
      @Override
      public void onSuccess(BasePojo basePojo) {
        PagedListPojo<AudioInfo> pojo = (PagedListPojo<AudioInfo>) basePojo;
        if (pojo.list.size() > 0) {
          playInfo.uri = Uri.parse(pojo.list.get(0).src);
          handler.sendEmptyMessage(readyMessage);
        } else {
          handler.sendEmptyMessage(errorMessage);
        }
      }

      @Override
      public void onFailure(Exception e) {
        CrashLogger.logError("get video data error:" + e.getMessage());
        Message msg = handler.obtainMessage();
        msg.what = errorMessage;
        msg.obj = e;
        handler.sendMessage(msg);
      }
    });
  }

  /**
   * Claims playback with the compete broadcast, records source and title, then posts message 1 so
   * handleMessage loads and starts the URI.
   */
  public final void playUri(long sourceId, String title, Uri uri) {
    Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
    intent.putExtra("priority_seq", prioritySeq);
    broadcastManager.sendBroadcast(intent);

    playInfo.sourceId = sourceId;
    playInfo.title = title;
    playInfo.uri = uri;
    titleView.setText(playInfo.title);
    handler.sendEmptyMessage(readyMessage);
  }

  /**
   * Same claim as playUri, but the given name must first be resolved by loadVideoUrl before
   * anything starts.
   */
  public final void playUrl(long sourceId, String title, String name) {
    Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
    intent.putExtra("priority_seq", prioritySeq);
    broadcastManager.sendBroadcast(intent);

    playInfo.sourceId = sourceId;
    playInfo.title = title;
    playInfo.name = name;
    titleView.setText(playInfo.title);
    loadVideoUrl();
  }

  /**
   * Adopts the given VideoPlayInfo object as playInfo; with a URI it starts from
   * playInfo.position, otherwise the name is resolved first. The loading bar shown here is hidden
   * by onPrepared or by an error message.
   */
  public final void playVideo(VideoPlayInfo video) {
    Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
    intent.putExtra("priority_seq", prioritySeq);
    broadcastManager.sendBroadcast(intent);

    playInfo = video;
    loadingBar.setVisibility(VISIBLE);
    if (playInfo.uri != null) {
      videoView.setVideoURI(playInfo.uri);
      videoView.seekTo(playInfo.position);
      videoView.start();
    } else {
      loadVideoUrl();
    }
  }

  /**
   * Ties the player to a page: keeps the screen on, saves state on pause and restores it on
   * resume, and turns device rotation into fullscreen changes.
   */
  public final void attachActivity(BaseActivity target, int weight) {
    activity = target;
    this.weight = weight;
    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    activity.setPauseListener(new BaseActivity.LifecycleCallback() {
      @Override
      public void run() {
        wasPlaying = videoView.isPlaying();
        savedPosition = controls.getCurrentTime();
      }
    });
    activity.setResumeListener(new BaseActivity.LifecycleCallback() {
      @Override
      public void run() {
        // Position 0 or the initial -1 skips the seek.
        if(savedPosition > 0) {
          videoView.seekTo(savedPosition);
        }

        if(wasPlaying) {
          videoView.start();
        }
      }
    });

    // A non-null listener also enables the shared OrientationWatcher and registers this player
    // with it.
    this.setOnScreenDirectionChangeListener(new OnScreenDirectionChangeListener() {
      @Override
      public void onScreenDirectionChanged(boolean landscape) {
        setPortrait(!landscape);
      }
    });
  }

  /**
   * Consumes back only in fullscreen, leaving fullscreen when an activity is attached and logging
   * an analytics event; otherwise returns false so the caller handles back. Without an activity it
   * still returns true and fullscreen stays set.
   */
  public final boolean handleBackKey(int keyCode) {
    if (keyCode == KeyEvent.KEYCODE_BACK && fullscreen) {
      if (activity != null) {
        setPortrait(fullscreen);
        fullscreen = !fullscreen;
      }

      MobclickAgent.onEvent(getContext(), "videodetail_fullplayer", "back");
      return true;
    }

    return false;
  }


  /**
   * Hides the title's parent view, not only the title text.
   */
  public final void hideTitleBar() {
    ((View) titleView.getParent()).setVisibility(GONE);
  }

  @Override
  public void onClick(View v) {
    // A tap on the player toggles the controls only once playback state exists; otherwise it falls
    // into the switch by this view's id.
    if (v.equals(this) && videoView.isInPlaybackState()) {
      controls.toggle();
      return;
    }

    switch (v.getId()) {
      case R.id.button_pointer:
        // Performs the fullscreen click the pointer stands for; there is no break, so the guide
        // case below runs too.
        this.findViewById(R.id.ftwin).performClick();
        // 继续关闭引导
      case R.id.vb_guide_layout: {
        // Dismissal restores auto-hide, shows the controls for 1000 and records key 16 through
        // markGuideShown.
        if (guidePopup != null) {
          controls.unlockAutoHide();
          controls.show(1000);
          guidePopup.dismiss();
          MainApp.getInstance().markGuideShown(16);
        }
        break;
      }
      // The home guide's key is recorded by the dismiss listener set in switchToFloatWindow.
      case R.id.vh_guide_layout:
        if (homeGuidePopup != null) {
          homeGuidePopup.dismiss();
        }
        break;
      // In fullscreen this leaves fullscreen like handleBackKey; otherwise it finishes the
      // attached page, and without an activity nothing happens.
      case R.id.back_btn: {
        if (fullscreen) {
          if (activity != null) {
            setPortrait(fullscreen);
            fullscreen = !fullscreen;
          }

          MobclickAgent.onEvent(getContext(), "videodetail_fullplayer", "back");

          break;
        } else if (activity != null) {
          activity.finish();
          break;
        }
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // The orientation watcher is shared, so only the last detached player disables it. Every
    // detached player leaves its listeners, so a closed page is no longer called.
    OrientationWatcher.getInstance(getContext()).removeListener(this);
    if (--activeCount == 0) {
      OrientationWatcher.getInstance(getContext()).disable();
    }
    // Unregistering keeps this instance out of later compete rounds it can no longer take part in.
    if (receiver != null) {
      broadcastManager.unregisterReceiver(receiver);
    }
  }

  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    completionListener = listener;
  }

  public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
    preparedListener = listener;
  }

  /**
   * A null listener is ignored and leaves any earlier one in place.
   */
  public void setOnScreenDirectionChangeListener(OnScreenDirectionChangeListener listener) {
    if(listener != null) {
      this.screenDirectionListener = listener;
      OrientationWatcher watcher = OrientationWatcher.getInstance(getContext());
      watcher.enable();
      watcher.addListener(this);
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case readyMessage: {
        videoView.setVideoURI(playInfo.uri);
        CoolPlayer.this.requestFocus();
        videoView.start();
        break;
      }
      case errorMessage: {
        loadingBar.setVisibility(GONE);
        controls.showCenterPlay();
        // An ApiStatusException with statusCode 4000038 shows its message and opens playInfo.name
        // in a browser; every other failure, including a null obj from an empty result, gets the
        // generic buffer-failed toast.
        if (msg.obj instanceof ApiStatusException && ((ApiStatusException) msg.obj).statusCode == 4000038) {
          Toast.makeText(getContext(), ((ApiStatusException) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
          openInBrowser(getContext(), playInfo.name);
        } else {
          Toast.makeText(getContext(), getContext().getString(R.string.video_buffer_failed), Toast.LENGTH_SHORT).show();
        }
        break;
      }
    }

    return true;
  }

  /**
   * true leaves fullscreen: portrait, toolbar shown, weighted height 0. false enters it. Callers
   * pass the current fullscreen state and then flip the flag.
   */
  private void setPortrait(boolean portrait) {
    if (portrait) {
      activity.showToolbar();
      controls.setCoverState(false);
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Portrait height 0 with the weight from attachActivity lets the parent size the player by
      // weight.
      this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          0, weight));
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      fullscreenButton.setVisibility(VISIBLE);
    } else {
      activity.hideToolbar();
      controls.setCoverState(true);
      activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Fullscreen fills the parent and drops the weight to 0.
      this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT, 0));
      // Sensor landscape lets either landscape side be used.
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      fullscreenButton.setVisibility(INVISIBLE);
    }
  }

  @Override
  public final PlaybackControls getControls() {
    return controls;
  }

  @Override
  public final void restartPlayback() {
    Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
    intent.putExtra("priority_seq", prioritySeq);
    broadcastManager.sendBroadcast(intent);

    loadingBar.setVisibility(VISIBLE);
    if (playInfo.uri != null) {
      handler.sendEmptyMessage(readyMessage);
    } else {
      loadVideoUrl();
    }
  }

  @Override
  public final VideoPlayer getPlayer() {
    return videoView;
  }

  @Override
  public final boolean isMediaReady() {
    return started;
  }

  @Override
  public final boolean isFullscreen() {
    return fullscreen;
  }

  @Override
  public final void resumeFromSuspend() {
    // Only claims playback; since the sequence matches, this player's video becomes the active one
    // and is resumed when the compete round completes.
    Intent intent = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
    intent.putExtra("priority_seq", prioritySeq);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public final void toggleFullscreen() {
    // Without an activity the fullscreen flag and layout stay unchanged.
    if (activity != null) {
      setPortrait(fullscreen);
      fullscreen = !fullscreen;
    }
  }

  @Override
  public final boolean isVideoScreen() {
    // True once attachActivity has run.
    return activity != null;
  }

  @Override
  public final void switchToFloatWindow() {
    // The mask is hidden again by the dismiss broadcast. The home guide (key 32) uses the attached
    // activity, and its dismiss listener records the key however the popup closes, by tap or by
    // the broadcast.
    blankMask.setVisibility(VISIBLE);
    if (MainApp.getInstance().shouldShowGuide(32)) {
      RelativeLayout guideContent = (RelativeLayout) activity.getLayoutInflater()
          .inflate(R.layout.float_video_home_guide, null);
      homeGuidePopup = new PopupWindow(guideContent, ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT, false);
      homeGuidePopup.showAtLocation(activity.getPage(), Gravity.TOP | Gravity.LEFT, 0, 0);
      guideContent.setOnClickListener(this);

      homeGuidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
          MainApp.getInstance().markGuideShown(32);
        }
      });
    }
  }

  @Override
  public final VideoPlayInfo getPlayInfo() {
    return playInfo;
  }

  @Override
  public final void onOrientationSwitch(int orientation) {
    // Comparing against the current flag makes repeated callbacks for the same orientation do
    // nothing; the listener runs before the flag changes, the order setPortrait expects.
    if(!fullscreen && orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (screenDirectionListener != null) {
        screenDirectionListener.onScreenDirectionChanged(true);
      }
      fullscreen = true;
    } else if(fullscreen && orientation == Configuration.ORIENTATION_PORTRAIT) {
      if(screenDirectionListener != null) {
        screenDirectionListener.onScreenDirectionChanged(false);
      }
      fullscreen = false;
    }
  }


  /**
   * Reports rotation: true for landscape, false for portrait.
   */
  public interface OnScreenDirectionChangeListener {
    void onScreenDirectionChanged(boolean landscape);
  }
}
