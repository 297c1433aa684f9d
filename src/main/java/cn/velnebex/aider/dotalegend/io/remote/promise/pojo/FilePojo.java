/*
 * Response carrying a file id; Jackson builds it through the annotated constructor, which receives
 * null if fileId is missing and then calls checkMissing.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

import org.codehaus.jackson.annotate.JsonProperty;

public final class FilePojo extends BasePojo {
	public Integer fileId;

	public FilePojo(
			@JsonProperty("fileId") Integer fileId
	)
            throws IllegalAccessException, ApiException {
		this.fileId = fileId;

        checkMissing();
	}
}
