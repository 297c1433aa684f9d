/*
 * Receives the outcome of an asynchronous request: a parsed BasePojo on success, or the exception
 * on failure.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.callback;

import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;

public interface Callback<T extends BasePojo> {
	void onSuccess(BasePojo result);
	void onFailure(Exception e);
}
