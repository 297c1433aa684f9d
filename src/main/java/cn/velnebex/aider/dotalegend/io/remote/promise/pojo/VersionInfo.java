/*
 * Holds version data read from JSON: the existNew and version integers, an image URL and two Long
 * time values, stored as given and then checked by the inherited checkMissing().
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import org.codehaus.jackson.annotate.JsonProperty;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

public final class VersionInfo extends BasePojo {
    public Integer existNew;
    public Integer version;
    public String imageUrl;
    /**
     * Both time values are kept as raw Long values, with no conversion and no ordering check
     * between them.
     */
    public Long effectTime;
    public Long invalidTime;

    public VersionInfo(@JsonProperty("existNew") Integer existNew, @JsonProperty("version") Integer version,
            @JsonProperty("imageUrl") String imageUrl, @JsonProperty("effectTime") Long effectTime,
            @JsonProperty("invalidTime") Long invalidTime)
                    throws IllegalAccessException, ApiException {
        this.existNew = existNew;
        this.version = version;
        this.imageUrl = imageUrl;
        this.effectTime = effectTime;
        this.invalidTime = invalidTime;
        checkMissing();
    }
}
