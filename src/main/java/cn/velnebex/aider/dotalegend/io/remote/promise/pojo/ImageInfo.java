/*
 * Carries an image URL, width, height, a despWord text and a tag list, all taken from JSON by
 * annotated constructor parameters and checked by checkMissing() after assignment.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

public final class ImageInfo extends BasePojo {
    public String imgUrl;
    public Integer width;
    public Integer height;
    public String despWord;
    /**
     * Elements stay untyped as Object, and the list reference passed in is stored as is, so later
     * changes to that list show here.
     */
    public List<Object> floatTagList;

    public ImageInfo(@JsonProperty("imgUrl") String imgUrl, @JsonProperty("width") Integer width,
            @JsonProperty("height") Integer height, @JsonProperty("despWord") String despWord,
            @JsonProperty("floatTagList") List<Object> floatTagList) throws IllegalAccessException, ApiException {
        this.imgUrl = imgUrl;
        this.width = width;
        this.height = height;
        this.despWord = despWord;
        this.floatTagList = floatTagList;
        checkMissing();
    }
}
