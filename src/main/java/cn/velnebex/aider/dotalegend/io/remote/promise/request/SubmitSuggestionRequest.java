/*
 * Posts a suggestion with contact and device details to "/api/sys.suggest.submitSuggest". The
 * SubmitSuggestionParam built in the constructor is filled through getTypedParam, and ApiRequest
 * does the sending. getSubPojoType returns null, so no response data type is declared.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;

import org.codehaus.jackson.type.TypeReference;

public final class SubmitSuggestionRequest extends ApiRequest {

  public SubmitSuggestionRequest() {
    super(new SubmitSuggestionParam());
  }

  @Override
  protected String getApiPath() {
    return "/api/sys.suggest.submitSuggest";
  }

  @Override
  public SessionParams getParam() {
    return (SubmitSuggestionParam) param;
  }

  @Override
  protected TypeReference getSubPojoType() {
    return null;
  }

  public SubmitSuggestionParam getTypedParam() {
    return (SubmitSuggestionParam) param;
  }

  /**
   * Implements SessionParams directly, and its fields are set only through void setters, so calls
   * cannot be chained; uid stays 0 and the strings stay null when left unset.
   */
  public final static class SubmitSuggestionParam implements SessionParams {

    String email;
    String imei;
    String model;
    String phoneNumber;
    String suggestion;
    int uid;

    public void setEmail( String email ) {
      this.email = email;
    }

    public void setImei( String imei ) {
      this.imei = imei;
    }

    public void setModel( String model ) {
      this.model = model;
    }

    public void setPhoneNumber( String phoneNumber ) {
      this.phoneNumber = phoneNumber;
    }

    /**
     * Named setSuggest, but it fills the suggestion field.
     */
    public void setSuggest( String suggestion ) {
      this.suggestion = suggestion;
    }

    public void setUid( int uid ) {
      this.uid = uid;
    }

  }

}
