/*
 * Command-line tool that logs in to a naming service with admin credentials and, through a remote
 * LDAP API session, lists users or roles, adds or deletes a user, or changes a user's password.
 * main calls run, which strips an optional -asconf pair, checks the -u/-p prefix, maps the word at
 * position 4 to an action, builds a UserProfile from the arguments, opens the context and session,
 * dispatches, and releases both in a finally block. run sets the session and userProfile fields
 * before any action method is called, and the action methods read them. Adding a user takes three
 * dependent steps, and earlier steps are undone when a later one fails; return codes are 0 for
 * success and -1 for failure.
 */
package com.valvalia.virtuo.admin.usermgmt;

import com.valvalia.virtuo.admin.spi.Tool;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.prospect.enterprise.api.client.WmLdapApiSession;
import com.watchmark.prospect.enterprise.api.client.WmLdapApiSessionHome;
import com.watchmark.prospect.enterprise.api.ldap.WmGroup;
import com.watchmark.prospect.enterprise.api.ldap.WmInetUser;
import com.watchmark.prospect.enterprise.api.ldap.WmRole;
import com.watchmark.prospect.enterprise.api.ldap.WmServer;
import com.watchmark.prospect.enterprise.api.ldap.WmUser;
import com.watchmark.prospect.enterprise.api.ldap.WmUserData;

import java.rmi.RemoteException;

import javax.naming.InitialContext;

public class UserMgmt extends Tool
{
  /**
   * JNDI name looked up in the initial context to obtain the session home.
   */
  public static final String SERVICE_HOME = "WmLdapApiHome";
  /**
   * Group given to the user in each server association made by createServerUserAssociation.
   */
  public static final String USERGROUP = "Everybody";

  /**
   * When this flag and a name are the first two arguments, that name is passed as the
   * configuration to getInitialContext; otherwise "default" is used.
   */
  public static final String OP_ASCONF        = "-asconf";

  // Actions
  public static final int ACTION_LIST_USERS  = 0;
  public static final int ACTION_LIST_ROLES  = 1;
  public static final int ACTION_ADD         = 2;
  public static final int ACTION_DELETE      = 3;
  public static final int ACTION_MODIFY      = 4;


  /**
   * Remote session created in run; the action methods call through it, and run removes it in its
   * finally block.
   */
  private WmLdapApiSession session = null;
  /**
   * Parsed arguments, set in run before login; the action methods read the target user and options
   * from it.
   */
  private UserProfile userProfile = null;

  /**
   * Private, so only main creates an instance.
   */
  private UserMgmt()
  {
  }

  protected void usage()
  {
    getLogger().error(
      "USAGE: user_admin [" + OP_ASCONF + " conf_name] parameters\n"
      +"    - List user ids: -u admin_user -p admin_password -listusers simple\n"
      +"    - List user details: -u admin_user -p admin_password -listusers detail\n"
      +"    - List roles: -u admin_user -p admin_password -listroles\n"
      +"    - Add user: -u admin_user -p admin_password -add\n"
      +"                -f firstname -ln lastname -uid user_id -up user_password -rf role_filename [-e email_addr] \n"
      +"    - Modify user password: -u admin_user -p admin_password -modify -uid user_id -up new_user_password\n"
      +"    - Delete user: -u admin_userid -p admin_password -delete -uid user_id" );
  }

  /**
   * Logs the user count and prints one line per user to standard output. It uses the tab-separated
   * detail form when the profile's detail flag is set and the bare user id otherwise; a null or
   * empty result logs zero and prints nothing.
   */
  private void listUsers()
      throws RemoteException, LocalizedException
  {
    WmUser users[] = session.getUsers();

    if( users == null || users.length <= 0 )
    {
      getLogger().info("0 User(s) found.");
      return;
    }
    getLogger().info(users.length + " User(s) found.");

    // check detail flag
    int i = 0;
    if(userProfile.isListDetail())
    {
      for(i = 0; i < users.length; i++)
      {
        printDetailUser(users[i]);
      }
    }
    else
    {
        for(i = 0; i < users.length; i++)
        {
            printSimpleUser(users[i]);
        }
    }
  }

  private void listRoles()
      throws RemoteException, LocalizedException
  {
    WmRole roles[] = session.getRoles();

    if( roles == null || roles.length <= 0 ){
      getLogger().info("0 Role(s) found.");
      return;
    }
    getLogger().info(roles.length + " Role(s) found.");

    for( int i = 0; i < roles.length; ++i){
     printRoles(roles[i]);
    }
  }

