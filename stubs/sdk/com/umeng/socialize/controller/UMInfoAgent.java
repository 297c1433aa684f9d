// Stand-in for the social sign-in SDK, which cannot be had: tells whether a platform is authorized.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMInfoAgent {

    /**
     * Reads the stub's shared authorized set and ignores the context.
     */
    public static boolean isOauthed(Context context, SHARE_MEDIA platform) {
        return UMSocialService.authorized.contains(platform);
    }
}
