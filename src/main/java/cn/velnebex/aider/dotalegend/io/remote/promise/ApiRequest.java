/*
 * Defines the shared machinery for one JSON API call: a subclass names the endpoint path, holds a
 * parameter object, and may supply a Jackson type for the data part of the reply. A caller fills
 * the parameters and calls send, which serializes the request and hands the text to doPost. doPost
 * runs the HTTP post on the IO pool, checks the status code, decodes the payload and reports to
 * the Callback. Every request built through the parameterized constructor shares one static
 * CommonParams instance.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise;

import cn.velnebex.aider.dotalegend.io.remote.download.RemoteHttp;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.CommonParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.SimpleResponse;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.type.TypeReference;

/**
 * 一次Api请求的一般基类
 *
 */
public abstract class ApiRequest {
    /**
     * Created on the first parameterized construction and then reused by every later request, so a
     * change to it is seen by all of them.
     */
    static CommonParams gCommon;
    /**
     * Set to the construction time in milliseconds, so two requests built in the same millisecond
     * get the same value.
     */
    long id;
    CommonParams common;
    protected SessionParams param;

    /**
     * 返回成功的code
     */
    public static final int RSP_SUCCESS_CODE = 2000000;



    /**
     * 获取接口路径
     * 例如：
     * return "/api/user.login"
     *
     * @return
     */
    protected abstract String getApiPath();

    /**
     * 获取业务特定的请求参数
     * 例如：
     * return (LoginParam) param
     *
     * @return
     */
    protected abstract SessionParams getParam();

    /**
     * 获取业务相关的实体类声明和json解析器类型
     * 例如：
     * return new TypeReference<DataResponse<AccountInfo>>() {}
     * 返回null
     *
     * @return
     */
    protected abstract TypeReference getSubPojoType();

    /**
     * Leaves id at 0 and common and param null, because none of the assignments in the other
     * constructor run.
     */
    protected ApiRequest() {
    }

    protected ApiRequest(SessionParams param) {
        if (gCommon == null) {
            gCommon = new CommonParams();
        }
        id = System.currentTimeMillis();
        this.common = gCommon;
        this.param = param;
    }

    /**
     * 发起请求的主要方法
     * 请求方式可以是普通的json post请求或上传文件流
     * 分发给不同的方法做请求处理
     *
     * @param isUploadType 是否是上传类型
     * @param is           文件流
     * @param bodyText     请求body内文
     */
    protected void doPost(final boolean isUploadType, final InputStream is, final String bodyText, final Callback listener) {
        // The whole exchange, including the listener calls, runs on a pool thread, so Callback
        // methods are not invoked on the thread that called send.
        ThreadUtils.runOnIoPool(new Runnable() {
            @Override
            public void run() {
                String uri = getApiPath();
                try {
                    new StringBuilder("开始接口请求\napi:").append(uri).append("\nbody:").append(bodyText);
                    String response;
                    // Upload calls post the raw stream; all others post the JSON text, which is
                    // null when send could not encode the request.
                    if (isUploadType) {
                        response = RemoteHttp.postStream(uri, is);
                    } else {
                        response = RemoteHttp.postString(uri, bodyText);
                    }
                    if (response == null) throw new ApiException("response null");
                    new StringBuilder("响应内容为\napi:").append(uri).append("\nresponse:").append(response);
                    long startTime = System.currentTimeMillis();
                    // The reply is decoded twice: first only its status fields, and only after a
                    // success code again into the full typed DataResponse.
                    SimpleResponse statusContent = (SimpleResponse) JsonUtil.fromJson(response, SimpleResponse.class);
                    // Only the exact value 2000000 counts as success; any other code becomes an
                    // ApiStatusException that the second catch handles.
                    if (RSP_SUCCESS_CODE == statusContent.statusCode.intValue()) {
                        TypeReference type = getSubPojoType();
                        // A null type means the listener gets an empty BasePojo instead of decoded
                        // data.
                        if (type != null) {
                            DataResponse dataResponse = (DataResponse) JsonUtil.fromJsonType(response, type);
                            new StringBuilder("jackson kit decode time:").append(System.currentTimeMillis() - startTime);
                            listener.onSuccess(dataResponse.data);
                        } else {
                            listener.onSuccess(new BasePojo());
                        }
                    } else {
                        throw new ApiStatusException(statusContent.statusMsg, statusContent.statusCode.intValue());
                    }
                } catch (ApiException e) {
                    CrashLogger.logError("响应内容出错\napi:" + uri + "\nerror:" + e.getMessage());
                    //服务器实际返回内容有问题
                    listener.onFailure(e);
                } catch (ApiStatusException e) {
                    CrashLogger.logError("响应非成功状态码\napi:" + uri + "\nerror:" + e.getMessage());
                    //服务器返回错误状态码
                    listener.onFailure(e);
                } catch (Exception e) {
                    // Catches every other exception raised in the try, including one thrown from
                    // onSuccess itself, which then also leads to onFailure.
                    e.printStackTrace();
                    // When the exception wraps another, the wrapped one's message is logged
                    // instead of the outer one.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        CrashLogger.logError("接口请求出错\napi:" + uri + "\nerror:" + e.getCause().getMessage());
                    } else {
                        CrashLogger.logError("接口请求出错\napi:" + uri + "\nerror:" + e.getMessage());
                    }
                    listener.onFailure(e);
                } finally {
                    // Only upload streams are closed here, after every outcome; a failure to close
                    // is ignored.
                    if(isUploadType){
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 提交参数，发起文本型请求
     *
     * @param listener 请求回调监听器
     * @see #send(Callback)
     */
    public void send(Callback listener) {
        // If encoding throws, text stays null and the request is still posted with a null body.
        String text = null;
        try {
            // The request object itself, not just its parameter object, is passed to JsonUtil to
            // build the body.
            text = JsonUtil.toJson(this);
        } catch (Exception e) {
            CrashLogger.logError("jackson util encode this object error:" + e.getMessage());
        }
        doPost(false, null, text, listener);
    }
}
