/*
 * Builds the request to /api/forum.getTagImgListInPoster for the tagged images of a post,
 * identified by game, main post, post id and a type, and decodes success into a PagedListPojo of
 * ImageInfo. It extends ApiRequest and not PagedApiRequest, so it carries no page object.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.ImageInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.PagedListPojo;

import org.codehaus.jackson.type.TypeReference;

public final class TagImageListRequest extends ApiRequest {
    /**
     * Preloaded once in the static block and shared by all instances.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<PagedListPojo<ImageInfo>>>() {
    };

    static {
        JsonUtil.preload(responseType);
    }

    public TagImageListRequest() {
        super(new TagImageListParam());
    }

    public final TagImageListParam getRequestParam() {
        return (TagImageListParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/forum.getTagImgListInPoster";
    }

    @Override
    public final SessionParams getParam() {
        return (TagImageListParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * 接口请求参数类
     */
    public static final class TagImageListParam implements SessionParams {
        /**
         * 主贴
         */
        public static final int PRIMARY_TYPE = 1;
        /**
         * 回复
         */
        public static final int REPOSTER_TYPE = 2;

        /**
         * 游戏Id
         */
        int gameId;
        /**
         * 相关主贴Id
         */
        long primaryId;
        /**
         * 类型
         */
        int type;
        /**
         * 帖子Id
         */
        long posterId;

        /**
         * Setters return this, so a caller can write
         * setGameId(g).setPrimaryId(p).setType(PRIMARY_TYPE).
         */
        public final TagImageListParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public final TagImageListParam setPosterId(long posterId) {
            this.posterId = posterId;
            return this;
        }

        public final TagImageListParam setPrimaryId(long primaryId) {
            this.primaryId = primaryId;
            return this;
        }

        /**
         * Any int is stored; PRIMARY_TYPE (1) and REPOSTER_TYPE (2) are the named values, and the
         * default 0 matches neither.
         */
        public final TagImageListParam setType(int type) {
            this.type = type;
            return this;
        }
    }
}
