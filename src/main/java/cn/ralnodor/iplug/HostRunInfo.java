/*
 * Holds the host app's runtime details (game id, package, version name and code, channel, uuid,
 * build and a traffic-limit flag), plus a nested holder for the logged-in user's profile.
 */
package cn.ralnodor.iplug;

public class HostRunInfo {
    public boolean trafficLimit;
    public long build;
    public int gameId; //宿主游戏编号
    public String packageName;
    public String versionName;
    public int versionCode;
    public String channel;
    public String uuid;

    public static class UserInfo {
        public int uid; //用户uid
        public String nickName; //用户昵称
        public String bindPhone; //绑定手机号码
        public Integer gender; //性别
        public String headIcon; //用户头像
        public String sid; //安全身份ID
    }
}
