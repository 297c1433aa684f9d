/*
 * Holds a response envelope of only id, status code and message, checked by checkMissing() once
 * all three are set.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import org.codehaus.jackson.annotate.JsonProperty;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

/**
 * Not final, unlike the other classes here, so it can be extended; any subclass must call this
 * sole constructor, which runs the check.
 */
public class SimpleResponse extends BasePojo {
    public Long id;
    public Integer statusCode;
    public String statusMsg;

    public SimpleResponse(@JsonProperty("id") Long id, @JsonProperty("statusCode") Integer statusCode,
            @JsonProperty("statusMsg") String statusMsg) throws IllegalAccessException, ApiException {
        this.id = id;
        this.statusCode = statusCode;
        this.statusMsg = statusMsg;
        checkMissing();
    }
}
