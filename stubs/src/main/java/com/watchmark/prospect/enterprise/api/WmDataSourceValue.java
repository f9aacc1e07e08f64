/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api;

import java.io.Serializable;

public class WmDataSourceValue implements Serializable
{
    private String name;
    private String hostName;
    private boolean active;
    private boolean enterpriseServer;
    private boolean local;
    private String jdbcUrl;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isEnterpriseServer() { return enterpriseServer; }
    public void setEnterpriseServer(boolean enterpriseServer) { this.enterpriseServer = enterpriseServer; }
    public boolean isLocal() { return local; }
    public void setLocal(boolean local) { this.local = local; }
    public String getJDBCUrl() { return jdbcUrl; }
    public void setJDBCUrl(String jdbcUrl) { this.jdbcUrl = jdbcUrl; }
}
