/*
 * Playback contract that the control panel and host call and CoolVideoView implements. Positions
 * and durations are in milliseconds, and getAspectRatio gives width over height for the floating
 * window.
 */
package cn.velnebex.aider.dotalegend.media;

import android.media.MediaPlayer;

public interface VideoPlayer {

	public void start();

	public void seekTo(int pos);

	public void pause();

	public int getDuration();

	public int getCurrentPosition();

	public boolean isPlaying();

	public int getBufferPercentage();

	public boolean canPause();
	
	public float getAspectRatio();
	
	public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener);
	
	public void setOnSuspendListener(CoolVideoView.SuspendListener onSuspendListener);
	
}
