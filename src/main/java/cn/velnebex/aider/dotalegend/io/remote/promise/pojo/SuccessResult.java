/*
 * Wraps a single successId read from JSON and passes it through the inherited checkMissing() right
 * after assignment, letting its exceptions propagate.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import org.codehaus.jackson.annotate.JsonProperty;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

public final class SuccessResult extends BasePojo {
    public Long successId;

    public SuccessResult(@JsonProperty("successId") Long successId)
            throws IllegalAccessException, ApiException {
        this.successId = successId;
        checkMissing();
    }
}
