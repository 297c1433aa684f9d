/*
 * Builds the request to /api/video.getResolvedInfoList from a URL and a type string, and decodes
 * success into a PagedListPojo of AudioInfo items. Callers fill VideoResolvedInfoParam through
 * getRequestParam and then call send.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AudioInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.PagedListPojo;

import org.codehaus.jackson.type.TypeReference;

public final class VideoResolvedInfoRequest extends ApiRequest {
    /**
     * Declares AudioInfo as the list item type; it is preloaded once in the static block.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<PagedListPojo<AudioInfo>>>() {
    };

    static {
        JsonUtil.preload(responseType);
    }

    public VideoResolvedInfoRequest() {
        super(new VideoResolvedInfoParam());
    }

    /**
     * Same object as getParam, cast so the setters can be chained.
     */
    public final VideoResolvedInfoParam getRequestParam() {
        return (VideoResolvedInfoParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/video.getResolvedInfoList";
    }

    @Override
    public final SessionParams getParam() {
        return (VideoResolvedInfoParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * 接口请求参数类
     */
    public static final class VideoResolvedInfoParam implements SessionParams {
        /**
         * 地址
         */
        String url;
        /**
         * 类型
         */
        String type;

        /**
         * type is a String here, unlike the int types of the other parameter classes; both fields
         * stay null until set.
         */
        public final VideoResolvedInfoParam setType(String type) {
            this.type = type;
            return this;
        }

        public final VideoResolvedInfoParam setUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
