/*
 * Checked exception for API and JSON parsing failures, carrying only a message.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.callback;

public final class ApiException extends Exception {
    public ApiException() {
        super();
    }

	public ApiException(String desp) {
		super(desp);
	}
}
