/*
 * Drives the playback overlay inside a given layout: its buttons toggle play, fullscreen and the
 * floating window, and a SeekBar scaled 0 to 1000 maps onto the video's duration. show makes the
 * overlay visible and starts a Handler loop (message 2) that refreshes progress every second while
 * playing. It also schedules message 1, which hides the overlay after the timeout. Dragging,
 * lockAutoHide and disableAutoHide change how show and the timeout behave. All player access goes
 * through the PlaybackHost.
 */
package cn.velnebex.aider.dotalegend.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.dialog.ConfirmDialog;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.Formatter;
import java.util.Locale;

public final class VideoControlPanel implements android.view.View.OnClickListener, PlaybackControls {

	private PlaybackHost controller;
	private RelativeLayout root;
	private RelativeLayout controlsLayout;
	private boolean showing;
	private boolean seeking;
	private boolean centerOnly;
	private ImageButton pauseButton;
	private ImageButton coverButton;
	private ImageButton centerPlayButton;
	private ProgressBar progressBar;
	private TextView endTimeView;
	private TextView currentTimeView;
	StringBuilder formatBuilder;
	Formatter formatter;
	Context context;
	private boolean autoHideEnabled = true;
	private boolean autoHideLocked;
	
	/**
	 * The layout must contain every id looked up here. The bar's range is fixed at 1000 steps,
	 * which the seek maths relies on.
	 */
	public VideoControlPanel(Context context, RelativeLayout layout, PlaybackHost host) {
		this.context = context;
		this.root = layout;
		this.controller = host;

		pauseButton = (ImageButton) root.findViewById(R.id.pause);
		coverButton = (ImageButton) root.findViewById(R.id.cover);
		centerPlayButton = (ImageButton) root.findViewById(R.id.center_play);
		controlsLayout = (RelativeLayout) root.findViewById(R.id.main_play);

		pauseButton.requestFocus();
		pauseButton.setOnClickListener(this);
		
		coverButton.setOnClickListener(this);
		
		root.findViewById(R.id.ftwin).setOnClickListener(this);
		
		centerPlayButton.setOnClickListener(this);

		progressBar = (SeekBar) root.findViewById(R.id.play_progress);
		if (progressBar instanceof SeekBar) {
			SeekBar seeker = (SeekBar) progressBar;
			seeker.setOnSeekBarChangeListener(seekListener);
		}
		progressBar.setMax(1000);

		endTimeView = (TextView) root.findViewById(R.id.time);
		currentTimeView = (TextView) root.findViewById(R.id.time_current);
		formatBuilder = new StringBuilder();
		// The formatter writes into formatBuilder, which formatTime empties before each use.
		formatter = new Formatter(formatBuilder, Locale.getDefault());
	}

