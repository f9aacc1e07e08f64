/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api;

/**
 * The system entry of one host, handed to WmDataSourceSession.initializeSystem.
 */
public class WmSystemDataSource extends WmDataSourceValue
{
    private String description;
    private String fxDsPort;
    private String wmpmAdminPort;
    private String inetUserId;
    private String defaultGroup;
    private String roleName;

    public void setDescription(String description) { this.description = description; }
    public void setFxDsPort(String fxDsPort) { this.fxDsPort = fxDsPort; }
    public void setWmpmAdminPort(String wmpmAdminPort) { this.wmpmAdminPort = wmpmAdminPort; }
    public String getInetUserId() { return inetUserId; }
    public void setInetUserId(String inetUserId) { this.inetUserId = inetUserId; }
    public String getDefaultGroup() { return defaultGroup; }
    public void setDefaultGroup(String defaultGroup) { this.defaultGroup = defaultGroup; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
}
