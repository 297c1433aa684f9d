/*
 * Builds the login request for a third-party account, /api/user.loginByOther, from the platform
 * name and a map of that platform's user data, and decodes success into an AccountInfo, the same
 * reply type as LoginRequest.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;

import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public final class LoginByOtherRequest extends ApiRequest {
    /**
     * Preloaded once in the static block when the class initializes.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<AccountInfo>>() {
    };

    static {
        JsonUtil.preload(responseType);
    }

    public LoginByOtherRequest() {
        super(new LoginByOtherParam());
    }

    public final LoginByOtherParam getRequestParam() {
        return (LoginByOtherParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.loginByOther";
    }

    @Override
    public final SessionParams getParam() {
        return (LoginByOtherParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * 接口请求参数类
     */
    public static final class LoginByOtherParam implements SessionParams {
        /**
         * 第三方平台名
         */
        String platformName;
        /**
         * 第三方平台用户信息
         */
        Map<String, Object> platformInfo;

        /**
         * Stores the caller's map itself, so changes made to it before send are still seen.
         */
        public final void setPlatformInfo(Map<String, Object> platformInfo) {
            this.platformInfo = platformInfo;
        }

        /**
         * Setters return void and do not chain.
         */
        public final void setPlatformName(String platformName) {
            this.platformName = platformName;
        }
    }
}
