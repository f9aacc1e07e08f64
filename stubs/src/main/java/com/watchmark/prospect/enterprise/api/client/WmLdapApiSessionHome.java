/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface WmLdapApiSessionHome extends Remote
{
    WmLdapApiSession create() throws RemoteException;
}
