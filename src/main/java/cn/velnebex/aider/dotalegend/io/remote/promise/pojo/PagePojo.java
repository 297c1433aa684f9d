/*
 * Paging metadata from the server: total and current item counts and page numbers, each passed to
 * the annotated Jackson constructor as null when absent, after which checkMissing runs.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

import org.codehaus.jackson.annotate.JsonProperty;

public final class PagePojo<T> extends BasePojo {
    public Integer totalCount;
    public Integer currCount;
    public Integer totalPage;
    public Integer currPage;

    public PagePojo(
            @JsonProperty("totalCount") Integer totalCount
            ,@JsonProperty("currCount") Integer currCount
            ,@JsonProperty("totalPage") Integer totalPage
            ,@JsonProperty("currPage") Integer currPage
    )
            throws IllegalAccessException, ApiException {
        this.totalCount = totalCount;
        this.currCount = currCount;
        this.totalPage = totalPage;
        this.currPage = currPage;

        checkMissing();
    }
}
