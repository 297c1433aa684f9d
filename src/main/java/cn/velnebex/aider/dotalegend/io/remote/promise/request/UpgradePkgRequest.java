/*
 * Queries "/api/sys.update.upgradePkg" with no parameters of its own and reads the reply as a
 * DataResponse wrapping UpgradePojo, whose type reference is registered with JsonUtil when the
 * class loads. There is no getTypedParam here, since UpgradePkgParam has nothing to set.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.UpgradePojo;

import org.codehaus.jackson.type.TypeReference;

public final class UpgradePkgRequest extends ApiRequest {
  private final static TypeReference responseType = new TypeReference<DataResponse<UpgradePojo>>(){};

  public UpgradePkgRequest() {
    super(new UpgradePkgParam());
  }

  @Override
  protected String getApiPath() {
    return "/api/sys.update.upgradePkg";
  }

  @Override
  public SessionParams getParam() {
    return (UpgradePkgParam) param;
  }

  @Override
  protected TypeReference getSubPojoType() {
    return responseType;
  }

  static {
    JsonUtil.preload(responseType);
  }

  /**
   * Empty; it exists only so the constructor has a SessionParams to pass to ApiRequest.
   */
  public static final class UpgradePkgParam implements SessionParams {

  }

}