	/**
	 * Hours appear only when non-zero: 3725000 gives 1:02:05, and 65000 gives 01:05.
	 */
	private String formatTime(int timeMs) {
		int seconds = timeMs / 1000;

		int minutes = seconds / 60;
		seconds %= 60;
		int hours = minutes / 60;
		minutes %= 60;
		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", new Object[] { Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds) }).toString();
		} else {
			return formatter.format("%02d:%02d", new Object[] { Integer.valueOf(minutes), Integer.valueOf(seconds) }).toString();
		}
	}
	
	private void updatePauseEnabled() {
		try {
			if (pauseButton != null && !controller.getPlayer().canPause())
				pauseButton.setEnabled(false);
		} catch (IncompatibleClassChangeError ex) {

		}
	}
	
	/**
	 * While dragging, nothing updates and 0 is returned. Otherwise, 30000 of 120000 ms sets
	 * progress 250, and 40% buffered sets secondary progress 400. A non-positive duration leaves
	 * the bar unchanged.
	 */
	private int updateProgress() {
		int pos;
		
		if (seeking)
			pos = 0;
		else {
			pos = controller.getPlayer().getCurrentPosition();
			int dur = controller.getPlayer().getDuration();
			if (progressBar != null) {
				if (dur > 0) {
					// use long to avoid overflow
					long l = 1000L * pos / dur;
					progressBar.setProgress((int) l);
				}
				int percent = controller.getPlayer().getBufferPercentage();
				progressBar.setSecondaryProgress(percent * 10);
			}

			if (endTimeView != null)
				endTimeView.setText(formatTime(dur));
			if (currentTimeView != null)
				currentTimeView.setText(formatTime(pos));
		}
		return pos;
	}
	
	/**
	 * The play icon and centre button appear only when the host reports media ready and nothing is
	 * playing.
	 */
	private void updatePlayPauseIcon() {
		if (controller.isMediaReady() && !controller.getPlayer().isPlaying()) {
			pauseButton.setImageResource(R.drawable.video_play_icon);
			centerPlayButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setImageResource(R.drawable.video_pause_icon);
			centerPlayButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only user drags seek. Long maths gives duration times progress over 1000, e.g. progress 250
	 * of a 120000 ms video seeks to 30000.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public final void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser)
				return;
			long newposition = (long) controller.getPlayer().getDuration() * progress / 1000L;
			controller.getPlayer().seekTo((int) newposition);
			if (currentTimeView != null)
				currentTimeView.setText(formatTime((int) newposition));
		}

		@Override
		public final void onStartTrackingTouch(SeekBar bar) {
			// An hour-long timeout keeps the overlay up during the drag. The progress loop that
			// show just started is stopped so it cannot move the thumb.
			show(3600000);
			seeking = true;
			handler.removeMessages(2);
		}

		@Override
		public final void onStopTrackingTouch(SeekBar bar) {
			seeking = false;
			updateProgress();
			updatePlayPauseIcon();
			// Restores the default three-second timeout and restarts the progress loop.
			show(3000);
			handler.sendEmptyMessage(2);
		}
	};

	/**
	 * Bound to the creating thread's looper; message 2 refreshes progress and message 1 hides the
	 * overlay.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				updateProgress();
				// The loop ends by itself once hidden, seeking or paused. show restarts it.
				if (!seeking && showing && controller.getPlayer().isPlaying()) {
					msg = obtainMessage(2);
					sendMessageDelayed(msg, 1000L);
				}
				break;

			case 1:
				hide();
				break;
			}
		}
	};

	@Override
	public void disableAutoHide() {
		autoHideEnabled = false;
	}
	
	@Override
	public void show(int timeout) {
		centerOnly = false;
		
		// After disableAutoHide, show does nothing at all.
		if (autoHideEnabled) {
			if (!showing) {
				updateProgress();
				if (pauseButton != null)
					pauseButton.requestFocus();
				updatePauseEnabled();
				controlsLayout.setVisibility(View.VISIBLE);
				root.setVisibility(View.VISIBLE);
				showing = true;
			}
			updatePlayPauseIcon();
			handler.sendEmptyMessage(2);
			// Any earlier hide message is replaced, so only the latest timeout counts; a timeout
			// of 0 or a lock schedules none.
			if (!autoHideLocked && timeout != 0) {
				Message msg = handler.obtainMessage(1);
				handler.removeMessages(1);
				handler.sendMessageDelayed(msg, timeout);
			}
		}
	}
	
	public void setCoverState(boolean fullscreen) {
		if (fullscreen)
			coverButton.setImageResource(R.drawable.video_non_cover_icon);
		else
			coverButton.setImageResource(R.drawable.video_cover_icon);
	}
	
	@Override
	public void showDefault() {
		show(3000);
	}
	
	@Override
	public void setControlsEnabled(boolean enabled) {
		if (pauseButton != null)
			pauseButton.setEnabled(enabled);

		if (progressBar != null)
			progressBar.setEnabled(enabled);
		updatePauseEnabled();
	}

	/**
	 * Makes the next pause or centre click restart playback through the host; any show call clears
	 * the flag.
	 */
	public void showCenterPlay() {
		centerPlayButton.setVisibility(View.VISIBLE);
		centerOnly = true;
	}
	
	@Override
	public void hide() {
		// Cancels only the progress loop; a queued hide message finds showing false and does
		// nothing.
		if (showing) {
			root.setVisibility(View.GONE);
			handler.removeMessages(2);
			showing = false;
		}
	}
	
	@Override
	public void toggle() {
		if (showing)
			hide();
		else
			show(3000);
	}
	
	/**
	 * Pausing drops the pending hide and shows with timeout 0, keeping the overlay up; starting
	 * uses the default timeout.
	 */
	public void togglePlayPause() {
		if (controller.getPlayer().isPlaying()) {
			controller.getPlayer().pause();
			handler.removeMessages(1);
			show(0);
		} else {
			controller.getPlayer().start();
			show(3000);
		}
	}
	
	public void showWithoutTimeout() {
		handler.removeMessages(1);
		show(0);
	}
	
	/**
	 * While locked, show never schedules a hide, so the overlay stays until a show with a timeout
	 * follows unlockAutoHide.
	 */
	public void lockAutoHide() {
		autoHideLocked = true;
		handler.removeMessages(1);
		show(0);
	}
	
	public void unlockAutoHide() {
		autoHideLocked = false;
	}
	
	/**
	 * Reads the bar rather than the player: duration times progress over 1000.
	 */
	public int getCurrentTime() {
		return (int) ((long) controller.getPlayer().getDuration() * progressBar.getProgress() / 1000);
	}
	
	@Override
	public void onClick(View view) {
		
		// Analytics events go out only on the video screen, with an id that depends on fullscreen.
		String eventId = null;
		if (controller.isVideoScreen())
			eventId = controller.isFullscreen() ? "videodetail_fullplayer" : "videodetail_player";
		
		switch (view.getId()) {
		case R.id.pause:
		case R.id.center_play: {
			if (centerOnly) {
				centerPlayButton.setVisibility(View.GONE);
				controller.restartPlayback();
			} else {
				togglePlayPause();
			}
			
			// The label comes from isPlaying after the toggle above.
			if (eventId != null)
				MobclickAgent.onEvent(context, eventId, controller.getPlayer().isPlaying() ? "stop" : "play");
			break;
		}
		case R.id.cover: {
			controller.toggleFullscreen();
			
			if (eventId != null)
				MobclickAgent.onEvent(context, eventId, "full");
			break;
		}
		case R.id.ftwin: {
			
			// When both checks hold, this click only shows the guide and marks it shown; the
			// floating window is not opened.
			if (MainApp.getInstance().shouldShowGuide(8) && DeviceUtil.isMiui()) {
				ConfirmDialog guide = new ConfirmDialog(context);
				guide.setTitleText(context.getResources().getString(R.string.float_guide_title))
					.setContent(context.getResources().getString(R.string.video_window_guide))
					.setConfirmListener(new FloatGuideListener(this))
					.setConfirmText(context.getResources().getString(R.string.float_guide_btn));
				guide.show();
				MainApp.getInstance().markGuideShown(8);
			} else {
				// Without a URI a toast refuses the switch. Otherwise playback is paused, and the
				// position and aspect ratio are saved so the floating window continues from the
				// same point.
				VideoPlayInfo playInfo = controller.getPlayInfo();
				if (playInfo.uri == null)
					Toast.makeText(context, R.string.activity_video_not_ready, Toast.LENGTH_SHORT).show();
				else {
					if (controller.getPlayer().isPlaying()) {
						togglePlayPause();
						playInfo.wasPlaying = true;
					}
					playInfo.position = (int) ((long) controller.getPlayer().getDuration() * progressBar.getProgress() / 1000);
					playInfo.aspectRatio = controller.getPlayer().getAspectRatio();
					FloatVideoWindow.show(playInfo);
					controller.switchToFloatWindow();
				}
			}
			
			
			if (eventId != null)
				MobclickAgent.onEvent(context, eventId, "window");
			break;
		}
		default:
			break;
		}
	}
}
