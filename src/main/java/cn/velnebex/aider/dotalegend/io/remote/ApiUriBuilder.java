/*
 * Builds page URLs from a table of named entries loaded from string-array resources. loadExports
 * fills the static hosts and the export map once, on the first call. buildUriWithResolver looks up
 * an entry by name, joins the page host for the current version with its path, and appends each
 * listed parameter with a value from a ParamResolver. getApiHost reads apiHosts, which only
 * loadExports fills, so a build or loadExports call must come first.
 */
package cn.velnebex.aider.dotalegend.io.remote;

import android.content.Context;

import cn.velnebex.aider.dotalegend.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 使用一个配置文件，维护所有的uri<br/>
 * 参数取值由业务方实现<br/>
 * {@link ParamResolver}<br/>
 * 
 */
public final class ApiUriBuilder {

  /**
   * 导出类
   */
  private final static class UriExport {
    /**
     * name keys the map and path follows the host; params lists the query keys in output order and
     * stays null when the entry has none.
     */
    public String name, path;
    public String params[];
  }

  /** api域名 */
  private static String[] apiHosts;

  /** 页面域名 */
  private static String[] pageHosts;

  /** 标识符与api的导出类对应map */
  private static Map<String, UriExport> exportMap;

  /** 当前使用的api版本 */
  private static int version = 0;

  /**
   * get the current host
   * 
   * @return the api host
   */
  public static String getApiHost() {
    // reserved for choose version
    return apiHosts[version];
  }

  /**
   * 构建一个page-type的uri
   * 
   * @param context a valid context
   * @param uri the uri identifier
   */
  public static String buildUri(final Context context, final String uri) {
    return buildUriWithResolver(context, uri, null);
  }

  /**
   * 构建一个page-type的uri
   * 
   * @param context a valid context
   * @param uri the uri identifier
   * @param resolver the params
   */
  public static String buildUriWithResolver(final Context context, final String uri,
      final ParamResolver resolver) {
    String uriReady = null;
    ApiUriBuilder.loadExports(context);
    UriExport export = ApiUriBuilder.exportMap.get(uri);
    // if caller not give us the resolver implmentation, we will check the context then
    ParamResolver r = (null == resolver && context instanceof ParamResolver) ? (ParamResolver) context : resolver;
    // An unknown identifier gives a null result.
    if (null == export) {
      new StringBuilder("xml not found init-uri(").append(uri).append(") in uri build map");
    } else {
      // make up the page host and the path
      StringBuilder uriBuilder =
          new StringBuilder().append(ApiUriBuilder.pageHosts[ApiUriBuilder.version]).append(export.path);

      // Example: params [id, page] resolving to 5 and 2 yield host + path + "?id=5&page=2"; with
      // no params nothing is appended after the path.
      final int paramCount = null == export.params ? 0 : export.params.length;
      // append the params if present
      for (int i = 0; i < paramCount; i++) {
        if (i == 0)
          uriBuilder.append("?");
        uriBuilder.append(export.params[i]).append("=").append(r.resolve(export.params[i]));
        if (paramCount - 1 != i)
          uriBuilder.append("&");
      }
      uriReady = uriBuilder.toString();
    }

    return uriReady;
  }

  /**
   * init the uri info
   * 
   * @param context the context
   */
  public static void loadExports(final Context context) {
    // The block runs only while exportMap is null, so resources are read once and later calls
    // reuse the loaded arrays and map.
    if (null == exportMap) {
      ApiUriBuilder.apiHosts = context.getResources().getStringArray(R.array.api_host_list);
      ApiUriBuilder.pageHosts = context.getResources().getStringArray(R.array.page_host_list);

      String[] exportArray = context.getResources().getStringArray(R.array.uri_export_list);
      String[] serialArray = null;
      exportMap = new HashMap<String, ApiUriBuilder.UriExport>();
      for (String s : exportArray) {
        // Each entry has the form name`path`param1`param2 and so on. Entries with fewer than two
        // parts are skipped. For example, "detail`/d`id" gives name detail, path /d and params
        // [id].
        serialArray = s.split("`");
        if (serialArray.length < 2) {
          new StringBuilder("export(").append(s).append(") in uri_export_list format error");
          continue;
        }

        // store this uri info now
        UriExport exp = new UriExport();
        exp.name = serialArray[0];
        exp.path = serialArray[1];

        // create the params array
        if (serialArray.length > 2) {
          exp.params = new String[serialArray.length - 2];
          System.arraycopy(serialArray, 2, exp.params, 0, serialArray.length - 2);
        }

        // put the export item into map now
        exportMap.put(exp.name, exp);
      }
    }
  }

  /**
   * get the current api version
   * 
   * @return version numeric
   */
  public static int getVersion() {
    return version;
  }
}
