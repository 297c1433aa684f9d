/*
 * Hosts one plugin screen inside a single host activity. onCreate reads the "target_cls" extra and
 * asks the running PluginLoader to build that zone; every later lifecycle call, key event and
 * activity result is then passed on to the zone. The activity relies on PlugManager already
 * holding a current plugin. It finishes at once when there is none, when the extra is missing, or
 * when the zone cannot be built. onStart and onStop also raise and lower the loader's reference
 * count, which decides whether the browser engine context points at the plugin or the host.
 */
package cn.velnebex.aider.dotalegend.plug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.ralnodor.iplug.IBaseZone;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;

public class PlugActivity extends Activity {
	/**
	 * The plugin screen driving this activity. It stays null when onCreate finished early, and
	 * onDestroy uses that to show the failure toast instead of forwarding.
	 */
	private IBaseZone zone;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		zone.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PluginLoader loader = PlugManager.getCurrentPlugin();
		if (loader == null) {
			CrashLogger.logError("no plugin instance running");
			finish();
		} else {
			String targetCls = getIntent().getStringExtra("target_cls");
			if (targetCls == null) {
				CrashLogger.logError("plug activity get target_cls failed");
				finish();
			} else {
				zone = loader.loadZone(this, targetCls);
				if (zone == null) {
					finish();
				} else zone.onCreate(savedInstanceState);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (zone == null)
			Toast.makeText(this, R.string.plug_activity_failed, Toast.LENGTH_SHORT).show();
		else zone.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The zone sees the key first; the host's default handling runs only when the zone returns
		// false.
		return zone.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		zone.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		zone.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		zone.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		zone.onStart();
		PlugManager.getCurrentPlugin().adjustRefCount(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		zone.onStop();
		PlugManager.getCurrentPlugin().adjustRefCount(false);
	}
}
