/*
 * Sends a collectId to "/api/user.removeCollect" using the RemoveCollectParam built in the
 * constructor and reached through getTypedParam. getSubPojoType returns null, so this call
 * declares no response data type.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.UserSessionParams;

import org.codehaus.jackson.type.TypeReference;

public final class RemoveCollectRequest extends ApiRequest {

  public RemoveCollectRequest() {
    super(new RemoveCollectParam());
  }

  @Override
  protected String getApiPath() {
    return "/api/user.removeCollect";
  }

  @Override
  public SessionParams getParam() {
    return (RemoveCollectParam) param;
  }

  @Override
  protected TypeReference getSubPojoType() {
    return null;
  }

  public RemoveCollectParam getTypedParam() {
    return (RemoveCollectParam) param;
  }

  public final static class RemoveCollectParam extends UserSessionParams {

    long collectId;

    /**
     * Returns this so calls chain, e.g. request.getTypedParam().setCollectId(42).
     */
    public RemoveCollectParam setCollectId( long collectId ) {
      this.collectId = collectId;
      return this;
    }

  }

}
