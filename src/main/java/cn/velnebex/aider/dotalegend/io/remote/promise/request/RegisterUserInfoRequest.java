/*
 * Registers an account at "/api/user.registerUserInfo" and reads the reply as a DataResponse
 * wrapping AccountInfo. The constructor hands a new RegisterUserInfoParam to ApiRequest, which
 * keeps it in the inherited param field, and callers fill it through getTypedParam before the
 * request is sent.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;

import org.codehaus.jackson.type.TypeReference;

public final class RegisterUserInfoRequest extends ApiRequest {
  /**
   * One instance is shared by every request of this class; the anonymous subclass keeps the
   * generic type arguments readable at runtime for Jackson.
   */
  private final static TypeReference responseType = new TypeReference<DataResponse<AccountInfo>>(){};

  public RegisterUserInfoRequest() {
    super(new RegisterUserInfoParam());
  }

  @Override
  protected String getApiPath() {
    return "/api/user.registerUserInfo";
  }

  @Override
  public SessionParams getParam() {
    return (RegisterUserInfoParam) param;
  }

  @Override
  protected TypeReference getSubPojoType() {
    return responseType;
  }

  /**
   * Returns the same object as getParam, typed so the setters below can be reached.
   */
  public RegisterUserInfoParam getTypedParam() {
    return (RegisterUserInfoParam) param;
  }

  static {
    JsonUtil.preload(responseType);
  }

  /**
   * Implements SessionParams directly rather than extending UserSessionParams, and its setters
   * return void, so calls cannot be chained.
   */
  public static final class RegisterUserInfoParam implements SessionParams {

    String accountName;
    String bindPhone;
    int gender;
    String nickName;
    String pwdEncrypt;

    public void setAccountName( String accountName ) {
      this.accountName = accountName;
    }

    public void setBindPhone( String bindPhone ) {
      this.bindPhone = bindPhone;
    }

    public void setGender( int gender ) {
      this.gender = gender;
    }

    public void setNickName( String nickName ) {
      this.nickName = nickName;
    }

    public void setPwdEncrypt( String pwdEncrypt ) {
      this.pwdEncrypt = pwdEncrypt;
    }

  }

}
