/*
 * Command-line tool for Oracle partition maintenance that opens a JDBC connection from a named
 * configuration and calls PL/SQL procedures. It can add, delete, update and list partitions, show
 * partition exceptions and compress daily data. run parses an optional -dbconf name and one
 * operation flag, enables dbms_output through DbmsOutput, and lets a helper bind the remaining
 * arguments and execute its call. Whatever the server code wrote to dbms_output is printed even if
 * the helper threw. The transaction is committed only when no exception escapes, and the
 * DbmsOutput statements and the connection are closed in a finally block.
 */
package com.valvalia.virtuo.admin.part;

import com.valvalia.virtuo.admin.dbutil.DbmsOutput;
import com.valvalia.virtuo.admin.spi.Tool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

public class PartTool extends Tool
{
	public static final String OP_ADD = "-add";
	public static final String OP_DELETE = "-delete";
	public static final String OP_UPDATE = "-update";
	public static final String OP_LISTTYPES = "-listtypes";
	public static final String OP_DBCONF = "-dbconf";
	public static final String OP_LISTPART = "-listpart";
	public static final String OP_LISTEXCEPT = "-listexcept";
	public static final String OP_COMPRESS = "-compress";

	/**
	 * Internal action codes used only for dispatch inside run; the values just need to be
	 * distinct.
	 */
	public static final int ACTION_ADD = 0;
	public static final int ACTION_DELETE = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_EXCEPTION = 3;
	public static final int ACTION_COMPRESS = 4;
	public static final int ACTION_LISTPART = 5;
	public static final int ACTION_LISTTYPES = 6;

	public static void main(String[] args) throws Exception
	{
		System.exit(new PartTool().run(args));
	}

	protected void usage()
	{
		getLogger().error(
			"USAGE: part_admin [-dbconf conf_name] parameters\n" +
			"    - Add a partition: -add table_type start_date end_date\n" +
			"          - start_date format: yyyymmddhh24\n" +
			"          - end_date format: yyyymmddhh24\n" +
			"    - List partitioned table types: -listtypes\n" +
			"    - Display exceptions: -listexcept table_type\n" +
			"    - Show partitions: -listpart table_pattern\n" +
			"    - Delete a partition: -delete table_type start_date end_date\n" +
			"          - start_date format: yyyymmddhh24\n" +
			"          - end_date format: yyyymmddhh24\n" +
			"    - Update a past partition: -update table_type num_days/num_weeks/num_months/num_hours\n" +
			"    - Compress data: -compress start_date end_date\n" +
			"          - start_date format: yyyymmdd\n" +
			"          - end_date format: yyyymmdd\n"
		);
	}

	/**
	 * Validates both dates in PL/SQL and reports the outcome through the :rc out-parameter: 0
	 * means compressdaily ran, 1 means start is after end, and 2 or 3 mean an unparseable start or
	 * end date. Errors raised inside compressdaily are not among the handled exceptions, so they
	 * reach Java as an SQLException rather than a code.
	 */
	private int compressData(Connection connection, String [] args) throws SQLException
	{
		String statement =
			"declare" +
			"    i_start_date date := null;" +
			"    i_end_date date := null;" +
			"    invalid_date_combo exception;" +
			"    invalid_end_date exception;" +
			"    invalid_start_date exception;" +
			"begin" +
			"  begin" +
			"     select to_date(:startdate,'yyyymmdd')" +
			"       into i_start_date" +
			"     from dual;" +
			"  exception" +
			"     when others then" +
			"        raise invalid_start_date;" +
			"  end;" +
			"  begin" +
			"     select to_date(:enddate,'yyyymmdd')" +
			"       into i_end_date" +
			"     from dual;" +
			"  exception" +
			"     when others then" +
			"        raise invalid_end_date;" +
			"  end;" +
			"  if i_start_date > i_end_date then" +
			"        raise invalid_date_combo;" +
			"  end if;" +
			"  :rc := 0;" +
			" part_maint.compressdaily(i_start_date,i_end_date);" +
			"exception" +
			"    when invalid_date_combo then" +
			"        :rc := 1;" +
			"    when invalid_start_date then" +
			"        :rc := 2;" +
			"    when invalid_end_date then" +
			"        :rc := 3;" +
			"end;";

		CallableStatement stmt = null;
		if (args.length != 2)
		{
			usage();
			return -1;
		}
		try
		{
				stmt = connection.prepareCall(statement);
				// Binds follow placeholder order: 1 is :startdate, 2 is :enddate and 3 is the
				// numeric :rc. For example, a start after the end sets rc to 1, which is logged
				// and followed by the usage text.
				stmt.setString(1, args[0]);
				stmt.setString(2, args[1]);
				stmt.registerOutParameter (3, Types.NUMERIC);
				stmt.execute();
				
				int rc = stmt.getInt(3);
				if (rc == 0)
				{
					return 0;
				}
				switch(rc)
				{
					case 1:
						getLogger().error("start date >= end date");
						break;
					case 2:
						getLogger().error("Invalid start date");
						break;
					case 3:
						getLogger().error("Invalid end date");
						break;
					default:
						getLogger().error("Unknown error (" + rc + ")");
						break;
				}
				usage();
				return -1;							
		}
		finally
		{
			if(stmt != null)
				try { stmt.close(); } catch(SQLException e) {}
		}
	}

