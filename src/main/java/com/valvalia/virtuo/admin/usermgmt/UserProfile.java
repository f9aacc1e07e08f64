/*
 * Parses and checks the command-line arguments for the user tool, holding the admin credentials,
 * the target user's details, optional extra roles and the list format. The constructor reads the
 * credentials from positions 1 and 3 and flag/value pairs from position 5 on. It then checks the
 * mandatory fields for the operation at position 4 and loads the role file, and any problem
 * surfaces as IllegalArgumentException. After construction the object is read only through its
 * getters.
 */
package com.valvalia.virtuo.admin.usermgmt;

import com.watchmark.prospect.enterprise.api.ldap.WmRole;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

final class UserProfile
{

  private String  admin_userid = null;
  private String  admin_password = null;
  private String  firstname = null;
  private String  lastname = null;
  private String  user_id = null;
  private String  user_password = null;
  private String  email_addr = null;
  private boolean admin = false;
  /**
   * Extra roles from the role file, excluding the fixed WebUserNormal role; stays null when no
   * role file name is given.
   */
  private WmRole roles[] = null;
  private Logger  logger;
  /**
   * Set only when the word "detail" is at position 5.
   */
  private boolean listDetailed = false;

  /**
   * Operation words matched at position 4 by UserMgmt.run and by checkValidity.
   */
  public static String OP_LIST_USERS = "-listusers";
  public static String OP_LIST_ROLES = "-listroles";
  public static String OP_ADD        = "-add";
  public static String OP_DELETE     = "-delete";
  public static String OP_MODIFY     = "-modify";
  public static String OP_DETAIL     = "detail";


  /**
   * Role that each added user receives on every server; role-file lines naming it are skipped.
   */
  public static final String ROLE_VRTUSR  = "WebUserNormal";

  private static String ARG_USER          = "-uid";
  private static String ARG_PASSWD        = "-up";
  private static String ARG_FIRSTNAME     = "-f";
  private static String ARG_LASTNAME      = "-ln";
  private static String ARG_EMAIL         = "-e";
  /**
   * -ad sets admin only when its value is "true" in any letter case; any other value leaves it
   * false.
   */
  private static String ARG_ADMIN         = "-ad";
  private static String ARG_ROLE          = "-rf";



  /**
   * Ids that add and delete refuse, compared ignoring case.
   */
  private static String USR_USERADM       = "useradm";
  private static String USR_VIRTUO        = "virtuo";
  private static String USR_SYSADM        = "sysadm";

  /**
   * Relies on the caller having checked that positions 0 and 2 hold -u and -p and that at least
   * five arguments exist; only null or empty args are rejected here.
   */
  public UserProfile(String[] args, Logger logger)
  throws IllegalArgumentException
  {
    if( args == null || args.length <= 0){
        throw new IllegalArgumentException("No arguments.");
    }
    this.logger = logger;
    String roleFilename = null;

    admin_userid   = args[1];

    admin_password = args[3];

    // Pairs are read from index 5 while a value follows, so a single trailing word is ignored by
    // this loop. For "-listusers detail" (six arguments) the loop does not run, and the detail
    // check below sees the word; a flag not in the list throws.
    for( int indx = 5; indx + 1 < args.length; indx+=2){
        if((args[indx]).equals(ARG_FIRSTNAME)){
            firstname = args[indx +1];
        }
        else if((args[indx]).equals(ARG_LASTNAME)){
            lastname = args[indx+1];
        }
        else if((args[indx]).equals(ARG_USER)){
            user_id = args[indx+1];
        }
        else if((args[indx]).equals(ARG_PASSWD)){
            user_password = args[indx+1];
        }
        else if((args[indx]).equals(ARG_EMAIL)){
            email_addr = args[indx+1];
        }
        else if((args[indx]).equals(ARG_ADMIN)){
            if( (args[indx+1]).equalsIgnoreCase("true")){
                admin = true;
            }
        }
        else if((args[indx]).equals(ARG_ROLE)){
            roleFilename = args[indx+1];
        }
        else{
        throw new IllegalArgumentException("Parameter unknown.");
        }
    }
    
    // check for detail flag
    if( args.length > 5 && (OP_DETAIL.equals(args[5])) )
    {
        listDetailed = true;
    }

    // Validation runs after all pairs are read, so the flags may appear in any order.
    checkValidity(args[4], roleFilename);

    if( ! parseRoles(roleFilename)){
        throw new IllegalArgumentException("Failed to parse roles file.");
    }
  }

