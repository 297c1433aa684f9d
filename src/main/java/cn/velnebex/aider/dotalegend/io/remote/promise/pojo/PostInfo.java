/*
 * Describes a post, built either locally from just a type and title or from JSON through the
 * annotated constructor, which alone calls checkMissing() after setting all eight fields.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import org.codehaus.jackson.annotate.JsonProperty;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

public final class PostInfo extends BasePojo {
    public Integer type;
    public String title;
    public String gameName;
    public Long guideId;
    public Integer gameId;
    public Integer userId;
    public String nickName;
    public Long questionId;

    /**
     * Leaves the other six fields null and skips checkMissing().
     */
    public PostInfo(Integer type, String title) {
        this.type = type;
        this.title = title;
    }

    /**
     * Takes title before type, the reverse of the two-argument constructor, so direct Java callers
     * must mind the order; JSON binding goes by the annotated names instead.
     */
    public PostInfo(@JsonProperty("title") String title, @JsonProperty("type") Integer type,
            @JsonProperty("gameName") String gameName, @JsonProperty("guideId") Long guideId,
            @JsonProperty("gameId") Integer gameId, @JsonProperty("userId") Integer userId,
            @JsonProperty("nickName") String nickName, @JsonProperty("questionId") Long questionId)
                    throws IllegalAccessException, ApiException {
        this.title = title;
        this.type = type;
        this.gameName = gameName;
        this.guideId = guideId;
        this.gameId = gameId;
        this.userId = userId;
        this.nickName = nickName;
        this.questionId = questionId;
        checkMissing();
    }
}
