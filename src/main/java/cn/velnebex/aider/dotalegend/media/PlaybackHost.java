/*
 * Links the player view and control panel to the player, overlay and screen actions.
 */
package cn.velnebex.aider.dotalegend.media;

public interface PlaybackHost {
	VideoPlayer getPlayer();
	void toggleFullscreen();
	void restartPlayback();
	void resumeFromSuspend();
	void switchToFloatWindow();
	PlaybackControls getControls();
	boolean isFullscreen();
	boolean isVideoScreen();
	boolean isMediaReady();
	VideoPlayInfo getPlayInfo();
}
