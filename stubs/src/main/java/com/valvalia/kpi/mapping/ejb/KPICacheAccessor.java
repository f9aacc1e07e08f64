/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.valvalia.kpi.mapping.ejb;

import com.watchmark.common.exception.LocalizedException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

public interface KPICacheAccessor extends Remote
{
    /** Invalid KPIs of the data source, name to reason. */
    HashMap sync(String dsName) throws RemoteException, LocalizedException;
    /** The lines of the file that were refused. */
    String[] loadUDC(String fileName, String user, String dsName) throws RemoteException, LocalizedException;
    /** How many UDCs were written. */
    int dumpUDC(String fileName, String dsName) throws RemoteException, LocalizedException;
    /** The data source's columns that the loadmap does not populate. */
    String[] validateLoadmap(String dsName) throws RemoteException, LocalizedException;
    void remove() throws RemoteException;
}
