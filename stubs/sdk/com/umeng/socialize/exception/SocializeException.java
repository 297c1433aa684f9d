// Stand-in for the social sign-in SDK, which cannot be had: a failed sign-in.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

    public SocializeException(String message) {
        super(message);
    }
}
