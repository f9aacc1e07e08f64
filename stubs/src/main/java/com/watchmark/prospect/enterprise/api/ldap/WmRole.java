/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api.ldap;

import java.io.Serializable;

public class WmRole implements Serializable
{
    private String roleName;
    private String displayName;

    public WmRole(String roleName) { this(roleName, roleName); }
    public WmRole(String roleName, String displayName)
    {
        this.roleName = roleName;
        this.displayName = displayName;
    }
    public String getRoleName() { return roleName; }
    public String getDisplayName() { return displayName; }
}
