/*
 * Builds the paged request to /api/user.pullNoticeList from a plain UserSessionParams plus the
 * page object from PagedApiRequest, and decodes success into a PagedListPojo of NoticePojo.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.PagedApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.UserSessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.NoticePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.PagedListPojo;

import org.codehaus.jackson.type.TypeReference;

public final class PullNoticeListRequest extends PagedApiRequest {
    /**
     * The data part is a PagedListPojo wrapping NoticePojo items; it is preloaded once in the
     * static block.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<PagedListPojo<NoticePojo>>>() {
    };

    static {
        JsonUtil.preload(responseType);
    }

    /**
     * No getRequestParam is offered; paging is changed through getPage or setPage.
     */
    public PullNoticeListRequest() {
        super(new UserSessionParams());
    }


    @Override
    protected final String getApiPath() {
        return "/api/user.pullNoticeList";
    }

    @Override
    public final SessionParams getParam() {
        return (UserSessionParams) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

}
