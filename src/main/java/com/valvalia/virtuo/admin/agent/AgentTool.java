/*
 * Command-line administration of agent activities: it parses an optional configuration name, a
 * user and password, and one operation flag, then connects through a JNDI context, creates a
 * remote agent-activity session and hands the remaining arguments to one handler per operation.
 * Each handler checks its own operands, calls the session, prints tab-separated rows to standard
 * output under a header line, and returns 0 or -1. The session is removed and the context closed
 * after every connected run, whether the handler succeeded or threw. main passes the resulting
 * code to System.exit.
 */
package com.valvalia.virtuo.admin.agent;

import com.valvalia.virtuo.admin.spi.Tool;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.prospect.enterprise.api.WmAgentActivityLog;
import com.watchmark.prospect.enterprise.api.WmCurrentAgentActivity;
import com.watchmark.prospect.enterprise.api.WmPastAgentActivity;
import com.watchmark.prospect.enterprise.api.client.WmAgentActivitySession;
import com.watchmark.prospect.enterprise.api.client.WmAgentActivitySessionHome;

import java.rmi.RemoteException;

import javax.naming.InitialContext;

/**
 * Class <code>AgentTool</code> is the command line utility to:
 * <ul>
 *   <li>List current and past agent activities</li>
 *   <li>List the activity logs for a specific activity and run</li>
 *   <li>Run an activity</li>
 *   <li>Cancel an activity</li>
 *   <li>Enable an activity</li>
 *   <li>Disable an activity</li>
 * </ul>
 */
public final class AgentTool extends Tool
{
  /**
   * JNDI name looked up in run to obtain the session home; it must match the name the server
   * binds.
   */
  private static final String SERVICE_HOME = "WmAgentActivityHome";
  
  /**
   * The chained action values (0 through 5) are used only as switch keys in run, so they only need
   * to stay distinct.
   */
  private static final int ACTION_LIST = 0;
  public static final String OP_ASCONF = "-asconf";    
  private static final int ACTION_LOGS = ACTION_LIST + 1;
  private static final int ACTION_RUN = ACTION_LOGS + 1;
  private static final int ACTION_CANCEL = ACTION_RUN + 1;
  private static final int ACTION_ENABLE = ACTION_CANCEL + 1;
  private static final int ACTION_DISABLE = ACTION_ENABLE + 1;
  
  /**
   * Operation flags are compared with args[4] using case-sensitive equals after any -asconf prefix
   * has been removed.
   */
  private static final String OP_LIST = "-list";
  private static final String OP_RUN = "-run";
  private static final String OP_CANCEL = "-cancel";
  private static final String OP_LOGS = "-logs";
  private static final String OP_DISABLE = "-disable"; 
  private static final String OP_ENABLE = "-enable";
  
  /**
   * Logged at error level, and each caller returns -1 right after it, so a bad command line always
   * exits with -1.
   */
  protected void usage()
  {
    getLogger().error("USAGE: agent_admin [-asconf conf_name] parameters\n" +
       "    - Current activities: -u user -p password -list current\n" +
       "    - Past activities: -u user -p password -list past\n" +
       "    - Activity log: -u user -p password -logs id run_id\n" +
       "    - Run activity: -u user -p password -run id\n" +
       "    - Disable activity: -u user -p password -disable id\n" +
       "    - Enable activity: -u user -p password -enable id\n" +
       "    - Cancel activity: -u user -p password -cancel id"
    );
  }

  /**
   * Runs the agent tool from the command line.
   */
  public static void main(String[] args)
  {
    System.exit(new AgentTool().run(args));
  }

