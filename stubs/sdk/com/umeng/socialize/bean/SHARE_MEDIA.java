// Stand-in for the social sign-in SDK, which cannot be had: the platforms the app signs in with.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Only SINA is defined here; the SDK's enum lists many more platforms.
     */
    SINA
}
