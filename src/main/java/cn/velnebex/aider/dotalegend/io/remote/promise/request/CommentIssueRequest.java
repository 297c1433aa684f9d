/*
 * Builds the request to /api/comment.commentIssue that posts a comment on an item, or a reply
 * under an earlier comment, and decodes success into a CommentPojo. Callers set the target through
 * the chained setters of getRequestParam, naming its type with one of the constants at the end of
 * CommentIssueParam, then call send.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.UserSessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.CommentPojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;

import org.codehaus.jackson.type.TypeReference;

public final class CommentIssueRequest extends ApiRequest {
    /**
     * Preloaded once through JsonUtil in the static block and shared by all instances.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<CommentPojo>>() {
    };

    static {
        JsonUtil.preload(responseType);
    }

    public CommentIssueRequest() {
        super(new CommentIssueParam());
    }

    /**
     * Returns the stored parameter object typed as CommentIssueParam so setters chain, for example
     * setGameId(g).setIssueId(i).setComment(c).
     */
    public final CommentIssueParam getRequestParam() {
        return (CommentIssueParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/comment.commentIssue";
    }

    @Override
    public final SessionParams getParam() {
        return (CommentIssueParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * 接口请求参数类
     */
    public static final class CommentIssueParam extends UserSessionParams {
        /**
         * 游戏id
         */
        int gameId;
        /**
         * 问句id
         */
        long questionId;
        /**
         * 回复目标id
         */
        long issueId;
        /**
         * 回复目标类型
         */
        int issueType;
        /**
         * 评论内容
         */
        String comment;
        /**
         * 被回复id
         */
        int parentUserId;
        /**
         * 回复上一层id
         */
        long parentCommentId;

        public final CommentIssueParam setComment(String comment) {
            this.comment = comment;
            return this;
        }

        public final CommentIssueParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public final CommentIssueParam setIssueId(long issueId) {
            this.issueId = issueId;
            return this;
        }

        /**
         * Any int is stored; the constants below are the named values, and the default 0 equals
         * GUIDE_TYPE.
         */
        public final CommentIssueParam setIssueType(int issueType) {
            this.issueType = issueType;
            return this;
        }

        /**
         * parentUserId and parentCommentId both stay 0 unless they are set.
         */
        public final CommentIssueParam setParentCommentId(long parentCommentId) {
            this.parentCommentId = parentCommentId;
            return this;
        }

        public final CommentIssueParam setParentUserId(int parentUserId) {
            this.parentUserId = parentUserId;
            return this;
        }

        public final CommentIssueParam setQuestionId(long questionId) {
            this.questionId = questionId;
            return this;
        }

        /**
         * The values are not in order, and 2 and 3 have no name here.
         */
        public static final int JOKE_TYPE = 5;
        public static final int NEWGAME_TYPE = 4;
        public static final int POSTER_TYPE = 1;
        public static final int GUIDE_TYPE = 0;
        public static final int VIDEO_TYPE = 6;
        public static final int WIKI_TYPE = 7;
    }
}