	/**
	 * Expects exactly a table type, start date and end date, passed as strings in that order; run
	 * sets the session date format to yyyymmddhh24 beforehand.
	 */
	private int addPartitions(Connection connection, String [] args) throws SQLException
	{
		CallableStatement stmt = null;
		if (args.length != 3)
		{
			usage();
			return -1;
		}
		try
		{
				stmt = connection.prepareCall("call extended_part_maint.add_partitions(:name,:d1,:d2)");
				stmt.setString(1, args[0]);
				stmt.setString(2, args[1]);
				stmt.setString(3, args[2]);
				stmt.execute();
		}
		finally
		{
			if(stmt != null)
				try { stmt.close(); } catch(SQLException e) {}
		}
		return 0;
	}

	/**
	 * Same argument contract as addPartitions, but calls delete_partitions.
	 */
	private int deletePartitions(Connection connection, String [] args) throws SQLException
	{
		CallableStatement stmt = null;
		if (args.length != 3)
		{
			usage();
			return -1;
		}
		try
		{
				stmt = connection.prepareCall("call extended_part_maint.delete_partitions(:name,:d1,:d2)");
				stmt.setString(1, args[0]);
				stmt.setString(2, args[1]);
				stmt.setString(3, args[2]);
				stmt.execute();
		}
		finally
		{
			if(stmt != null)
				try { stmt.close(); } catch(SQLException e) {}
		}
		return 0;
	}

	private int updatePartitions(Connection connection, String [] args)
		throws SQLException
	{
		int value;
		CallableStatement stmt = null;
		if (args.length != 2)
		{
			usage();
			return -1;
		}
		try
		{
			// The second argument must parse as a decimal int: "7" gives 7, while "7d" or an empty
			// string is rejected before any database call.
			value = Integer.parseInt(args[1]);
		}
    	catch (NumberFormatException e)
    	{
			getLogger().error("Invalid number format");
    		usage();
    		return -1;
    	}
    	
		try
		{			
				stmt = connection.prepareCall("call extended_part_maint.past_part_update(:name,:typ)");
				stmt.setString(1, args[0]);
				stmt.setInt(2, value);
				stmt.execute();
		}
		finally
		{
			if(stmt != null)
				try { stmt.close(); } catch(SQLException e) {}
		}
		return 0;
	}

	/**
	 * Takes exactly one table type. The Java side reads no result; anything the procedure writes
	 * to dbms_output is printed by run afterwards.
	 */
	private int listExceptions(Connection connection, String [] args) throws SQLException
	{
		if (args.length != 1)
		{
			usage();
			return -1;
		}
		CallableStatement stmt = null;
		try
		{
				stmt = connection.prepareCall("call extended_part_maint.display_part_exceptns(:typ)");
				stmt.setString( 1, args[0]);			
				stmt.execute();
		}
		finally
		{
			if(stmt != null)
				try { stmt.close(); } catch(SQLException e) {}
		}
		return 0;
	}

	private int showPartitions(Connection connection, String [] args) throws SQLException
	{
		if(args.length != 1)
		{
			usage();
			return -1;
		}
		String pattern = null;

		// The pattern is upper-cased, and each character must then be an upper-case letter, digit,
		// % or _, because it is placed into the SQL text as a LIKE literal. For example, "cdr_%"
		// becomes "CDR_%" and passes, while "cdr-%" is rejected at "-".
		pattern = args[0].toUpperCase(Locale.getDefault());
		for(int i = 0; i < pattern.length(); i++)
		{
			if(	!Character.isUpperCase(pattern.charAt(i)) &&
				!Character.isDigit(pattern.charAt(i)) &&
				pattern.charAt(i) != '%' &&
				pattern.charAt(i) != '_')
			{
				getLogger().error("Invalid table name filter (" + pattern.charAt(i) + ")");
				usage();
				return -1;
			}
		}
		StringBuffer sql = new StringBuffer();
		sql.append("select distinct partition_name, table_name\n");
		sql.append("from user_tab_partitions\n");
		sql.append("    where table_name like '");
		sql.append(pattern);
		sql.append("'");
		show(connection, sql.toString());
		return 0;
	}

	/**
	 * Changes nls_date_format for the rest of this session, so later implicit string-to-date
	 * conversions on this connection use the given layout.
	 */
	private int setDateFormat(Connection connection, String format) throws SQLException
	{
		CallableStatement stmt = null;
		try
		{
				stmt = connection.prepareCall("alter session set nls_date_format='" + format + "'");
				stmt.execute();
		}
		finally
		{
			if(stmt != null)
				try { stmt.close(); } catch(SQLException e) {}
		}
		return 0;
	}

