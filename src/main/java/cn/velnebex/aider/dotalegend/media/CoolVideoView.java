/*
 * Wraps a MediaPlayer in a SurfaceView and tracks it with two integer codes: currentState is where
 * the player is, and targetState is what the caller last asked for. setVideoURI and the surface
 * callbacks call openVideo, which needs both a URI and a live surface, and prepares a new player
 * asynchronously. internalPreparedListener then applies any pending seek and starts playback if
 * start was called meanwhile. suspend releases the player but keeps the position in
 * seekWhenPrepared, so resume can reopen at that point. The callbacks drive the PlaybackHost's
 * controls, so setMediaController must run before a video opens or a surface callback fires.
 */
package cn.velnebex.aider.dotalegend.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.velnebex.aider.dotalegend.R;

import java.io.IOException;

public class CoolVideoView extends SurfaceView implements VideoPlayer {
	private String TAG = "VideoView";
	private Uri videoUri;

	private PlaybackHost mediaController;
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnPreparedListener preparedListener;
	private int duration;
	private int videoWidth;
	private int videoHeight;
	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Codes as this class sets them: -1 after an error, 0 with no player, 1 once prepareAsync is
	 * issued, 2 when prepared, 3 after start, 4 after pause, 5 on completion, 6 while suspended.
	 */
	private int currentState = 0;
	/**
	 * Lets the prepared and surface callbacks finish a request made too early, e.g. it is 3 after
	 * start is called during preparation.
	 */
	private int targetState = 0;
	/**
	 * Position in ms to seek to once the player accepts seeks, where 0 means none; seekTo and
	 * suspend fill it.
	 */
	private int seekWhenPrepared;
	private SurfaceHolder surfaceHolder = null;
	private MediaPlayer mediaPlayer = null;
	private int bufferPercentage;
	private boolean canPause;
	private boolean canSeekBack;
	private boolean canSeekForward;
	private MediaPlayer.OnErrorListener errorListener;
	private SuspendListener suspendListener;
	
