/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api.client;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.prospect.enterprise.api.ldap.WmGroup;
import com.watchmark.prospect.enterprise.api.ldap.WmInetUser;
import com.watchmark.prospect.enterprise.api.ldap.WmRole;
import com.watchmark.prospect.enterprise.api.ldap.WmServer;
import com.watchmark.prospect.enterprise.api.ldap.WmUser;
import com.watchmark.prospect.enterprise.api.ldap.WmUserData;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface WmLdapApiSession extends Remote
{
    WmUser[] getUsers() throws RemoteException, LocalizedException;
    WmRole[] getRoles() throws RemoteException, LocalizedException;
    WmServer[] getServers() throws RemoteException, LocalizedException;
    void addInetUser(WmInetUser user) throws RemoteException, LocalizedException;
    void addUser(WmUser user) throws RemoteException, LocalizedException;
    void deleteUser(WmUser user) throws RemoteException, LocalizedException;
    void deleteInetUser(WmInetUser user) throws RemoteException, LocalizedException;
    void deleteDBUser(WmUser user, boolean force) throws RemoteException, LocalizedException;
    void modifyInetUser(WmInetUser user) throws RemoteException, LocalizedException;
    WmUser getUserForInetUser(WmInetUser user) throws RemoteException, LocalizedException;
    void createServerUserAssociation(WmServer server, WmUser user, WmRole role, WmGroup group)
        throws RemoteException, LocalizedException;
    void deleteServerUserAssociation(WmServer server, WmUser user) throws RemoteException, LocalizedException;
    void assignRole(WmUser user, WmServer server, WmRole role) throws RemoteException, LocalizedException;
    WmUserData getUserDataByServer(WmUser user, WmServer server) throws RemoteException, LocalizedException;
    WmRole[] getRolesByServerAndUser(WmServer server, WmUser user) throws RemoteException, LocalizedException;
    void remove() throws RemoteException;
}
