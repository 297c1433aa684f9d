package cn.velnebex.aider.dotalegend.io.remote;

/**
 * 页面uri参数取值<br/>
 * 取值放到业务代码中，这里制定取值协议
 * 
 */
public interface ParamResolver {

  /**
   * 参数取值逻辑
   * 
   * @param propName 参数名
   * @return 参数值
   */
  public String resolve(String propName);
}
