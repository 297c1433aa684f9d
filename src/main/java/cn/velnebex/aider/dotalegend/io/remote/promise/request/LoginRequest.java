/*
 * Builds the account-and-password login request to /api/user.login and decodes success into an
 * AccountInfo. Callers set both values on the LoginParam from getRequestParam, then call send.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;

import org.codehaus.jackson.type.TypeReference;

public final class LoginRequest extends ApiRequest {
    /**
     * Preloaded through JsonUtil when the class is first initialized.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<AccountInfo>>() {
    };

    static {
        JsonUtil.preload(responseType);
    }

    public LoginRequest() {
        super(new LoginParam());
    }

    /**
     * Same object as getParam, cast to LoginParam.
     */
    public final LoginParam getRequestParam() {
        return (LoginParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.login";
    }

    @Override
    public final SessionParams getParam() {
        return (LoginParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * 接口请求参数类
     */
    public static final class LoginParam implements SessionParams {
        /**
         * 登录用的用户昵称
         */
        String accountName;
        /**
         * 密码
         */
        String password;

        /**
         * Both setters return void; accountName and password stay null until set.
         */
        public final void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public final void setPassword(String password) {
            this.password = password;
        }
    }
}
