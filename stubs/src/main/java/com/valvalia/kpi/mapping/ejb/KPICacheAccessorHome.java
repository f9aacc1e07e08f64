/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.valvalia.kpi.mapping.ejb;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface KPICacheAccessorHome extends Remote
{
    KPICacheAccessor create() throws RemoteException;
}
