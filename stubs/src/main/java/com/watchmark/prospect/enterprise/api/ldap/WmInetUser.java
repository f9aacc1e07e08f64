/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api.ldap;

import java.io.Serializable;

public class WmInetUser implements Serializable
{
    private String userId;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String password;
    private boolean adminUser;

    public WmInetUser() {}
    public WmInetUser(String userId) { this.userId = userId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public void setPassword(String password) { this.password = password; }
    public void setAdminUser(boolean adminUser) { this.adminUser = adminUser; }
}
