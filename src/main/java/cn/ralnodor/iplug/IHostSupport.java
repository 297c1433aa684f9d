/*
 * Lists what a host app offers a plugin: its run and login details, the selected routing index, a
 * login check that can send the user to the login page, page and event reporting, opening a guide
 * detail page by content id, and building intents for host activities. Three statEvent overloads
 * take an event id alone, with a label, or with a key-value map.
 */
package cn.ralnodor.iplug;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

public interface IHostSupport {
    /** 获取宿主程序的运行信息 */
    HostRunInfo getHostRunInfo();

    /** 获取宿主登录用户信息 */
    HostRunInfo.UserInfo getHostUserInfo();

    /** 获取当前选择的分流URL */
    int getSelectedUri();

    /**获取用户是否登陆，未登录跳转至登陆页面*/
    boolean needJump2Login(Activity pluginActivity);

    /** 统计跳转页面地址 */
    void onPageStart(String pageName);

    /** 统计离开页面地址 */
    void onPageEnd(String pageName);

    /** 统计用户事件 */
    void statEvent(String eventId);

    /** 统计用户事件 */
    void statEvent(String eventId, String label);

    /** 统计用户事件 */
    void statEvent(String eventId, Map<String, String> eventValues);

    /**传入内容 id, 跳转到攻略详情页*/
    void go2GuideDetailPage(long contentId);

    /** 构建相对当前插件的Activity所要跳转至的宿主Activity */
    Intent getActivityIntent(Class<?> toActClazz);
}
