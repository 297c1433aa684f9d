package cn.velnebex.aider.dotalegend.io.remote.promise.params;

/**
 * 标记接口,用于区分会话类请求参数
 */
public interface SessionParams {
	
}
