/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api.client;

import com.watchmark.common.exception.LocalizedException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface WmHolidaySession extends Remote
{
    String[] getHolidays() throws RemoteException, LocalizedException;
    void addHolidays(String[] dates) throws RemoteException, LocalizedException;
    void removeHolidays(String[] dates) throws RemoteException, LocalizedException;
    void remove() throws RemoteException;
}
