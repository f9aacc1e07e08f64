/*
 * Command-line tool that logs in to an application-server naming context, creates a holiday
 * session bean and lists, adds or removes holiday dates through it. run parses the arguments,
 * picks one of three actions and hands only the trailing arguments to the matching helper. It
 * removes the session and closes the context in a finally block. Exit status is 0 on success and
 * -1 on bad arguments or any exception.
 */
package com.valvalia.virtuo.admin.holiday;

import com.valvalia.virtuo.admin.spi.Tool;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.prospect.enterprise.api.client.WmHolidaySession;
import com.watchmark.prospect.enterprise.api.client.WmHolidaySessionHome;

import java.rmi.RemoteException;

import javax.naming.InitialContext;

public final class HolidayTool extends Tool
{
	private static final String SERVICE_HOME = "WmHolidayHome";
   private static final int ACTION_LIST = 0;
   private static final int ACTION_ADD = 1;
   private static final int ACTION_REMOVE = 2;
   private static final String OP_LIST = "-list";
   public static final String OP_ASCONF = "-asconf";
   private static final String OP_ADD = "-add";
   private static final String OP_REMOVE = "-remove";


	protected void usage() {
   	getLogger().error(
			"USAGE: holiday_admin [-asconf conf_name] parameters\n" +
   		"    - Current holidays: -u user -p password -list\n" +
   		"    - Add holidays: -u user -p password -add date date ...\n" +
   		"    - Activity log: -u user -p password -remove date date ..."
      );
	}


   public static void main(String[] args)
   {
   	HolidayTool tool = new HolidayTool();
   	System.exit(tool.run(args));
   }


   /**
    * Listing takes no extra arguments, so anything after -list is a usage error. A null or empty
    * result logs "No holidays"; otherwise each holiday string is printed to standard output on its
    * own line.
    */
   private int listHolidays(WmHolidaySession session, String [] args) throws RemoteException, LocalizedException
   {
		if(args.length != 0)
		{
			usage();
			return -1;
		}

		String [] holidays = session.getHolidays();

		if((holidays == null) || (holidays.length == 0))
		{
			getLogger().info("No holidays");
		}
		else
		{
			for(int i = 0; i < holidays.length; i++)
			{
				System.out.println(holidays[i]);
			}
		}
		return 0;
   }


   /**
    * With no dates given, this returns 0 without calling the session; otherwise all dates go to
    * the session in one call.
    */
   private int addHolidays(WmHolidaySession session, String [] args) throws RemoteException, LocalizedException
   {
		if(args.length < 1)
			return 0;

		getLogger().info("Adding holidays");
		session.addHolidays(args);
		getLogger().info("Command successful");
		return 0;
   }


   /**
    * Mirrors addHolidays: an empty date list is a silent no-op with status 0.
    */
   private int removeHolidays(WmHolidaySession session, String [] args) throws RemoteException, LocalizedException
   {
		if(args.length < 1)
			return 0;

		getLogger().info("Removing holidays");
		session.removeHolidays(args);
		getLogger().info("Command successful");
		return 0;
   }


	protected int run(String[] args)
	{
		String conf;
		// The -asconf override needs a following name and at least one more argument, so "-asconf
		// x" alone keeps the default configuration and then fails the -u check.
		if(args.length > 2 && args[0].equals(OP_ASCONF))
		{
			conf = args[1];
			args = shiftArgs(args, 2);
		}
		else
		{
			conf = "default";
		}

		int returnCode = 0;
		// The layout from here is fixed as -u user -p password operation [dates...]; for example
		// "-u U -p P -add D1 D2" yields user U, password P, the add action and dates D1 D2.
		if(args.length < 5 || !args[0].equals("-u") || !args[2].equals("-p"))
		{
			usage();
			return -1;
		}

		// Set the operation
		int action = ACTION_LIST;
		if(args[4].equals(OP_LIST))
			action = ACTION_LIST;
		else if(args[4].equals(OP_ADD))
			action = ACTION_ADD;
		else if(args[4].equals(OP_REMOVE))
			action = ACTION_REMOVE;
		else
		{
			usage();
			return -1;
		}

		String user = args[1];
		String password = args[3];

		args = shiftArgs(args, 5);

		WmHolidaySession session = null;
		InitialContext context = null;
		try
		{
			context = getInitialContext(user, password, conf);

			WmHolidaySessionHome home = (WmHolidaySessionHome) context.lookup(SERVICE_HOME);
			session = home.create();

			switch(action)
			{
			case ACTION_LIST:
				returnCode = listHolidays(session, args);
				break;

			case ACTION_ADD:
				returnCode = addHolidays(session, args);
				break;

			case ACTION_REMOVE:
				returnCode = removeHolidays(session, args);
				break;
			}
		}
		catch(Exception e)
		{
			// Any failure, whether remote, naming or cast, is logged by its message only and
			// becomes status -1.
			getLogger().error(e.getMessage());
			return -1;
		}
		finally
		{
			if(session != null)
			{
				try
				{
					session.remove();
				}
				catch(Exception e)
				{
				}
			}
			if(context != null)
			{
				try
				{
					context.close();
				}
				catch(Exception e)
				{
				}
			}
		}
		return returnCode;
	}
}
