/*
 * Asks "/api/user.resetUserPin" to replace a password. The caller sets the old and new values on
 * the ResetUserPinParam that the constructor gives ApiRequest. getSubPojoType returns null, so no
 * response data type is declared.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.UserSessionParams;

import org.codehaus.jackson.type.TypeReference;

public final class ResetUserPinRequest extends ApiRequest {

  public ResetUserPinRequest() {
    super(new ResetUserPinParam());
  }

  @Override
  protected String getApiPath() {
    return "/api/user.resetUserPin";
  }

  @Override
  public SessionParams getParam() {
    return (ResetUserPinParam) param;
  }

  @Override
  protected TypeReference getSubPojoType() {
    return null;
  }

  public ResetUserPinParam getTypedParam() {
    return (ResetUserPinParam) param;
  }

  /**
   * Extends UserSessionParams, so it carries whatever that base class holds besides these two
   * fields; both setters return this for chaining.
   */
  public final static class ResetUserPinParam extends UserSessionParams {

    String newPwd;
    String oldPwd;

    public ResetUserPinParam setNewPwd( String newPwd ) {
      this.newPwd = newPwd;
      return this;
    }

    public ResetUserPinParam setOldPwd( String oldPwd ) {
      this.oldPwd = oldPwd;
      return this;
    }

  }

}
