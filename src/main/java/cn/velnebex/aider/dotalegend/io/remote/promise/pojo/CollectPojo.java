/*
 * Response holding a collect id; Jackson builds it through the annotated constructor, which
 * receives null when collectId is absent and then runs checkMissing.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

import org.codehaus.jackson.annotate.JsonProperty;

public final class CollectPojo extends BasePojo {
	public Long collectId;

	public CollectPojo(
			@JsonProperty("collectId") Long collectId
	)
            throws IllegalAccessException, ApiException {
		this.collectId = collectId;

        checkMissing();
	}
}
