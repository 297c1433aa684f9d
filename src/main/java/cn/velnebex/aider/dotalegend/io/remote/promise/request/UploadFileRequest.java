/*
 * Uploads a stream as a file to "/api/uploadFile". It builds no parameter object: it calls the
 * no-argument ApiRequest constructor and puts the user id, session id, device uuid and file name
 * in the query string instead. upload hands the stream and callback to doPost, and the reply is
 * read as a DataResponse wrapping FilePojo.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import android.net.Uri;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.DataResponse;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.FilePojo;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;

import java.io.InputStream;

import org.codehaus.jackson.type.TypeReference;

public final class UploadFileRequest extends ApiRequest {
  private final static TypeReference responseType = new TypeReference<DataResponse<FilePojo>>(){};
  private int userId;
  private String sessionId;
  /**
   * Fixed at 1 and sent as the id query value.
   */
  private final int uploadType = 1;
  private String fileName;

  public UploadFileRequest( int userId, String sessionId, String fileName ) {
    super();
    this.userId = userId;
    this.sessionId = sessionId;
    this.fileName = fileName;
  }

  @Override
  protected String getApiPath() {
    // For example, userId 7, sessionId "s1" and fileName "a.png" give
    // "/api/uploadFile?id=1&uid=7&sid=s1&uuid=<device uuid>&file_name=a.png&genthumb=1". The path
    // is rebuilt on every call; the file name is URL-encoded.
    return "/api/uploadFile?id=" + uploadType + "&uid=" + userId + "&sid=" + sessionId + "&uuid=" + DeviceUtil.getUuid() + "&file_name=" + Uri.encode(fileName) + "&genthumb=1";
  }

  @Override
  public SessionParams getParam() {
    // Returns the inherited param unchanged; this class sets none, so it holds whatever the
    // no-argument ApiRequest constructor leaves.
    return param;
  }

  @Override
  protected TypeReference getSubPojoType() {
    return responseType;
  }

  /**
   * Passes the stream to doPost with true and null for the other arguments; nothing here closes
   * the stream.
   */
  public void upload( InputStream bitmapInputStream, Callback callback ) {
      doPost(true, bitmapInputStream, null, callback);
  }

  static {
    JsonUtil.preload(responseType);
  }

}
