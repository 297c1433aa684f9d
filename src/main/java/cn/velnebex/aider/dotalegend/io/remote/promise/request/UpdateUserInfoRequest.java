/*
 * Sends profile changes to "/api/user.updateUserInfo" and reads the reply as a DataResponse
 * wrapping AccountInfo. The constructor passes an UpdateUserInfoParam to ApiRequest, and callers
 * reach it through getTypedParam and chain its setters, each of which returns the same object. The
 * response type reference is built once and registered with JsonUtil when the class loads.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.UserSessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;

import org.codehaus.jackson.type.TypeReference;

public final class UpdateUserInfoRequest extends ApiRequest {
  private final static TypeReference responseType = new TypeReference<DataResponse<AccountInfo>>(){};

  public UpdateUserInfoRequest() {
    super(new UpdateUserInfoParam());
  }

  @Override
  protected String getApiPath() {
    return "/api/user.updateUserInfo";
  }

  @Override
  public SessionParams getParam() {
    return (UpdateUserInfoParam) param;
  }

  @Override
  protected TypeReference getSubPojoType() {
    return responseType;
  }

  public UpdateUserInfoParam getTypedParam() {
    return (UpdateUserInfoParam) param;
  }

  static {
    JsonUtil.preload(responseType);
  }

  /**
   * Extends UserSessionParams. Every field starts at its Java default, null for strings and 0 for
   * ints, so any field the caller does not set keeps that default.
   */
  public final static class UpdateUserInfoParam extends UserSessionParams {

    String bindPhone;
    int isBindQQ;
    int isBindSina;
    int gender;
    int headImageId;
    String mood;
    String nickName;


    public UpdateUserInfoParam setBindPhone( String bindPhone ) {
      this.bindPhone = bindPhone;
      return this;
    }

    /**
     * The setter name drops the "is" prefix of the field it writes, isBindQQ; setBindSina below
     * does the same for isBindSina.
     */
    public UpdateUserInfoParam setBindQQ( int isBindQQ ) {
      this.isBindQQ = isBindQQ;
      return this;
    }

    public UpdateUserInfoParam setBindSina( int isBindSina ) {
      this.isBindSina = isBindSina;
      return this;
    }

    public UpdateUserInfoParam setGender( int gender ) {
      this.gender = gender;
      return this;
    }

    public UpdateUserInfoParam setHeadImageId( int headImageId ) {
      this.headImageId = headImageId;
      return this;
    }

    public UpdateUserInfoParam setMood( String mood ) {
      this.mood = mood;
      return this;
    }

    public UpdateUserInfoParam setNickName( String nickName ) {
      this.nickName = nickName;
      return this;
    }

  }

}
