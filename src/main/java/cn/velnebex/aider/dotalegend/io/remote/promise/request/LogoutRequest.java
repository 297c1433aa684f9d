/*
 * Builds the /api/user.logout request from a plain UserSessionParams with no extra fields; it has
 * no reply type, so success yields an empty BasePojo.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.UserSessionParams;

import org.codehaus.jackson.type.TypeReference;

public final class LogoutRequest extends ApiRequest {
    public LogoutRequest() {
        super(new UserSessionParams());
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.logout";
    }

    @Override
    public final SessionParams getParam() {
        // The cast is to the base UserSessionParams, because no subclass is used.
        return (UserSessionParams) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return null;
    }
}
