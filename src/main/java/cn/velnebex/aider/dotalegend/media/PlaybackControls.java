package cn.velnebex.aider.dotalegend.media;

/**
 * Overlay driven by the player. show takes a hide timeout in ms, where 0 means stay visible.
 */
public interface PlaybackControls {
	void disableAutoHide();
	void show(int timeout);
	void showDefault();
	void setControlsEnabled(boolean enabled);
	void hide();
	void toggle();
}
