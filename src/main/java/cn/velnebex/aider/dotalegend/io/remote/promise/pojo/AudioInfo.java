/*
 * Describes one audio attachment read from JSON: each constructor parameter is bound to the
 * property named in its annotation, stored in the matching public field, and then passed through
 * the inherited checkMissing(), whose exceptions propagate to the caller.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import org.codehaus.jackson.annotate.JsonProperty;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

public final class AudioInfo extends BasePojo {
    public Integer no;
    public Long size;
    public Long seconds;
    public String key;
    public String fileId;
    public String src;

    public AudioInfo(@JsonProperty("no") Integer no, @JsonProperty("size") Long size,
            @JsonProperty("seconds") Long seconds, @JsonProperty("key") String key,
            @JsonProperty("fileId") String fileId, @JsonProperty("src") String src)
                    throws IllegalAccessException, ApiException {
        this.no = no;
        this.size = size;
        this.seconds = seconds;
        this.key = key;
        this.fileId = fileId;
        this.src = src;
        checkMissing();
    }
}
