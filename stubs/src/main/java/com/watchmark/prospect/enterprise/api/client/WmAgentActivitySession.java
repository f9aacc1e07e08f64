/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api.client;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.prospect.enterprise.api.WmAgentActivityLog;
import com.watchmark.prospect.enterprise.api.WmCurrentAgentActivity;
import com.watchmark.prospect.enterprise.api.WmPastAgentActivity;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface WmAgentActivitySession extends Remote
{
    WmCurrentAgentActivity[] getCurrentAgentActivities() throws RemoteException, LocalizedException;
    WmPastAgentActivity[] getPastAgentActivities() throws RemoteException, LocalizedException;
    WmAgentActivityLog[] getAgentActivityLog(int activityId, int run) throws RemoteException, LocalizedException;
    void runAgentActivities(int[] ids) throws RemoteException, LocalizedException;
    void cancelAgentActivities(int[] ids) throws RemoteException, LocalizedException;
    void enableAgentActivities(int[] ids) throws RemoteException, LocalizedException;
    void disableAgentActivities(int[] ids) throws RemoteException, LocalizedException;
    void remove() throws RemoteException;
}
