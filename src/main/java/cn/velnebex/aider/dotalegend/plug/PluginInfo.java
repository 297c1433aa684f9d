/*
 * Holds the description of a downloadable plugin read from a JSON object; launchPlugin and
 * PlugInstallCallback read its public fields. Keys are matched by exact name and unknown keys are
 * skipped. A key that is absent leaves its field null.
 */
package cn.velnebex.aider.dotalegend.plug;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class PluginInfo {
	public String appName;
	public String packageName;
	public Integer versionCode;
	public Long size;
	public String description;
	public String downloadUrl;
	public String className;

	public PluginInfo(JSONObject json) throws JSONException {
		// A value of the wrong type, such as text under "versionCode", makes the org.json getter
		// throw JSONException, which the constructor passes on to its caller.
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			if ("appName".equals(key))
				appName = json.getString(key);
			else if ("packageName".equals(key))
				packageName = json.getString(key);
			else if ("versionCode".equals(key))
				versionCode = json.getInt(key);
			else if ("size".equals(key))
				size = json.getLong(key);
			else if ("downloadUrl".equals(key))
				downloadUrl = json.getString(key);
			else if ("description".equals(key))
				description = json.getString(key);
		}
	}
}