  /**
   * Column order must match the header printed in showActivityLogs. A null reference value prints
   * as the text null.
   */
  private void show(WmAgentActivityLog log)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(log.getActivityId());
    buffer.append('\t');
    buffer.append(log.getRunNumber());
    buffer.append('\t');
    buffer.append(log.getTimeStamp());
    buffer.append('\t');
    buffer.append(log.getEntryNumber());
    buffer.append('\t');
    buffer.append(log.getAttempt());
    buffer.append('\t');
    buffer.append(log.getMessageType());
    buffer.append('\t');
    buffer.append(log.getMessageText());
    System.out.println(buffer.toString());
  }

  /**
   * Prints 15 columns in the order of the "current" header in listActivities; keep the two in step
   * when adding a field.
   */
  private void show(WmCurrentAgentActivity activity)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(activity.getActivityId());
    buffer.append('\t');
    buffer.append(activity.getCurrentRun());
    buffer.append('\t');
    buffer.append(activity.getAgentType());
    buffer.append('\t');
    buffer.append(activity.getDataSource());
    buffer.append('\t');
    buffer.append(activity.getState());
    buffer.append('\t');
    buffer.append(activity.getCancel());
    buffer.append('\t');
    buffer.append(activity.getActiveTime());
    buffer.append('\t');
    buffer.append(activity.getStartTime());
    buffer.append('\t');
    buffer.append(activity.getEndTime());
    buffer.append('\t');
    buffer.append(activity.getDataStart());
    buffer.append('\t');
    buffer.append(activity.getDataEnd());
    buffer.append('\t');
    buffer.append(activity.getCurrentAttempt());
    buffer.append('\t');
    buffer.append(activity.getRetry());
    buffer.append('\t');
    buffer.append(activity.getEntity());
    buffer.append('\t');
    buffer.append(activity.getMonitorLabel());
    System.out.println(buffer.toString());
  }

  /**
   * Prints 10 columns in the order of the "past" header in listActivities, ending with the final
   * message.
   */
  private void show(WmPastAgentActivity activity)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(activity.getActivityId());
    buffer.append('\t');
    buffer.append(activity.getRunNumber());
    buffer.append('\t');  
    buffer.append(activity.getAgentType());
    buffer.append('\t');
    buffer.append(activity.getDataSource());
    buffer.append('\t');
    buffer.append(activity.getState());
    buffer.append('\t');
    buffer.append(activity.getStartTime());
    buffer.append('\t');
    buffer.append(activity.getEndTime());
    buffer.append('\t');
    buffer.append(activity.getEntity());
    buffer.append('\t');
    buffer.append(activity.getMonitorLabel());
    buffer.append('\t');
    buffer.append(activity.getFinalMessage());
    System.out.println(buffer.toString());
  }
  
  /**
   * Expects exactly two operands, an activity id and a run number, both parsed as int. For
   * example, ["12","3"] queries run 3 of activity 12, while ["12"] or ["x","3"] returns -1 before
   * any remote call.
   */
  private int showActivityLogs(WmAgentActivitySession session, String[] args)
  throws RemoteException, LocalizedException
  {
    if (args.length != 2)
    {
      usage();
      return -1;
    }
    
    int activity;
    try
    {
      activity = Integer.parseInt(args[0]);
    }
    catch (NumberFormatException e)
    {
      getLogger().error("Invalid id: " + args[0]);
      return -1;
    }
    
    int run;
    try
    {
      run = Integer.parseInt(args[1]);
    }
    catch (NumberFormatException e)
    {
      getLogger().error("Invalid run: " + args[1]);
      return -1;
    }
    
    WmAgentActivityLog [] logs = session.getAgentActivityLog(activity, run);
    // An empty or null result is not an error; it logs a notice and counts as success (0).
    if (logs == null || logs.length == 0)
    {
      getLogger().info("No logs");
      return 0;
    }
    
    System.out.println("Activity\tRun\tTimestamp\tEntry\tAttempt\tMessage Type\tMessage");
    System.out.println();
    for (int i = 0; i < logs.length; i++)
    {
      show(logs[i]);
    }

    return 0;
  }

  /**
   * Takes one operand, current or past, matched exactly and case-sensitively ("Current" leads to
   * usage). The two lists use different value types and column sets. An empty list logs a notice
   * and returns 0.
   */
  private int listActivities(WmAgentActivitySession session, String[] args)
      throws RemoteException, LocalizedException
  {
    if (args.length != 1)
    {
      usage();
      return -1;
    }
    
    if (args[0].equals("current"))
    {
      WmCurrentAgentActivity [] activities = session.getCurrentAgentActivities();
      if (activities == null || activities.length == 0)
      {
        getLogger().info("No activities");
        return 0;
      }
      
      System.out.println("Activity\tRun\tType\tData Source\tState\tCancel\tActive\tStart" +
      	"\tEnd\tData Start\tData End\tAttempt\tRetry\tEntity\tLabel");
      System.out.println();
      for (int i = 0; i < activities.length; i++)
      {
        show(activities[i]);
      }
    }
    else if (args[0].equals("past"))
    {
      WmPastAgentActivity [] activities = session.getPastAgentActivities();
      if (activities == null || activities.length == 0)
      {
        getLogger().info("No activities");
        return 0;
      }
      
      System.out.println("Activity\tRun\tType\tData Source\tState\tStart" +
      "\tEnd\tEntity\tLabel\tMessage");
      System.out.println();
      for (int i = 0; i < activities.length; i++)
      {
        show(activities[i]);
      }
    }
    else
    {
      usage();
      return -1;
    }
   
    return 0; 
  }

  /**
   * The session API takes an array of ids, so the single parsed id is wrapped in a one-element
   * array. "Command successful" is logged only if runAgentActivities returns normally; its
   * exceptions propagate to run's catch.
   */
  private int runActivity(WmAgentActivitySession session, String[] args)
      throws RemoteException, LocalizedException
  {
    if (args.length != 1)
    {
      usage();
      return -1;
    }
    
    int activity;
    try
    {
      activity = Integer.parseInt(args[0]);
    }
    catch (NumberFormatException e)
    {
      getLogger().error("Invalid id: " + args[0]);
      return -1;
    }
    
    int [] activities = new int[1];
    activities[0] = activity;
    
    getLogger().info("Running activity " + activity);
    session.runAgentActivities(activities);
    getLogger().info("Command successful");
    
    return 0;
  }
  
  /**
   * Same pattern as runActivity: one int id, wrapped in an array and passed to
   * enableAgentActivities.
   */
  private int enableActivity(WmAgentActivitySession session, String[] args)
      throws RemoteException, LocalizedException
  {
    if (args.length != 1)
    {
      usage();
      return -1;
    }
    
    int activity;
    try
    {
      activity = Integer.parseInt(args[0]);
    }
    catch (NumberFormatException e)
    {
      getLogger().error("Invalid id: " + args[0]);
      return -1;
    }
    
    int [] activities = new int[1];
    activities[0] = activity;
    
    getLogger().info("Enabling activity " + activity);
    session.enableAgentActivities(activities);
    getLogger().info("Command successful");
    
    return 0;
  }
  
  /**
   * Same pattern as runActivity, calling disableAgentActivities; a non-numeric id returns -1
   * without contacting the session.
   */
  private int disableActivity(WmAgentActivitySession session, String[] args)
      throws RemoteException, LocalizedException
  {
    if (args.length != 1)
    {
      usage();
      return -1;
    }
    
    int activity;
    try
    {
      activity = Integer.parseInt(args[0]);
    }
    catch (NumberFormatException e)
    {
      getLogger().error("Invalid id: " + args[0]);
      return -1;
    }
    
    int [] activities = new int[1];
    activities[0] = activity;
    
    getLogger().info("Disabling activity " + activity);
    session.disableAgentActivities(activities);
    getLogger().info("Command successful");
    
    return 0;
  }
  
  /**
   * Same pattern as runActivity, calling cancelAgentActivities; here the log line comes before the
   * array is built, which does not change the result.
   */
  private int cancelActivity(WmAgentActivitySession session, String[] args)
      throws RemoteException, LocalizedException
  {
    if (args.length != 1)
    {
      usage();
      return -1;
    }
    
    int activity;
    try
    {
      activity = Integer.parseInt(args[0]);
    }
    catch (NumberFormatException e)
    {
      getLogger().error("Invalid id: " + args[0]);
      return -1;
    }
    
    getLogger().info("Cancelling activity " + activity);
    int [] activities = new int[1];
    activities[0] = activity;
    session.cancelAgentActivities(activities);
    getLogger().info("Command successful");
    
    return 0;
  }

  /**
   * Run the agent tool with the list of arguments
   * @param args    arguments for the tool
   * @return the return code
   */
  protected int run(String[] args)
  {
    // Example: "-asconf prod -u u1 -p pw -logs 12 3" sets conf to prod, then checks "-u u1 -p pw
    // -logs 12 3", selects ACTION_LOGS, and passes ["12","3"] to showActivityLogs.
    int returnCode = 0;
    String conf;
    // -asconf is recognised only as the first argument and only when more follows. "-asconf prod"
    // alone keeps conf as default and then fails the -u check below, printing usage.
    if (args.length > 2 && args[0].equals(OP_ASCONF))
    {
      conf = args[1];
      args = shiftArgs(args,2);
    }    
    else
    {
      conf = "default";
    }  
    
    // Credentials are positional: -u at index 0, user at 1, -p at 2, password at 3, and the
    // operation flag at 4.
    if (args.length >= 5 && args[0].equals("-u") && args[2].equals("-p"))
    {     
      // The initial value is overwritten by every matching branch; an unknown flag returns before
      // any connection is made.
      int action = ACTION_LIST;
      if (args[4].equals(OP_LIST))
      {
        action = ACTION_LIST;
      }
      else if (args[4].equals(OP_LOGS))
      {
        action = ACTION_LOGS;
      }
      else if (args[4].equals(OP_RUN))
      {
        action = ACTION_RUN;
      }
      else if (args[4].equals(OP_CANCEL)) 
      {
        action = ACTION_CANCEL;
      }
      else if (args[4].equals(OP_ENABLE))
      {
        action = ACTION_ENABLE;
      }
      else if (args[4].equals(OP_DISABLE))
      {
        action = ACTION_DISABLE;
      }
      else
      {
        usage();
        returnCode = -1;
        return returnCode;
      }
      
      String user = args[1];
      String password = args[3];
  
      // Handlers receive the array returned by shiftArgs(args,5) and treat it as the operands that
      // follow the operation flag.
      args = shiftArgs(args,5);
      
      // Both start as null so the finally block can tell which resources were actually obtained
      // when a step fails partway.
      WmAgentActivitySession session = null;
      InitialContext context = null;
  
      try
      {
        context = getInitialContext(user,password,conf);
        WmAgentActivitySessionHome home = (WmAgentActivitySessionHome) context.lookup(SERVICE_HOME);
        session = home.create();
        
        switch (action)
        {
          case ACTION_LIST:
            returnCode = listActivities(session, args);
            break;
              
          case ACTION_LOGS:
            returnCode = showActivityLogs(session, args);
            break;
          
          case ACTION_RUN:
            returnCode = runActivity(session, args);
            break;
              
          case ACTION_CANCEL:
            returnCode = cancelActivity(session, args);
            break;
                              
          case ACTION_ENABLE:
            returnCode = enableActivity(session, args);
            break;
              
          case ACTION_DISABLE:
            returnCode = disableActivity(session, args);
            break;
                        
          default:
            break; // never happens
        }
      }
      catch (Exception e)
      {
        // Any failure while connecting, looking up, creating the session or running the handler is
        // reduced to its message and an exit code of -1.
        getLogger().error(e.getMessage());
        returnCode = -1;
      }
      finally
      {
        // Cleanup failures are swallowed so they cannot replace the handler's return code or hide
        // the original error; the session is removed before the context it came from is closed.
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
      // Reached when fewer than five arguments remain or -u/-p are not at their fixed positions.
      usage();
      returnCode = -1;
    }
    
    return returnCode;
  }
}