  /**
   * Creates the user in three dependent steps. A failure in createInetUser propagates to run with
   * nothing to undo. A failure in createUser removes the inet user. A false result or an exception
   * from the server associations calls deleteUser, which removes associations, user, inet user and
   * database user. Returns 0 only when all steps succeed, else -1.
   */
  private int addUser()
      throws RemoteException, LocalizedException
  {
    createInetUser();
    try{
        createUser();
    }
    catch( RemoteException ex){
        getLogger().error(ex);
        deleteInetUser(userProfile.getUserId());
        return -1;
    }
    catch( LocalizedException ex){
        getLogger().error(ex);
        deleteInetUser(userProfile.getUserId());
        return -1;
    }

    try{
        if( !createServerUserAssociation() ){
            deleteUser();
            return -1;
        }
        return 0;
    }
    catch( RemoteException ex){
        getLogger().error(ex);
        deleteUser();
        return -1;
    }
    catch( LocalizedException ex){
        getLogger().error(ex);
        deleteUser();
        return -1;
    }
  }

  /**
   * Looks up the existing user through a WmInetUser that holds only the id. It then sets the new
   * password on the inet user returned with that user and submits that object, so its other fields
   * are sent as fetched. An unknown id raises LocalizedException, which run turns into return code
   * -1.
   */
  private void modifyUserPassword()
      throws RemoteException, LocalizedException
  {
    // retrieve user
    WmInetUser origInetUser = new WmInetUser(userProfile.getUserId());
    WmUser     origUser = session.getUserForInetUser(origInetUser);
    if( origUser == null){
        throw new LocalizedException("Unknown User.");
    }

    // retrieve the inetuser
    WmInetUser modInetUser = origUser.getInetUser();
    modInetUser.setPassword( userProfile.getUserPassword() );

    // modify user/password
    session.modifyInetUser(modInetUser);
  }

  /**
   * Removes server associations first; if that step fails it logs and returns -1 before touching
   * the user records. It then deletes the user, the inet user and the database user in that order,
   * and an exception from any of these propagates to the caller. addUser also calls it as its
   * rollback.
   */
  private int deleteUser()
      throws RemoteException, LocalizedException
  {
    // delete server associations
    try
    {
      deleteServerUserAssociation();
    }
    catch( RemoteException ex)
    {
      getLogger().error(ex);
      return -1;
    }
    catch( LocalizedException ex)
    {
      getLogger().error(ex);
      return -1;
    }

    String userId = userProfile.getUserId();
    WmUser user = new WmUser(userId);
    session.deleteUser( user );

    // delete inetuser
    deleteInetUser( userId );

    // delete VirtuoUser
    session.deleteDBUser( user, true );

    return 0;
  }

  /**
   * Builds the directory-level user record from the profile, including the email, which may be
   * null, and the admin flag, then adds it.
   */
  private void createInetUser()
      throws RemoteException, LocalizedException
  {
    WmInetUser inetUser = new WmInetUser();


    inetUser.setFirstName( userProfile.getFirstName() );
    inetUser.setLastName( userProfile.getLastName() );
    inetUser.setUserId( userProfile.getUserId() );
    inetUser.setEmailAddress(userProfile.getEmailAddr());
    inetUser.setPassword(userProfile.getUserPassword());
    inetUser.setAdminUser(userProfile.isAdmin());
    session.addInetUser(inetUser);

  }

  /**
   * Adds the user entry, linked to the inet user by id alone, because the WmInetUser passed
   * carries only the id; addUser calls this only after createInetUser has succeeded.
   */
  private void createUser()
      throws RemoteException, LocalizedException
  {
    WmInetUser inetUser = new WmInetUser();
    inetUser.setUserId(userProfile.getUserId());

    WmUser wmUser = new WmUser();
    wmUser.setUserId( userProfile.getUserId() );
    wmUser.setInetUser( inetUser );
    session.addUser( wmUser );
  }

