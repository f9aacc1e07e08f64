/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api.ldap;

import java.io.Serializable;

public class WmServer implements Serializable
{
    private String serverName;

    public WmServer(String serverName) { this.serverName = serverName; }
    public String getServerName() { return serverName; }
}
