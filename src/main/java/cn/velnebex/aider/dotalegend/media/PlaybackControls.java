package cn.velnebex.aider.dotalegend.media;

/**
 * Overlay driven by the player. show2 takes a hide timeout in ms, where 0 means stay visible.
 */
public interface PlaybackControls {
	void disableAutoHide();
	void show2(int timeout);
	void showDefault();
	void setControlsEnabled(boolean enabled);
	void hide();
	void toggle();
}
