// Stand-in for the social sign-in SDK, which cannot be had. It holds no signed-in platform user:
// authorization fails until a test's own call to givePlatformUser supplies one.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class UMSocialService {
    static final Set<SHARE_MEDIA> authorized = EnumSet.noneOf(SHARE_MEDIA.class);
    private static final Map<SHARE_MEDIA, Map<String, Object>> platformUsers = new EnumMap<>(SHARE_MEDIA.class);

    /** Only for tests: the user signed in on the platform, with a "uid" and the profile fields. */
    public static synchronized void givePlatformUser(SHARE_MEDIA platform, Map<String, Object> profile) {
        if (profile == null) {
            platformUsers.remove(platform);
            authorized.remove(platform);
        } else {
            platformUsers.put(platform, profile);
        }
    }

    public Config getConfig() {
        return new Config();
    }

    /**
     * Completes at once with only a uid, or fails when no user was given. The SDK instead runs the
     * platform's own authorization flow.
     */
    public synchronized void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        Map<String, Object> user = platformUsers.get(platform);
        if (user == null) {
            listener.onError(new SocializeException("no user is signed in on " + platform), platform);
            return;
        }
        authorized.add(platform);
        Bundle value = new Bundle();
        value.putString("uid", String.valueOf(user.get("uid")));
        listener.onComplete(value, platform);
    }

    public synchronized void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        Map<String, Object> user = authorized.contains(platform) ? platformUsers.get(platform) : null;
        listener.onComplete(user == null ? 401 : 200, user);
    }

    public synchronized void deleteOauth(Context context, SHARE_MEDIA platform, SocializeListeners.SocializeClientListener listener) {
        listener.onStart();
        authorized.remove(platform);
        listener.onComplete(200, new SocializeEntity());
    }

    public static class Config {

        /**
         * Always returns null here, so no SSO handler is ever available.
         */
        public UMSsoHandler getSsoHandler(int requestCode) {
            return null;
        }
    }
}
