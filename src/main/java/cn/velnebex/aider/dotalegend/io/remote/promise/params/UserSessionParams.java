/*
 * Supplies the session id and user id for requests, reading the current account from the
 * application on every call so the values follow login state.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.params;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 用户会话类请求参数的基类,此类请求需要在请求增加会话层的参数,如uid和sid
 */

@JsonIgnoreProperties("userInfo")
public class UserSessionParams implements SessionParams {
	public String getSid() {
		AccountInfo info = MainApp.getInstance().getAccount();
		// With no account, the sid is empty and getUid returns 0.
		return info == null ? "" : info.sid;
	}

	public int getUid() {
		AccountInfo info = MainApp.getInstance().getAccount();
		return info == null ? 0 : info.uid;
	}
}
