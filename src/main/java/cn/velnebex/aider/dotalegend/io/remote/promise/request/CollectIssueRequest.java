/*
 * Builds the request to /api/user.collectIssue that marks an item as collected, identified by
 * game, question, item id and item type, and decodes success into a CollectPojo. Callers fill
 * CollectIssueParam through getRequestParam with chained setters and then call send.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.UserSessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.CollectPojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;

import org.codehaus.jackson.type.TypeReference;

public final class CollectIssueRequest extends ApiRequest {
    /**
     * Preloaded through JsonUtil once, when the class initializes, and returned by getSubPojoType
     * for every instance.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<CollectPojo>>() {
    };

    static {
        JsonUtil.preload(responseType);
    }

    public CollectIssueRequest() {
        super(new CollectIssueParam());
    }

    /**
     * Gives the same parameter object as getParam, already cast to CollectIssueParam.
     */
    public final CollectIssueParam getRequestParam() {
        return (CollectIssueParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.collectIssue";
    }

    @Override
    public final SessionParams getParam() {
        return (CollectIssueParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * 接口请求参数类
     */
    public static final class CollectIssueParam extends UserSessionParams {
        /**
         * 游戏id
         */
        int gameId;
        /**
         * 问句id
         */
        long questionId;
        /**
         * 收藏id
         */
        long issueId;
        /**
         * 收藏id所属type
         */
        int issueType;

        public final CollectIssueParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public final CollectIssueParam setIssueId(long issueId) {
            this.issueId = issueId;
            return this;
        }

        /**
         * Any int is stored; nothing here checks issueType against the real type of the item.
         */
        public final CollectIssueParam setIssueType(int issueType) {
            this.issueType = issueType;
            return this;
        }

        public final CollectIssueParam setQuestionId(long questionId) {
            this.questionId = questionId;
            return this;
        }
    }
}
