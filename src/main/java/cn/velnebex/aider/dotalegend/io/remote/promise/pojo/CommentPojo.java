/*
 * Response holding the id of a comment, which Jackson supplies to the annotated constructor.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

import org.codehaus.jackson.annotate.JsonProperty;

public final class CommentPojo extends BasePojo {
	public Long commentId;
	/**
	 * Not a constructor parameter, so it stays empty unless it is set after construction.
	 */
	public String content = "";

	public CommentPojo(
			@JsonProperty("commentId") Long commentId
	)
            throws IllegalAccessException, ApiException {
		this.commentId = commentId;

        checkMissing();
	}
}
