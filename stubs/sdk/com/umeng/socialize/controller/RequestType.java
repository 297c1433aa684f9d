// Stand-in for the social sign-in SDK, which cannot be had: the kind of service asked for.
package com.umeng.socialize.controller;

public enum RequestType {
    SOCIAL
}
