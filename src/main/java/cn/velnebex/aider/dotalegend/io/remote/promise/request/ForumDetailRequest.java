/*
 * Builds the request to /api/forum.getForumDetailInfo with a forum id, a game id and three int
 * flags, and decodes success into an AppPojo. Callers set the fields through getRequestParam
 * before calling send.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AppPojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;

import org.codehaus.jackson.type.TypeReference;

public final class ForumDetailRequest extends ApiRequest {
    /**
     * Preloaded once by the static block and reused by every instance.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<AppPojo>>() {
    };

    static {
        JsonUtil.preload(responseType);
    }

    public ForumDetailRequest() {
        super(new ForumDetailParam());
    }

    public final ForumDetailParam getRequestParam() {
        return (ForumDetailParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/forum.getForumDetailInfo";
    }

    @Override
    public final SessionParams getParam() {
        return (ForumDetailParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * 接口请求参数类
     */
    public static final class ForumDetailParam  implements SessionParams {
        /**
         * All five fields are ints that stay 0 until they are set.
         */
        int forumId;
        int fillBasic;
        int tabVisible;
        int gameId;
        int typeVisible;

        /**
         * Unlike the chained setters of several other parameter classes here, these return void,
         * so each call must be a separate statement.
         */
        public final void setFillBasic(int fillBasic) {
            this.fillBasic = fillBasic;
        }

        public final void setForumId(int forumId) {
            this.forumId = forumId;
        }

        public final void setGameId(int gameId) {
            this.gameId = gameId;
        }

        public final void setTabVisible(int tabVisible) {
            this.tabVisible = tabVisible;
        }

        public final void setTypeVisible(int typeVisible) {
            this.typeVisible = typeVisible;
        }
    }
}
