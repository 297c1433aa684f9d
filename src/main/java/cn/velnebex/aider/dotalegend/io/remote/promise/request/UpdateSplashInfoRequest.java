/*
 * Sends the client's local version number to "/api/sys.update.updateSplashInfo" and expects a
 * DataResponse wrapping VersionInfo. The caller sets localVersion through getTypedParam on the
 * param the constructor gives ApiRequest.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.VersionInfo;

import org.codehaus.jackson.type.TypeReference;

public final class UpdateSplashInfoRequest extends ApiRequest {
  private static final TypeReference responseType = new TypeReference<DataResponse<VersionInfo>>(){};

  public UpdateSplashInfoRequest() {
    super(new UpdateSplashInfoParam());
  }

  @Override
  protected String getApiPath() {
    return "/api/sys.update.updateSplashInfo";
  }

  @Override
  public SessionParams getParam() {
    return (UpdateSplashInfoParam) param;
  }

  @Override
  protected TypeReference getSubPojoType() {
    return responseType;
  }

  public UpdateSplashInfoParam getTypedParam() {
    return (UpdateSplashInfoParam) param;
  }

  static {
    // Runs after responseType above is assigned, because static initialisers run in source order;
    // moving the field below this block would pass null.
    JsonUtil.preload(responseType);
  }

  public final static class UpdateSplashInfoParam implements SessionParams {

    int localVersion;

    /**
     * If this is never called, localVersion stays 0.
     */
    public void setLocalVersion( int localVersion ) {
      this.localVersion = localVersion;
    }

  }

}
