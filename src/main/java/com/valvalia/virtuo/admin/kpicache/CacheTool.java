/*
 * Command-line tool that authenticates against a naming context, creates a KPI cache session bean
 * and runs one of four operations on a named data source: cache sync, UDC load, UDC dump or
 * loadmap validation. run picks the operation from the argument count and the flag at index 4,
 * performs it and prints the outcome to standard output. It removes the bean and closes the
 * context in a finally block. The result is 0 once the operation returns, whatever errors it
 * reports, and -1 on bad arguments or any exception.
 */
package com.valvalia.virtuo.admin.kpicache;

import com.valvalia.kpi.mapping.ejb.KPICacheAccessor;
import com.valvalia.kpi.mapping.ejb.KPICacheAccessorHome;
import com.valvalia.virtuo.admin.spi.Tool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;

public class CacheTool extends Tool
{
	public static final String OP_ASCONF = "-asconf";

	protected CacheTool()
	{
	}

	protected void usage() {
		getLogger().error(
			"USAGE: kpicache_admin [-asconf conf_name] parameters\n" +
			"    - Synchronized the KPI cache: -u user -p password dsname\n" +
			"    - Dump the UDC: -u user -p password -d filename dsname\n" +
			"    - Load the UDC dump: -u user -p password -l filename dsname\n"
		);
	}

	protected int run(String [] args)
	{
		String conf;
		if(args.length > 2 && args[0].equals(OP_ASCONF))
		{
			conf = args[1];
			args = shiftArgs(args, 2);
		}
		else
		{
			conf = "default";
		}

		if(args.length < 5 || !args[0].equals("-u") || !args[2].equals("-p"))
		{
			usage();
			return -1;			
		}
		
		String dsName = null;
		String fileName = null;
		
		// Operation codes are 1 for sync (5 args: -u U -p P ds), 4 for loadmap validation (6 args
		// with -c), and 2 for load or 3 for dump (7 args with -l or -d plus a file name). For
		// example, "-u U -p P -d out.txt DS" selects op 3 with fileName out.txt and dsName DS.
		int op = 1;
		switch(args.length)
		{
			case 5:
				dsName = args[4];
				break;
			case 6:
				if("-c".equals(args[4]))
				{
					op = 4;
					dsName = args[5];
				}
				else
				{
					usage();
					return -1;
				}
				break;
			case 7:
				if("-l".equals(args[4]))
				{
					op = 2;
					fileName = args[5];
					dsName = args[6];
				}
				else if("-d".equals(args[4]))
				{
					op = 3;
					fileName = args[5];
					dsName = args[6];
				}
				else
				{
					usage();
					return -1;			
				}
				break;
			default:
				usage();
				return -1;			
		}


		InitialContext context = null;
		KPICacheAccessor session = null;
		try
		{
			context = getInitialContext(args[1], args[3], conf);
			KPICacheAccessorHome home = (KPICacheAccessorHome) context.lookup("KPICacheSession");
	
			session = home.create();
			switch(op)
			{
				case 1:
				{	
					// An empty map means a clean sync; otherwise each entry is printed as key, two
					// tabs, then value.
					HashMap errors = session.sync(dsName);
					if (errors.size() == 0)
					{
						System.out.println("Sync is completed without errors");
					}
					else
					{
						System.out.println("Sync is completed with " + errors.size() + " invalid KPI");
						Iterator it = errors.entrySet().iterator();
						while (it.hasNext())
						{
							Map.Entry ent=(Map.Entry) it.next();
							System.out.println(ent.getKey() + "\t\t" + ent.getValue());
						}
					}
					break;
				}
				case 2:
				{
					// The user name from the command line is passed along with the file and the
					// data source name.
					String [] err = session.loadUDC(fileName, args[1], dsName);
					if (err.length == 0)
					{
						System.out.println("UDC load is completed without errors");
					}
					else
					{
						System.out.println("UDC load is completed with " + err.length + " invalid UDC");
						for (int i=0; i<err.length; i++)
						{
							System.out.println(err[i]);
						}
					}
					break;
				}
				case 3:
				{
					int nr = session.dumpUDC(fileName, dsName);
					System.out.println(nr + " UDC are dumped");
					break;
				}
				case 4:
				{
					String [] serr = session.validateLoadmap(dsName);
					if (serr.length == 0)
					{
						System.out.println("Metadata is fully covered by loadmap");
					}
					else
					{
						System.out.println("Loadmap validation complete with " + serr.length + " non-populated columns");
						for (int i=0; i<serr.length; i++)
						{
							System.out.println(serr[i]);
						}
					}
					break;
				}
			}
		}
		catch(Exception e)
		{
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
		return 0;
	}

	public static void main(String[] args)
	{
		System.exit(new CacheTool().run(args));
	}
}
