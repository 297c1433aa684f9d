/*
 * Pairs paging metadata with one page of items. Jackson knows the element type of list only
 * through the full generic type given at parse time, such as a TypeReference; with a raw class,
 * the elements are not built as T.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import java.util.List;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

import org.codehaus.jackson.annotate.JsonProperty;

public final class PagedListPojo<T extends BasePojo> extends BasePojo {
    public PagePojo page;
    public List<T> list;

    public PagedListPojo(
            @JsonProperty("page") PagePojo page
            ,@JsonProperty("list") List<T> list
    )
            throws IllegalAccessException, ApiException {
        this.page = page;
        this.list = list;

        checkMissing();
    }
}
