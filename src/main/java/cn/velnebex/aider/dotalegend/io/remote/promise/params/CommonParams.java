/*
 * Collects app and device identity once, at construction, and formats it as a single header value.
 * toMujiHeader writes a fixed prefix and then each field as a name/value pair joined by a slash.
 * The pairs are separated by single spaces, so a reader can split on spaces and then on the first
 * slash.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.params;

import cn.velnebex.aider.dotalegend.util.AppInfo;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;

/**
 * 通用属性
 */
public final class CommonParams {
	final int vc;
	final String vn;
	final long build;

    final String uuid;
	final String imei;
	final String os;
	final int osSdk;
	final String ch;
	final String caller;

	public CommonParams() {
        vc = AppInfo.getVersionCode();
		vn = AppInfo.getVersionName();
        build = 1413338614118L;

        uuid = DeviceUtil.getUuid();
		imei = DeviceUtil.getDeviceId();
		os = "android";
		osSdk = DeviceUtil.getSdkVersion();
		ch = AppInfo.getChannel();
		caller = AppInfo.getPackageName();
	}

	/**
	 * Example output starts with Muji-Common-Value=caller/<package> vn/<versionName> and ends with
	 * osSdk/<sdk>, with no space after the last pair.
	 */
	public final String toMujiHeader() {
		StringBuilder builder = new StringBuilder();
        builder.append("Muji-Common-Value=")
                .append("caller").append("/").append(caller).append(" ")
                .append("vn").append("/").append(vn).append(" ")
                .append("vc").append("/").append(vc).append(" ")
                .append("ch").append("/").append(ch).append(" ")
                .append("imei").append("/").append(imei).append(" ")
                .append("os").append("/").append(os).append(" ")
                .append("uuid").append("/").append(uuid).append(" ")
                .append("build").append("/").append(build).append(" ")
                .append("osSdk").append("/").append(osSdk)
        ;

		return builder.toString();
	}
}
