// Stand-in for the social sign-in SDK, which cannot be had: hands out the one sign-in service.
package com.umeng.socialize.controller;

public class UMServiceFactory {
    private static final UMSocialService service = new UMSocialService();

    /**
     * The arguments are ignored, and every caller gets one shared service.
     */
    public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
        return service;
    }
}
