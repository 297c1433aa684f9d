/*
 * Adds a paging object to a request; each instance starts with a fresh PagingParams that callers
 * can change through getPage or replace through setPage.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise;

import cn.velnebex.aider.dotalegend.io.remote.promise.params.PagingParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;

public abstract class PagedApiRequest extends ApiRequest {
    PagingParams page;

    protected PagedApiRequest(SessionParams param) {
        super(param);
        page = new PagingParams();
    }

    public PagingParams getPage() {
        return page;
    }

    public void setPage(PagingParams page) {
        this.page = page;
    }
}
