package cn.velnebex.aider.dotalegend.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.page.section.LoginSection;

import com.umeng.analytics.MobclickAgent;

/**
 * 包含登录与注册功能的页面；
 */
public class LoginPlazaPage extends BaseActivity {
	// 传递登录结果统计事件名的Intent参数键；
	public static String eventNameKey = "eventName";
	private String eventName;
	
	@Override
	protected final void handleLocalBroadcast(Context context, Intent intent) { 
		super.handleLocalBroadcast(context, intent);

		String action = intent.getAction();
		// A login or logout closes the page and reports "ok" for the caller's event.
		if(action.equals("local.USER_STATE_CHANGE_ACTION")){
			finish();
			if(!TextUtils.isEmpty(eventName)){
				MobclickAgent.onEvent(this, eventName, "ok");
			}
		}
	}
	
	@Override
	public void onClick(View view){
		switch (view.getId()) {
		// Leaving by the first button reports "unlogin". Nothing is reported when no event name
		// was passed in.
		case R.id.first_mixed_btn:
			finish();
			if(!TextUtils.isEmpty(eventName)){
				MobclickAgent.onEvent(this, eventName, "unlogin");
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This may be null. Events are sent only when a name was passed.
		eventName = getIntent().getStringExtra(LoginPlazaPage.eventNameKey);
		
		// 页面整体布局；
		setupPage(MainApp.getInstance().getResources().getString(R.string.page_title_login), 
				new LoginSection(this), new int[]{R.drawable.go_back_icon});
		
		// 用户登录/注销事件；
		registerLocalAction("local.USER_STATE_CHANGE_ACTION");
	}
}
