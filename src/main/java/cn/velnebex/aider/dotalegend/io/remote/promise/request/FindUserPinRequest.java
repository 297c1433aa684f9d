/*
 * Builds the request to /api/user.findUserPin that carries only an account name; no reply type is
 * given, so success yields an empty BasePojo.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;

import org.codehaus.jackson.type.TypeReference;

public final class FindUserPinRequest extends ApiRequest {
    public FindUserPinRequest() {
        super(new FindUserPinParam());
    }

    public final FindUserPinParam getRequestParam() {
        return (FindUserPinParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.findUserPin";
    }

    @Override
    public final SessionParams getParam() {
        return (FindUserPinParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        // Null makes doPost skip the typed decode after a success code.
        return null;
    }

    /**
     * 接口请求参数类
     */
    public static final class FindUserPinParam  implements SessionParams {
        /**
         * FindUserPinParam implements SessionParams directly instead of extending
         * UserSessionParams.
         */
        String accountName;

        public final FindUserPinParam setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }
    }
}
