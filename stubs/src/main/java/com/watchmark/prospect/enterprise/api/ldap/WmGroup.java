/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api.ldap;

import java.io.Serializable;

public class WmGroup implements Serializable
{
    private String groupName;

    public WmGroup(String groupName) { this.groupName = groupName; }
    public String getGroupName() { return groupName; }
}
