/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api.ldap;

import java.io.Serializable;

public class WmUser implements Serializable
{
    private String userId;
    private WmInetUser inetUser;

    public WmUser() {}
    public WmUser(String userId) { this.userId = userId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public WmInetUser getInetUser() { return inetUser; }
    public void setInetUser(WmInetUser inetUser) { this.inetUser = inetUser; }
}
