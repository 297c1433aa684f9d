// Stand-in for the social sign-in SDK, which cannot be had: the entity a client call reports on.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