  /**
   * -listroles and any unnamed operation have no checks here, and -modify skips the protected-id
   * rule that add and delete apply.
   */
  private void checkValidity(String operation, String rolefilename)
  throws IllegalArgumentException
  {
    if( operation.equals(OP_ADD)){
        if(admin_userid == null ||
            admin_password == null ||
            firstname == null ||
            lastname == null ||
            user_id == null ||
            user_password == null ||
            rolefilename == null){
            throw new IllegalArgumentException( "Mandatory parameter missing." );
        }

        if( isProhibitedUser(user_id )){
            throw new IllegalArgumentException( "System User - Operation Prohibited" );
        }
    }
    else if( operation.equals(OP_MODIFY)){
        if(admin_userid == null ||
            admin_password == null ||
            user_id == null ||
            user_password == null){
            throw new IllegalArgumentException( "Mandatory parameter missing." );
        }

    }
    else if( operation.equals(OP_DELETE)){
        if(admin_userid == null ||
            admin_password == null ||
            user_id == null){
            throw new IllegalArgumentException( "Mandatory parameter missing." );
        }
        if( isProhibitedUser(user_id )){
            throw new IllegalArgumentException( "System User - Operation Prohibited" );
        }
    }
    else if( operation.equals(OP_LIST_USERS)){
        if(admin_userid == null ||
            admin_password == null){
            throw new IllegalArgumentException( "Mandatory parameter missing." );
        }
    }
  }

  private boolean isProhibitedUser(String userId)
  {
    if (userId.equalsIgnoreCase(USR_SYSADM) ||
        userId.equalsIgnoreCase(USR_USERADM) ||
        userId.equalsIgnoreCase(USR_VIRTUO))
    {
        return true;
    }

    return false;
  }

  /**
   * Reads one role name per line into roles. Blank lines, lines whose first character is #, and
   * lines equal to WebUserNormal ignoring case are skipped. Other lines are used untrimmed, so
   * leading spaces stay in the name and "  #x" becomes a role. A missing or unreadable file
   * returns false, which makes the constructor throw; a null or empty name returns true and leaves
   * roles null.
   */
  private boolean parseRoles(String roleFilename)
  {
    if( roleFilename == null || roleFilename.length() <= 0 )
    {
        return true;
    }
    BufferedReader in = null;
    Set roleSet = new HashSet();
    try
    {
       in = new BufferedReader(new FileReader(roleFilename));
       String strLine = null;

       //Read File Line By Line
       while ((strLine = in.readLine()) != null)
       {
        if( strLine.trim().length() <= 0 ){
            continue;
        }

        if( strLine.charAt(0) == '#'){
            continue;
        }

        if( strLine.equalsIgnoreCase( ROLE_VRTUSR) ){
            continue;
        }

        WmRole role = new WmRole(strLine);

        // insert into sets
        roleSet.add(role);
      }
    }
    catch (FileNotFoundException e)
    {
        logger.error(e);
        return false;
    }
    catch (IOException e)
    {
        logger.error(e);
        return false;
    }
    finally
    {
        //Close the input stream
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException e){}
        }
    }
    // Names are collected in a HashSet, so the array order is not the file order.
    roles = (WmRole[])roleSet.toArray(new WmRole[roleSet.size()]);
    return true;
  }

  public String getAdminUserId(){
    return admin_userid;
  }

  public String getAdminPassword(){
    return admin_password;
  }

  public String getFirstName(){
    return firstname;
  }

  public String getLastName(){
    return lastname;
  }

  public String getUserId(){
    return user_id;
  }

  public String getUserPassword(){
    return user_password;
  }

  public String getEmailAddr(){
    return email_addr;
  }

  public boolean isAdmin(){
    return admin;
  }

  public WmRole[] getRoles(){
    return roles;
  }
  
  public boolean isListDetail()
  {
    return listDetailed;
  }

  /**
   * Both passwords appear only as a mask or as empty, so the debug line logged by run does not
   * contain them.
   */
  public final String toString()
  {
    StringBuffer buffer = new StringBuffer(512);

    buffer.append("UserProfile [");
    buffer.append("admin_userid=").append(( admin_userid == null ? "" : admin_userid));
    buffer.append(", admin_password=").append(( admin_password == null ? "" : "******"));
    buffer.append(", firstname=").append(( admin_userid == null ? "" : firstname));
    buffer.append(", lastname=").append(( admin_userid == null ? "" : lastname));
    buffer.append(", user_id=").append(( admin_userid == null ? "" : user_id));
    buffer.append(", user_password=").append(( admin_userid == null ? "" : "******"));
    buffer.append(", email_addr=").append(( admin_userid == null ? "" : email_addr));
    buffer.append(", isAdmin=").append(Boolean.valueOf(admin).toString());
    buffer.append(", roles=");
    if(roles != null)
    {
        for(int indx = 0; indx < roles.length; indx++)
        {
            buffer.append(roles[indx]);
        }
    }
    else
    {
        buffer.append("");
    }
    buffer.append(']');

    return buffer.toString();
  }

}
