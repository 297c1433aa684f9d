/*
 * Confirm handler for the floating-window guide that VideoControlPanel shows: it opens this app's
 * system settings page with the panel's context and records an analytics event.
 */
package cn.velnebex.aider.dotalegend.media;

import android.content.DialogInterface;

import cn.velnebex.aider.dotalegend.util.PackageUtils;

import com.umeng.analytics.MobclickAgent;

final class FloatGuideListener implements android.content.DialogInterface.OnClickListener {

	final VideoControlPanel panel;

	FloatGuideListener(VideoControlPanel videoControlPanel) {
		panel = videoControlPanel;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		PackageUtils.openAppSettings(panel.context, panel.context.getPackageName());
		MobclickAgent.onEvent(panel.context, "videodetail_floatwmiui");
	}
}