	/**
	 * Appends "_part" to the type, so run's fixed "past" argument asks display_tabletype for
	 * "past_part". For "past" in any letter case, list_past_part is then called as a second
	 * statement.
	 */
	private int listTableTypes(Connection connection, String type) throws SQLException
	{
		CallableStatement stmt = null;
		try
		{
				stmt = connection.prepareCall("call extended_part_maint.display_tabletype(:name)");
				stmt.setString(1, type + "_part");			
				stmt.execute();
		}
		finally
		{
			if(stmt != null)
				try { stmt.close(); } catch(SQLException e) {}
		}
		// Cleared so that, if the second prepareCall fails, the second finally does not close the
		// first statement again.
		stmt = null;
		if (type.equalsIgnoreCase("past"))
		{
			try
			{
					stmt = connection.prepareCall("call extended_part_maint.list_past_part()");
					stmt.execute();
			}
			finally
			{
				if(stmt != null)
					try { stmt.close(); } catch(SQLException e) {}
			}
		}
		return 0;
	}

	protected int run(String[] args)
	{
		int returnCode = 0;
		if(args.length < 1)
		{
			usage();
			return -1;
		}

		String conf;
		if(args.length > 2 && args[0].equals(OP_DBCONF))
		{
			conf = args[1];
			args = shiftArgs(args, 2);
		}
		else
		{
			conf = "vtdb";
		}

		// Set the operation
		int action = ACTION_UPDATE;
		if(args[0].equals(OP_UPDATE))
			action = ACTION_UPDATE;
		else if(args[0].equals(OP_ADD))
			action = ACTION_ADD;
		else if(args[0].equals(OP_DELETE))
			action = ACTION_DELETE;
		else if(args[0].equals(OP_LISTEXCEPT))
			action = ACTION_EXCEPTION;
		else if(args[0].equals(OP_COMPRESS))
			action = ACTION_COMPRESS;
		else if(args[0].equals(OP_LISTPART))
			action = ACTION_LISTPART;
		else if(args[0].equals(OP_LISTTYPES))
			action = ACTION_LISTTYPES;
		else
		{
			usage();
			return -1;
		}

		// Helpers receive only the arguments after the operation flag, so "-add T S E" hands them
		// T, S and E.
		args = shiftArgs(args, 1);

		Connection conn = null;
		DbmsOutput dbmsOutput = null;

		try
		{
			conn = getConnectionFromConfiguration(conf);
			dbmsOutput = new DbmsOutput(conn);
			// Buffering is enabled with a 100000-byte limit before any procedure runs, so their
			// dbms_output lines are kept for show.
			dbmsOutput.enable(100000);

			try
			{
				switch(action)
				{
					case ACTION_ADD:
					{
						// Each date-taking operation first sets the session date format to the
						// yyyymmddhh24 layout given in the usage text.
						setDateFormat(conn, "yyyymmddhh24");
						returnCode = addPartitions(conn, args);
						break;
					}
					case ACTION_DELETE:
					{
						setDateFormat(conn, "yyyymmddhh24");
						returnCode = deletePartitions(conn, args);
						break;
					}
					case ACTION_UPDATE:
					{
						setDateFormat(conn, "yyyymmddhh24");
						returnCode = updatePartitions(conn, args);
						break;
					}
					case ACTION_EXCEPTION :
					{
						setDateFormat(conn, "yyyymmddhh24");
						returnCode = listExceptions(conn, args);
						break;
					}
					case ACTION_COMPRESS :
					{
						returnCode = compressData(conn, args);
						break;
					}
					case ACTION_LISTPART :
					{
						returnCode = showPartitions(conn, args);
						break;
					}
					case ACTION_LISTTYPES :
					{
						returnCode = listTableTypes(conn, "past");
						break;
					}
				}
			}
			finally
			{
				// Display messages sent by the procedure
				dbmsOutput.show(System.out);
			}
			// Reached only when neither the helper nor show threw. A helper that returned -1 for
			// bad arguments still gets here, so the commit also runs in that case.
			conn.commit();
		}
		catch(RuntimeException e)
		{
			// Runtime and checked failures are handled alike: the message is logged, status -1 is
			// returned and no commit happens.
			getLogger().error(e.getMessage());
			return -1;
		}
		catch(Exception e)
		{
			getLogger().error(e.getMessage());
			return -1;
		}
		finally
		{
			// dbmsOutput is null only if getting the connection or building DbmsOutput failed; the
			// connection is closed last because the statements belong to it.
			if(dbmsOutput != null)
				dbmsOutput.close();
			if(conn != null)
			{
				try { conn.close(); } catch(SQLException e) {}
			}
		}
		return returnCode;
	}
}
