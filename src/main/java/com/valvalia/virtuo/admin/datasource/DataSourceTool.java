/*
 * Command-line administration of data sources: it lists them or switches one active or inactive
 * through a remote data-source session obtained from a JNDI context. run parses an optional
 * configuration name, the credentials and one operation flag, then creates the session and
 * dispatches the remaining operands to a handler. Activation and deactivation fetch every data
 * source, pick the first one whose name matches ignoring case, change its active flag and send it
 * back with updateDataSourceLocal. The session is removed and the context closed after every
 * connected run.
 */
package com.valvalia.virtuo.admin.datasource;

import com.valvalia.virtuo.admin.spi.Tool;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.prospect.enterprise.api.WmDataSourceValue;
import com.watchmark.prospect.enterprise.api.client.WmDataSourceSession;
import com.watchmark.prospect.enterprise.api.client.WmDataSourceSessionHome;

import java.rmi.RemoteException;

import javax.naming.InitialContext;

/**
 * Class <code>DataSourceTool</code> is a command line tool to:
 * <ul>
 *   <li>List the data sources</li>
 *   <li>Activate a data source</li>
 *   <li>Deactivate a data source</li>
 * </ul>
 */
public final class DataSourceTool extends Tool
{
  /**
   * JNDI name looked up in run to obtain the data-source session home.
   */
  private static final String SERVICE_HOME = "WmDataSourceHome";
  /**
   * Action values are used only as switch keys in run and need only be distinct.
   */
  private static final int ACTION_LIST = 0;
  private static final int ACTION_ACTIVATE = ACTION_LIST+1;
  private static final int ACTION_DEACTIVATE = ACTION_ACTIVATE +1;
  private static final String OP_LIST = "-list";
  public static final String OP_ASCONF = "-asconf"; 
  private static final String OP_ACTIVATE = "-activate";
  private static final String OP_DEACTIVATE = "-deactivate";

  protected void usage()
  {
    getLogger().error("USAGE: ds_admin [-asconf conf_name] parameters\n" +
      "    - List Data Sources: -u user -p password -list\n" +
      "    - Activate Data Source: -u user -p password -activate dsname\n" +
      "    - Deactivate Data Source: -u user -p password -deactivate dsname"
    );
  }

  /**
   * Runs the data source tool from the command line.
   */
  public static void main(String[] args)
  {
    System.exit(new DataSourceTool().run(args));
  }

  /**
   * Column order must match the header printed in listDataSources.
   */
  private void show(WmDataSourceValue dss)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(dss.getName());
    buffer.append('\t');
    buffer.append(dss.getHostName());
    buffer.append('\t');
    buffer.append(dss.isActive());
    buffer.append('\t');
    buffer.append(dss.isEnterpriseServer());
    buffer.append('\t');
    buffer.append(dss.isLocal());
    buffer.append('\t');
    buffer.append(dss.getJDBCUrl());
    
