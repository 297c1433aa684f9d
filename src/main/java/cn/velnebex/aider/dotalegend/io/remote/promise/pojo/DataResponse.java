/*
 * Wraps a response envelope of id, status code, message and a payload of type T, built from JSON
 * and checked by checkMissing() once all four fields are set.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import org.codehaus.jackson.annotate.JsonProperty;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

public final class DataResponse<T extends BasePojo> extends BasePojo {
    public Long id;
    public Integer statusCode;
    public String statusMsg;
    /**
     * Declared as BasePojo rather than T, so readers must cast it back to the payload type.
     */
    public BasePojo data;

    public DataResponse(@JsonProperty("id") Long id, @JsonProperty("statusCode") Integer statusCode,
            @JsonProperty("statusMsg") String statusMsg, @JsonProperty("data") T data)
                    throws IllegalAccessException, ApiException {
        this.id = id;
        this.statusCode = statusCode;
        this.statusMsg = statusMsg;
        this.data = data;
        checkMissing();
    }
}