  /**
   * Associates the user with every server returned, using the fixed WebUserNormal role and the
   * Everybody group, then assigns each role from the role file on that server. A failed role
   * assignment only logs a warning, and the loop goes on. A failed association rolls back the
   * servers before it: with three servers and a failure at indx 2, the associations on servers 0
   * and 1 are deleted. Returns false when there are no servers or after a rollback.
   */
  private boolean createServerUserAssociation()
      throws RemoteException, LocalizedException
  {
    WmServer servers[] = session.getServers();
    if( servers == null || servers.length <= 0 )
    {
      getLogger().error("No servers configured.");
      return false;
    }
    String userId = userProfile.getUserId();

    WmUser user = new WmUser(userId);

    WmInetUser inetUser = new WmInetUser(userId);
    user.setInetUser(inetUser);
    WmRole role = new WmRole(UserProfile.ROLE_VRTUSR);
    WmGroup defaultGroup = new WmGroup(USERGROUP);
    int indx = 0;
    WmRole roles[] =  userProfile.getRoles();

    try{
        for( ;indx < servers.length; ++indx)
        {
        getLogger().debug("Assigning user (" + userId + ") to server (" +
            servers[indx].getServerName() + ").");
        session.createServerUserAssociation(servers[indx], user, role, defaultGroup);

    // roles is null when no role file name was given and empty when the file held only skipped
    // lines; in both cases only the fixed role from the association call applies.
    if( roles != null && roles.length != 0 )
    {
        for(int roleIndx = 0 ; roleIndx < roles.length; ++roleIndx)
        {
        try
        {
         session.assignRole(user, servers[indx], roles[roleIndx]);
        }
        catch( Exception ex)
        {
            getLogger().warn(ex);
        }
        }
   }


        }
    }
    catch( RemoteException ex){
        getLogger().error(ex);
        // indx - 1 is the last server whose association succeeded; at indx 0 this is -1 and
        // nothing is deleted.
        deleteServerUserAssociation(servers, user, indx - 1);
        return false;
    }
    catch( LocalizedException ex){
        getLogger().error(ex);
        deleteServerUserAssociation(servers, user, indx - 1);
        return false;
    }
    return true;
  }


  /**
   * Deletes the associations for servers[0] through servers[lastSrv] inclusive; a negative lastSrv
   * deletes none. It is called only for rollback inside createServerUserAssociation.
   */
  private void deleteServerUserAssociation(WmServer servers[],
      WmUser user, int lastSrv)
      throws RemoteException, LocalizedException
  {
    String userId = user.getUserId();

    for( int indx = 0; indx <= lastSrv; ++indx)
    {
        getLogger().debug("Deleting assignment of user (" + userId + ") to server (" +
            servers[indx].getServerName() + ").");
    session.deleteServerUserAssociation(servers[indx], user);
    }
  }
  /**
   * Queries each server for this user's data and deletes the association only where that data
   * exists with a matching id, so servers the user was never assigned to are skipped. A null or
   * empty server list does nothing.
   */
  private void deleteServerUserAssociation()
      throws RemoteException, LocalizedException
  {
    WmServer servers[] = session.getServers();
    if( servers == null || servers.length <= 0 )
    {
      return;
    }
    String userId = userProfile.getUserId();

    WmUser user = new WmUser(userId);
    WmUserData wmUsrData = null;

    for( int indx = 0; indx < servers.length; ++indx)
    {
        wmUsrData = session.getUserDataByServer(user, servers[indx] );
        if( wmUsrData != null && (wmUsrData.getUserId()).equals(userId))
        {
            getLogger().debug("UnAssigning user (" + userId + ") from server (" +
                servers[indx].getServerName() + ").");
            session.deleteServerUserAssociation(servers[indx], user);
        }
    }
  }

  private void deleteInetUser( String userId )
      throws RemoteException, LocalizedException
  {
    WmInetUser user = new WmInetUser(userId);
    session.deleteInetUser(user);
  }
  /**
   * Prints one tab-separated line with id, first name, last name, roles and email. Roles come from
   * the first server only and are built by trimming each display name and joining them with
   * commas, e.g. " A" and "B " give "A,B". With no servers, or when the email is null, that column
   * prints empty.
   */
  private void printDetailUser( WmUser user )
  throws RemoteException, LocalizedException
  {
    // get roles
    WmServer servers[] = session.getServers(); // the first Server be choosed
    String strRoles = null;
    if( servers != null && servers.length > 0)
    {
        WmRole[] roles = session.getRolesByServerAndUser(servers[0], user);
        StringBuffer rolesBuff = new StringBuffer();
        for(int indx = 0; indx < roles.length; indx++)
        {
            rolesBuff.append(roles[indx].getDisplayName().trim());
            // A comma goes only between entries, so there is no trailing comma.
            if(indx + 1 < roles.length)
            {
                rolesBuff.append(",");
            }
        }
        strRoles = rolesBuff.toString();
    }
    // retrieve inetuser
    WmInetUser inetUser = user.getInetUser();

    // print detail
    String userId = user.getUserId();
    // Detail lines go to standard output, while counts and the status go to the logger.
    System.out.println(userId + "\t" + inetUser.getFirstName() + "\t" + 
        inetUser.getLastName() + "\t" + (strRoles == null ? "" : strRoles ) +
        "\t" + (inetUser.getEmailAddress() == null ? "" : inetUser.getEmailAddress()));
  }

