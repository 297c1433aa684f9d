/*
 * Marks a plugin's main entry class, which hears onExit when the plugin exits.
 */
package cn.ralnodor.iplug;

/** 实现此接口为插件程序主入口类 */
public interface IPluginMain {
    void onExit(); //插件的退出事件
}
