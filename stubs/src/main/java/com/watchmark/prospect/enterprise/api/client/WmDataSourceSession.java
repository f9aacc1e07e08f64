/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api.client;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.prospect.enterprise.api.WmDataSourceValue;
import com.watchmark.prospect.enterprise.api.WmSystemDataSource;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface WmDataSourceSession extends Remote
{
    WmDataSourceValue[] getAllDataSources() throws RemoteException, LocalizedException;
    void updateDataSourceLocal(WmDataSourceValue dataSource) throws RemoteException, LocalizedException;
    void initializeSystem(WmSystemDataSource system) throws RemoteException, LocalizedException;
    void remove() throws RemoteException;
}
