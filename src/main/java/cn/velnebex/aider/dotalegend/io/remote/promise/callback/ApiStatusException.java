/*
 * Checked exception that pairs a failure message with a public numeric status code; the
 * no-argument form leaves the code at zero.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.callback;

public final class ApiStatusException extends Exception {
    public ApiStatusException() {
        super();
    }

	public ApiStatusException(String desp, int statusCode) {
		super(desp);
		this.statusCode = statusCode;
	}

	public int statusCode;

}
