/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api.ldap;

import java.io.Serializable;

/**
 * A user's entry on one server.
 */
public class WmUserData implements Serializable
{
    private String userId;

    public WmUserData(String userId) { this.userId = userId; }
    public String getUserId() { return userId; }
}
