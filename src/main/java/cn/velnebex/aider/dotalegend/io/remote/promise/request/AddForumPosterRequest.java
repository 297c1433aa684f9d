/*
 * Builds the request that posts a forum entry to /api/forum.addForumPoster and decodes a
 * successful reply into a SuccessResult. Callers fetch the typed parameter object with
 * getRequestParam, fill it with chained setters, and then call send. A post can carry images as
 * PosterTagImage items, whose imgKey is kept locally but left out of the JSON.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.UserSessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.SuccessResult;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.type.TypeReference;

public final class AddForumPosterRequest extends ApiRequest {
    /**
     * Shared by all instances; the static block passes it to JsonUtil.preload when the class is
     * first initialized, before any request is sent.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<SuccessResult>>() {
    };

    static {
        //预加载一些东西
        JsonUtil.preload(responseType);
    }

    public AddForumPosterRequest() {
        super(new AddForumPosterParam());
    }

    /**
     * Returns the same object that getParam returns, already typed so the chained setters can be
     * used without a cast.
     */
    public final AddForumPosterParam getRequestParam() {
        return (AddForumPosterParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/forum.addForumPoster";
    }

    @Override
    public final SessionParams getParam() {
        return (AddForumPosterParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * 接口请求参数类
     */
    public static final class AddForumPosterParam extends UserSessionParams {
        /**
         * 帖子标题
         */
        String title;
        /**
         * 帖子类型
         */
        int type = COMPLEX_TYPE;
        /**
         * 游戏id
         */
        int gameId;
        /**
         * 观点
         */
        int opinion;
        /**
         * 帖子正文
         */
        String content;
        /**
         * 主贴帖子id
         */
        long primaryId;
        /**
         * The setter stores the caller's array itself, so later changes to that array show up in
         * the request.
         */
        int[] invalidIds;
        /**
         * 提交图片列表
         */
        ArrayList<PosterTagImage> tagImageList;

        public final ArrayList<PosterTagImage> getTagImageList() {
            return tagImageList;
        }

        /**
         * Returns COMPLEX_TYPE (3) unless setType was called.
         */
        public final int getType() {
            return type;
        }

        /**
         * Every setter returns this parameter object so calls can be chained, for example
         * setTitle(t).setContent(c).setGameId(g).
         */
        public final AddForumPosterParam setContent(String content) {
            this.content = content;
            return this;
        }

        public final AddForumPosterParam setGameId(int gameId) {
            this.gameId = gameId;
            return this;
        }

        public final AddForumPosterParam setInvalidIds(int[] invalidIds) {
            this.invalidIds = invalidIds;
            return this;
        }

        /**
         * opinion defaults to 0, the same value as NEGATIVE_OPINION, so leaving it unset is the
         * same as choosing the negative opinion.
         */
        public final AddForumPosterParam setOpinion(int opinion) {
            this.opinion = opinion;
            return this;
        }

        public final AddForumPosterParam setPrimaryId(long primaryId) {
            this.primaryId = primaryId;
            return this;
        }

        /**
         * Takes a raw ArrayList and stores it as the list of PosterTagImage items; the element
         * types are not checked here.
         */
        public final AddForumPosterParam setTagImageList(ArrayList tagImageList) {
            this.tagImageList = tagImageList;
            return this;
        }

        public final AddForumPosterParam setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Any int is accepted; QUESTION_TYPE, EVENT_TYPE and COMPLEX_TYPE below are the named
         * values.
         */
        public final AddForumPosterParam setType(int type) {
            this.type = type;
            return this;
        }

        /**
         * 问句类型
         */
        public static final int QUESTION_TYPE = 1;
        /**
         * 事件类型
         */
        public static final int EVENT_TYPE =2;
        /**
         * 综合类型
         */
        public static final int COMPLEX_TYPE = 3;
        /**
         * 正面观点
         */
        public static final int POSITIVE_OPINION = 1;
        /**
         * 负面观点
         */
        public static final int NEGATIVE_OPINION =0;

    }

    /**
     * 提交图片帖项
     */
    @JsonIgnoreProperties("imgKey")
    public static final class PosterTagImage implements SessionParams {
        int imgId;
        /**
         * 图片key
         */
        String imgKey;
        /**
         * 描述字句
         */
        String despWord;
        /**
         * 浮动标签信息
         */
        ArrayList<Object> floatTagList;

        public final int getImgId() {
            return imgId;
        }

        public final String getImgKey() {
            return imgKey;
        }

        public final PosterTagImage setDespWord(String despWord) {
            this.despWord = despWord;
            return this;
        }

        /**
         * Stores the raw list as given; its entries are plain Objects.
         */
        public final PosterTagImage setFloatTagList(ArrayList floatTagList) {
            this.floatTagList = floatTagList;
            return this;
        }

        public final PosterTagImage setImgId(int imgId) {
            this.imgId = imgId;
            return this;
        }

        /**
         * imgKey can be set and read here, but the class annotation makes Jackson skip it, so it
         * is not written to JSON.
         */
        public final PosterTagImage setImgKey(String imgKey) {
            this.imgKey = imgKey;
            return this;
        }
    }
}