    System.out.println(buffer.toString());
  }

  /**
   * Takes no operands; any extra argument after -list leads to usage and -1. An empty or null list
   * logs a notice and returns 0.
   */
  private int listDataSources(WmDataSourceSession session, String[] args)
      throws RemoteException, LocalizedException
  {
    if (args.length != 0)
    {
      usage();
      return -1;
    }
    
    WmDataSourceValue [] dss = session.getAllDataSources();
    if (dss == null || dss.length == 0)
    {
      getLogger().info("No Data Sources");
      return 0;
    }
    
    System.out.println("Name\tHost\tActive\tEnterprise\tLocal\tJDBC");
    System.out.println();
    for (int i = 0; i < dss.length; i++)
    {
      show(dss[i]);
    }

    return 0;
  }
  
  /**
   * There is no lookup by name, so every data source is fetched and scanned. "MAIN" matches a
   * source named main. Unlike listing, an empty list or no match returns -1.
   */
  private int activateDataSource(WmDataSourceSession session, String[] args)
      throws RemoteException, LocalizedException
  {
    if (args.length != 1)
    {
      usage();
      return -1;
    }
    
    String name = args[0];

    WmDataSourceValue [] dss = session.getAllDataSources();
    if (dss == null || dss.length == 0)
    {
      getLogger().info("No Data Sources found");
      return -1;
    }
    
    for (int i = 0; i < dss.length; i++)
    {
      if (name.equalsIgnoreCase(dss[i].getName()))
      {
        // The fetched value object itself is changed and then sent back, so its other fields are
        // written back as they were read.
        dss[i].setActive(true);
        session.updateDataSourceLocal(dss[i]);
        return 0;
      }
    }

    getLogger().info("No Data Sources found");
    return -1;
  }

  /**
   * Mirror of activateDataSource that sets the active flag to false; the same first-match,
   * case-insensitive rule and the same -1 results apply.
   */
  private int deactivateDataSource(WmDataSourceSession session, String[] args)
      throws RemoteException, LocalizedException
  {
    if (args.length != 1)
    {
      usage();
      return -1;
    }
    
    String name = args[0];

    WmDataSourceValue [] dss = session.getAllDataSources();
    if (dss == null || dss.length == 0)
    {
      getLogger().info("No Data Sources found");
      return -1;
    }
    
    for (int i = 0; i < dss.length; i++)
    {
      if (name.equalsIgnoreCase(dss[i].getName()))
      {
        dss[i].setActive(false);
        session.updateDataSourceLocal(dss[i]);
        return 0;
      }
    }

    getLogger().info("No Data Sources found");
    return -1;
  }

  /**
   * Same argument layout and flow as the agent tool: optional "-asconf name" first, then -u user
   * -p password and an operation flag at index 4, followed by operands.
   */
  public int run(String[] args)
  {
    int returnCode = 0;
    String conf;
    if (args.length > 2 && args[0].equals(OP_ASCONF))
    {
      conf = args[1];
      args = shiftArgs(args,2);
    }    
    else
    {
      conf = "default";
    }  
    
    if (args.length >= 5 && args[0].equals("-u") && args[2].equals("-p"))
    {
      int action = ACTION_LIST;
      if (args[4].equals(OP_LIST))
      {
        action = ACTION_LIST;
      }
      else if (args[4].equals(OP_ACTIVATE))
      {
        action = ACTION_ACTIVATE;
      }  
      else if (args[4].equals(OP_DEACTIVATE))
      {
        action = ACTION_DEACTIVATE;
      } 
      else
      {
        usage();
        returnCode = -1;
        return returnCode;
      }
      
      String user = args[1];
      String password = args[3];
  
      args = shiftArgs(args,5);
      
      WmDataSourceSession session = null;
      InitialContext context = null;
  
      try
      {
        context = getInitialContext(user,password,conf);
        WmDataSourceSessionHome home = (WmDataSourceSessionHome) context.lookup(SERVICE_HOME);
        session = home.create();
        
        switch (action)
        {
          case ACTION_LIST:
            returnCode = listDataSources(session, args);
            break;
            
          case ACTION_ACTIVATE:
            returnCode = activateDataSource(session, args);
            break;
            
          case ACTION_DEACTIVATE:
            returnCode = deactivateDataSource(session, args);
            break;                        
          
          default:
            break; // never happens
        }
      }
      catch (RuntimeException e)
      {
        // Runtime exceptions get the same treatment as checked ones: the message is logged and the
        // code becomes -1.
        getLogger().error(e.getMessage());
        returnCode = -1;
      }
      catch (Exception e)
      {
        getLogger().error(e.getMessage());
        returnCode = -1;
      }
      finally
      {
        // Cleanup errors are ignored so they cannot override the return code; the session is
        // removed before the context is closed.
        if (session != null)
        {
          try
          {
            session.remove();
          }
          catch (Exception e)
          {
            // ignore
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
            // ignore
          }
        }
      }
    }
    else
    {
      usage();
      returnCode = -1;
    }
    
    return returnCode;
  }

}