  private void printSimpleUser(WmUser user)
  {
    System.out.println(user.getUserId());
  }

  private void printRoles(WmRole role)
  {
    System.out.println(role.getRoleName());
  }

  public static void main(String[] args)
  {
    // The process exit status is run's return code.
    System.exit(new UserMgmt().run(args));
  }

    /**
     * After the optional -asconf pair, expects -u admin -p password op at positions 0 to 4; a
     * shorter or reordered list prints usage and returns -1. The list operations need only this
     * prefix, while the other operations read further flag pairs through UserProfile.
     */
    protected int run(String[] args)
    {
        String conf;
        // args.length > 2 requires a name after -asconf plus at least one more argument; after the
        // shift, the -u check below applies to the arguments that followed the name.
        if (args.length > 2 && args[0].equals( OP_ASCONF ))
        {
            conf = args[1];
            args = shiftArgs(args, 2);
        }
        else
        {
            conf = "default";
        }
        if( args.length < 5 || (!args[0].equals( "-u" )) || (!args[2].equals( "-p" )))
        {
            usage();
            return -1;
        }

    int action = 0;
    if( args[4].equals(UserProfile.OP_LIST_USERS))
    {
        action = ACTION_LIST_USERS;
    }
    else if( args[4].equals(UserProfile.OP_ADD))
    {
        action = ACTION_ADD;
    }
    else if( args[4].equals(UserProfile.OP_DELETE))
    {
        action = ACTION_DELETE;
    }
    else if( args[4].equals(UserProfile.OP_MODIFY))
    {
        action = ACTION_MODIFY;
    }
    else if( args[4].equals(UserProfile.OP_LIST_ROLES))
    {
        action = ACTION_LIST_ROLES;
    }
    else
    {
        usage();
        return -1;
    }

    try
    {
      // UserProfile throws on an unknown flag, a missing mandatory parameter, a protected user id
      // or an unreadable role file; each case prints usage and returns -1 before any login.
      userProfile = new UserProfile(args, getLogger());
      getLogger().debug(userProfile);
    }
    catch( Exception ex )
    {
        getLogger().error(ex);
        usage();
        return -1;
    }

    getLogger().info("Login...");
      InitialContext context = null;
      int retCode = 0;
    try
    {
        /*
         * Login
         *
         */
        String user = userProfile.getAdminUserId();
        String password = userProfile.getAdminPassword();
    context = getInitialContext(user, password, conf);
    WmLdapApiSessionHome ldapHome = (WmLdapApiSessionHome) context
        .lookup(SERVICE_HOME);
    session = ldapHome.create();

    // The list and modify actions return nothing, so retCode stays 0 unless they throw; add and
    // delete supply their own code.
    switch(action)
    {
    case ACTION_LIST_USERS:
        listUsers();
        break;
    case ACTION_LIST_ROLES:
        listRoles();
        break;
    case ACTION_ADD:
        retCode = addUser();
        break;
    case ACTION_DELETE:
        retCode = deleteUser();
        break;
    case ACTION_MODIFY:
        modifyUserPassword();
        break;
    }
    }
    catch (RuntimeException e)
    {
      // A RuntimeException returns -1 at once, so neither the Succeeded nor the Failed line is
      // logged; the finally block still runs.
      getLogger().error(e.getMessage());
      return -1;
    }
    catch (Exception e)
    {
      getLogger().error(e.getMessage());
      retCode = -1;
    }
    finally
    {
      // Cleanup errors are swallowed so they cannot replace the result already computed.
      if (session != null)
      {
        try
        {
          session.remove();
        }
        catch (Exception e)
        {
        }
      }
      if (context != null)
      {
        try
        {
          context.close();
        }
        catch (Exception e)
        {
        }
      }

    }

    if ( retCode == 0 )
    {
      getLogger().info("Operation Succeeded");
    }
    else
    {
      getLogger().info("Operation Failed");
    }
    return retCode;

    }
}