	/**
	 * A zero width or height, as before any video frame is known, leaves the surface buffer size
	 * untouched.
	 */
	MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public final void onVideoSizeChanged(MediaPlayer mp, int width,
				int height) {

			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			if (videoWidth != 0 && videoHeight != 0) {
				getHolder().setFixedSize(videoWidth, videoHeight);
			}
		}
	};
	
	/**
	 * Marks state 2, works out the capabilities and notifies the external listener, then applies
	 * the stored seek and any start requested while preparing.
	 */
	MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public final void onPrepared(MediaPlayer mp) {
			currentState = 2;
			// All three flags stay true if the metadata lookup below throws or returns null; any
			// exception is only printed.
			canSeekForward = canSeekBack = canPause = true;
			try {
				java.lang.reflect.Method method = mp.getClass().getMethod("getMetadata", Boolean.TYPE, Boolean.TYPE);
				Object data = method.invoke(mp, false, false);
				if (data != null) {
					java.lang.reflect.Method has = data.getClass().getMethod("has", Integer.TYPE);
					java.lang.reflect.Method bool = data.getClass().getMethod("getBoolean", Integer.TYPE);
					// For each of the three keys, the capability is denied only when the metadata
					// has the key and its boolean is false.
					canPause = (!(Boolean)has.invoke(data, 1)) || ((Boolean)bool.invoke(data, 1));
					canSeekBack = (!(Boolean)has.invoke(data, 2)) || ((Boolean)bool.invoke(data, 2));
					canSeekForward = (!(Boolean)has.invoke(data, 3)) || ((Boolean)bool.invoke(data, 3));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (preparedListener != null) {
				preparedListener.onPrepared(mediaPlayer);
			}
			mediaController.getControls().setControlsEnabled(true);

			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();

			// The seek comes before start so playback begins at the saved position, e.g. 30000 ms
			// after a suspend.
			int seekToPosition = seekWhenPrepared;
			if (seekToPosition != 0)
				seekTo(seekToPosition);
			// With known dimensions, a requested start also shows the controls with the default
			// timeout, and a paused video at a non-zero position shows them with timeout 0. When
			// the width or height is 0, a requested start happens without touching the controls.
			if (videoWidth != 0 && videoHeight != 0) {
				if (targetState == 3) {
					start();
					mediaController.getControls().showDefault();
				} else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0))
					mediaController.getControls().show(0);
			} else if (targetState == 3)
				start();
		}
	};
	
	/**
	 * Setting both codes to 5 means no later surface change restarts playback.
	 */
	private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public final void onCompletion(MediaPlayer mediaplayer) {
			currentState = 5;
			targetState = 5;
			
			if (completionListener != null)
				completionListener.onCompletion(mediaPlayer);
		}
		
	};
	
	/**
	 * Returning true means the player does not also call the completion listener, so the dialog
	 * button is what reports completion.
	 */
	private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public final boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
			currentState = -1;
			targetState = -1;
			mediaController.getControls().hide();

			// The dialog appears only when no external listener handles the error and the view is
			// attached, since getWindowToken is null once it is detached.
			if ((errorListener == null || !errorListener.onError(mediaPlayer, framework_err, impl_err)) && getWindowToken() != null) {

				int err_text_id;
				if (framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
					err_text_id = R.string.VideoView_error_text_invalid_progressive_playback;
				} else {
					err_text_id = R.string.VideoView_error_text_unknown;
				}

				(new AlertDialog.Builder(context))
						.setTitle(R.string.VideoView_error_title)
						.setMessage(err_text_id)
						.setPositiveButton(R.string.VideoView_error_button,
								new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (completionListener != null)
							completionListener.onCompletion(mediaPlayer);
					}
				})
				.setCancelable(false).show();
			}
			return true;
		}
	};
	
	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public final void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercentage = percent;
		}

	};
	
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			surfaceWidth = w;
			surfaceHeight = h;

			if (mediaPlayer != null && targetState == 3) {
				if (seekWhenPrepared != 0)
					seekTo(seekWhenPrepared);
				start();
			}
		}

		@Override
		public final void surfaceCreated(SurfaceHolder holder) {
			surfaceHolder = holder;
			
			// A player still held in state 6 with target 7 gets the new surface and is reopened
			// through restart; otherwise openVideo runs, and it returns early without a URI.
			if (mediaPlayer != null && currentState == 6 && targetState == 7) {
				mediaPlayer.setDisplay(surfaceHolder);
				restart();
			}
			else
				openVideo();
			
		}

		@Override
		public final void surfaceDestroyed(SurfaceHolder holder) {
			// Cleared first so openVideo cannot reuse a surface that is going away.
			surfaceHolder = null;
			mediaController.getControls().hide();
			// Release the player unless it is suspended
			if (currentState != 6)
				release(true);
		}
	};
	
	private Context context;

	/**
	 * With clearTargetState false, a pending start request survives the reopen or suspend; with no
	 * player nothing changes.
	 */
	private void release(boolean clearTargetState) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = 0;
			if (clearTargetState)
				targetState = 0;
		}
	}

	/**
	 * The surface callbacks registered here drive opening and releasing the player. Focus lets the
	 * view receive the key events onKeyDown handles.
	 */
	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;

		getHolder().addCallback(surfaceCallback);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		currentState = 0;
		targetState = 0;
	}

	public CoolVideoView(Context context) {
		super(context);
		this.context = context;
		initVideoView();
	}

	public CoolVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		initVideoView();
	}

	public CoolVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initVideoView();
	}

	/**
	 * Releases any old player while keeping targetState, then wires the listeners and starts
	 * asynchronous preparation. An IOException or IllegalArgumentException from setDataSource
	 * takes the same error path as a playback error.
	 */
	private void openVideo() {
		if (this.videoUri == null || surfaceHolder == null)
			// if there is no URI or surface
			return;

		// Broadcasts a pause command to music players listening for this action, so their audio
		// does not play over the video.
		Intent mediaControlIntent = new Intent(
				"com.android.music.musicservicecommand");
		mediaControlIntent.putExtra("command", "pause");
		context.sendBroadcast(mediaControlIntent);

		release(false);

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(internalPreparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
			
			// -1 marks the duration unknown until getDuration reads it in a playback state.
			duration = -1;
			mediaPlayer.setOnCompletionListener(internalCompletionListener);
			mediaPlayer.setOnErrorListener(internalErrorListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
			bufferPercentage = 0;
			mediaPlayer.setDataSource(context, videoUri);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();

			currentState = 1;
			
			// State 1 is not a playback state, so this disables the controls until onPrepared
			// enables them.
			if (mediaPlayer != null)
				mediaController.getControls().setControlsEnabled(isInPlaybackState());
		} catch (IOException ex) {
			currentState = -1;
			targetState = -1;
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException ex) {
			currentState = -1;
			targetState = -1;
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * True only for an existing player in a code other than -1, 0 and 1, such as 2 to 5.
	 */
	public boolean isInPlaybackState() {
		return mediaPlayer != null && currentState != -1 && currentState != 0 && currentState != 1;
	}

	/**
	 * Before preparation ends, only targetState changes, and onPrepared or surfaceChanged starts
	 * playback later. After completion on API levels below 14, the video is reopened instead of
	 * restarting the player.
	 */
	@Override
	public final void start() {
		if (currentState == 6)
			mediaController.resumeFromSuspend();
		else {
			if (mediaPlayer != null && currentState != 0 && currentState != 1) {
				if (currentState == 5 && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					openVideo();
				} else {
					mediaPlayer.start();
					currentState = 3;
				}
			}
		}
		targetState = 3;
	}

	/**
	 * When the player cannot take a seek yet, msec is kept for onPrepared or surfaceChanged to
	 * apply.
	 */
	@Override
	public final void seekTo(int msec) {
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
			seekWhenPrepared = 0;
		} else {
			seekWhenPrepared = msec;
		}
	}

	public final void setMediaController(PlaybackHost player) {
		this.mediaController = player;
		mediaController.getControls().hide();

		if (mediaPlayer != null) {
			mediaController.getControls().setControlsEnabled(isInPlaybackState());
		}
	}

	/**
	 * targetState becomes 4 even when nothing is playing, so a start requested during preparation
	 * is cancelled.
	 */
	@Override
	public final void pause() {
		if (mediaPlayer != null && currentState != 0
				&& currentState != 1) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				currentState = 4;
			}
		}
		targetState = 4;
	}

	/**
	 * Saves the position (0 if not playable), releases the player and tells the listener whether
	 * preparation was under way. resume reopens from state 6, and onPrepared seeks back.
	 */
	public final void suspend() {
		seekWhenPrepared = isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
		boolean wasPreparing = (currentState == 1);
		release(false);
		currentState = 6;
		targetState = 6;
		if (suspendListener != null)
			suspendListener.onSuspend(wasPreparing);
	}
	
	public final void resume() {
		if (currentState == 6)
			openVideo();
	}

	public final void restart() {
		openVideo();
	}

	/**
	 * Caches the first positive duration; outside a playback state it resets the cache and returns
	 * -1.
	 */
	@Override
	public final int getDuration() {
		if (isInPlaybackState()) {
			if (duration > 0)
				return duration;
			duration = mediaPlayer.getDuration();
			return duration;
		} else {
			duration = -1;
			return duration;
		}
	}

	@Override
	public final int getCurrentPosition() {
		if (isInPlaybackState())
			return mediaPlayer.getCurrentPosition();
		else
			return 0;
	}

	@Override
	public final boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	@Override
	public final int getBufferPercentage() {
		if (mediaPlayer != null)
			return bufferPercentage;
		else
			return 0;
	}

	// True once the player has left the idle and preparing states
	public final boolean isPrepared() {
		return mediaPlayer != null && currentState != 0 && currentState != 1;
	}

	@Override
	public final boolean canPause() {
		return canPause;
	}
	
	/**
	 * For example, 1280x720 gives about 1.78; while the height is unknown it returns 1.4.
	 */
	@Override
	public final float getAspectRatio() {
		return videoHeight > 0 ? ((float)videoWidth / videoHeight) : 1.4f;
	}
	
	/**
	 * Back, volume, menu and call keys pass straight through. Headset-hook and play/pause toggle
	 * playback and are consumed. Any other key either pauses on stop or toggles the controls, and
	 * still reaches the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_MENU
				&& keyCode != KeyEvent.KEYCODE_CALL
				&& keyCode != KeyEvent.KEYCODE_ENDCALL;
		if (isInPlaybackState() && isKeyCodeSupported) {

			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (mediaPlayer.isPlaying()) {
					pause();
					mediaController.getControls().showDefault();
				} else {
					start();
					mediaController.getControls().hide();
				}

				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
					&& mediaPlayer.isPlaying()) {
				pause();
				mediaController.getControls().showDefault();
			} else {
				mediaController.getControls().toggle();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shrinks one side to keep the video's ratio. E.g. a 1280x720 video offered 1080x1920:
	 * 1280*1920 exceeds 720*1080, so height becomes 720*1080/1280 = 607.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0) {
			if (videoWidth * height > videoHeight * width)
				height = videoHeight * width / videoWidth;
			else if (videoWidth * height < videoHeight * width)
				width = videoWidth * height / videoHeight;
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Replaces the native size that sizeChangedListener set with the laid-out view size.
		getHolder().setFixedSize(w, h);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		if (isInPlaybackState())
			mediaController.getControls().toggle();

		return false;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		completionListener = l;
	}
	
	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		errorListener = l;
	}
	
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	@Override
	public void setOnSuspendListener(SuspendListener l) {
		suspendListener = l;
	}
	
	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}
	
	/**
	 * Clears any pending seek and opens at once if the surface exists; the layout request lets
	 * onMeasure use the new video size.
	 */
	public void setVideoURI(Uri uri) {
		videoUri = uri;
		seekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}
	
	/**
	 * wasPreparing is true when suspend ran while the player was still in state 1.
	 */
	public interface SuspendListener {
		public void onSuspend(boolean wasPreparing);
	}
}
