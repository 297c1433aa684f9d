// Stand-in for the social sign-in SDK, which cannot be had: a single sign-on result handler.
package com.umeng.socialize.controller;

import android.content.Intent;

public class UMSsoHandler {

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
