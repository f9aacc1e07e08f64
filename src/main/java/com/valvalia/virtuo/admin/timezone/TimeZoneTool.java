/*
 * Administers timezone regions and daylight savings rules by calling stored PL/SQL code over JDBC.
 * run picks a database configuration ("vtdb" unless -dbconf is given), maps the first remaining
 * argument to an action code, strips it and hands the rest to one action method. Each action
 * method checks its argument count, binds the arguments by position to a callable statement and
 * turns the returned status into 0 or -1. A DbmsOutput object is enabled on the connection before
 * the action and shown on standard output afterwards. The connection is committed whenever no
 * exception escapes the action, whatever code it returns.
 */
package com.valvalia.virtuo.admin.timezone;

import com.valvalia.virtuo.admin.dbutil.DbmsOutput;
import com.valvalia.virtuo.admin.spi.Tool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class TimeZoneTool extends Tool {

	public static final String OP_ADDTZR = "-addtzr";

	public static final String OP_DELETETZR = "-deletetzr";

	public static final String OP_LINKTZR = "-linktzr";

	public static final String OP_LISTTZR = "-listtzr";

	public static final String OP_ADDCURTZR = "-addcurtzr";

	public static final String OP_LIST_CURTZR = "-listcurtzr";

	public static final String OP_ADDDSTR = "-adddstr";

	public static final String OP_DELETEDSTR = "-deletedstr";

	public static final String OP_LISTDSTR = "-listdstr";

	public static final String OP_DBCONF = "-dbconf";

	/**
	 * Action codes only select the method in run's switch, so their values just need to be
	 * distinct.
	 */
	public static final int ACTION_LISTTZR = 0;

	public static final int ACTION_ADDTZR = 1;

	public static final int ACTION_DELETETZR = 2;

	public static final int ACTION_LINKTZR = 3;

	public static final int ACTION_LIST_CURTZR = 4;

	public static final int ACTION_ADDCURTZR = 5;

	public static final int ACTION_LISTDSTR = 6;

	public static final int ACTION_ADDDSTR = 7;

	public static final int ACTION_DELETEDSTR = 8;

	public static final String OP_ALL = "all";

	public static final String OP_AFTER = "after";

	public static final String OP_BEFORE = "before";

	public static final String OP_FIRST = "first";

	public static final String OP_LAST = "last";

	public static final String OP_EXACT = "exact";

	/**
	 * Keyword codes for getTimeArgs; they reuse values of the ACTION_ codes above but are switched
	 * on separately.
	 */
	public static final int ACTION_AFTER = 0;

	public static final int ACTION_BEFORE = 1;

	public static final int ACTION_FIRST = 2;

	public static final int ACTION_LAST = 3;

	public static final int ACTION_EXACT = 4;

	/**
	 * Expects a region name and a GMT offset, plus an optional DST rule id; with two arguments the
	 * rule id is bound as null.
	 */
	private int addTimezone(Connection connection, String[] args) throws SQLException {

		CallableStatement stmt = null;

		if (args.length < 2 || args.length > 3) {

			usage();
			return -1;
		}

		try {

			// Placeholders are bound by their position in the text: 1 region, 2 offset, 3 rule id,
			// 4 status, 5 message. The message is set only when the status is nonzero, so it stays
			// null on success.
			stmt = connection.prepareCall("declare "
					+ "   p_error_code integer; "
					+ "   p_error_message varchar2(512);"
					+ "begin "
					+ "   wm_time.create_tzr( :p_region_name,:p_gmt_offset,:p_dst_id,p_error_code,p_error_message); "
					+ "   :return_status := p_error_code; " + "   if( p_error_code != 0 ) then "
					+ "       :return_msg := p_error_message; " + "   end if;" + "end;");

			stmt.setString(1, args[0]);
			stmt.setString(2, args[1]);

			if (args.length == 3) {

				stmt.setString(3, args[2]);
			} else {

				stmt.setString(3, null);
			}

			stmt.registerOutParameter(4, Types.NUMERIC);
			stmt.registerOutParameter(5, Types.VARCHAR);

			stmt.execute();

			int rc = stmt.getInt(4);

			String msg = stmt.getString(5);

			if (rc == 0) {

				return 0;
			} else {

				// Failure reports the procedure's own error code and message rather than throwing.
				getLogger().error("Operation failed, error code: " + rc + ", " + msg);
				return -1;
			}
		} finally {

			// Close errors are swallowed so they cannot mask the return value or an SQLException
			// already in flight.
			if (stmt != null) {

				try {
					stmt.close();
				} catch (SQLException sEx) {
				}
			}
		}

	}

	/**
	 * Takes exactly one argument, the region name; positions 2 and 3 receive the status and
	 * message.
	 */
	private int deleteTimezone(Connection connection, String[] args) throws SQLException {

		CallableStatement stmt = null;

		if (args.length != 1) {

			usage();
			return -1;
		}

		try {

			stmt = connection
					.prepareCall("declare "
							+ "   p_error_code integer; "
							+ "   p_error_message varchar2(512);"
							+ "begin "
							+ "   wm_time.delete_tzr( :p_region_name,p_error_code,p_error_message); "
							+ "   :return_status := p_error_code; "
							+ "   if( p_error_code != 0 ) then "
							+ "       :return_msg := p_error_message; " + "   end if;"
							+ "end;");
			stmt.setString(1, args[0]);

			stmt.registerOutParameter(2, Types.NUMERIC);
			stmt.registerOutParameter(3, Types.VARCHAR);

			stmt.execute();

			int rc = stmt.getInt(2);

			String msg = stmt.getString(3);

			if (rc == 0) {

				return 0;
			} else {

				getLogger().error("Operation failed, error code: " + rc + ", " + msg);
				return -1;
			}
		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (SQLException sEx) {
				}
			}
		}

	}

	/**
	 * Takes the region name and the DST rule id, bound at positions 1 and 2; the outputs follow at
	 * 3 and 4.
	 */
	private int linkTimezone(Connection connection, String[] args) throws SQLException {

		CallableStatement stmt = null;

		if (args.length != 2) {

			usage();
			return -1;
		}

		try {

			stmt = connection
					.prepareCall("declare "
							+ "   p_error_code integer; "
							+ "   p_error_message varchar2(512);"
							+ "begin "
							+ "   wm_time.link_tzr( :p_region_name,:p_dst_id,p_error_code,p_error_message); "
							+ "   :return_status := p_error_code; "
							+ "   if( p_error_code != 0 ) then "
							+ "       :return_msg := p_error_message; " + "   end if;"
							+ "end;");
			stmt.setString(1, args[0]);
			stmt.setString(2, args[1]);

			stmt.registerOutParameter(3, Types.NUMERIC);
			stmt.registerOutParameter(4, Types.VARCHAR);

			stmt.execute();

			int rc = stmt.getInt(3);

			String msg = stmt.getString(4);

			if (rc == 0) {

				return 0;
			} else {

				getLogger().error("Operation failed, error code: " + rc + ", " + msg);
				return -1;
			}
		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (SQLException sEx) {
				}
			}
		}

	}

	/**
	 * The single argument is a region name or "all".
	 */
	private int listTimezone(Connection connection, String[] args) throws SQLException {

		CallableStatement stmt = null;

		if (args.length != 1) {

			usage();
			return -1;
		}

		try {

			stmt = connection
					.prepareCall("declare "
							+ "   p_error_code integer; "
							+ "   p_error_message varchar2(512);"
							+ "begin "
							+ "   wm_time.list_tzr( :p_region_name,p_error_code,p_error_message); "
							+ "   :return_status := p_error_code; "
							+ "   if( p_error_code != 0 ) then "
							+ "       :return_msg := p_error_message; " + "   end if;"
							+ "end;");
			// "all" is passed as a null region name.
			if (args[0].equals(OP_ALL)) {

				stmt.setString(1, null);
			} else {

				stmt.setString(1, args[0]);
			}

			stmt.registerOutParameter(2, Types.NUMERIC);
			stmt.registerOutParameter(3, Types.VARCHAR);

			// Only the status and message are read back; anything the procedure writes to the
			// output buffer is printed later by run.
			stmt.execute();

			int rc = stmt.getInt(2);

			String msg = stmt.getString(3);

			if (rc == 0) {

				return 0;
			} else {

				getLogger().error("Operation failed, error code: " + rc + ", " + msg);
				return -1;
			}
		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (SQLException sEx) {
				}
			}
		}

	}

	/**
	 * Uses JDBC function-call syntax, so position 1 is the function result and position 2 the
	 * region name.
	 */
	private int setCurrentTimezone(Connection connection, String[] args) throws SQLException {

		CallableStatement stmt = null;

		if (args.length != 1) {

			usage();
			return -1;
		}

		try {

			stmt = connection.prepareCall("{? = call wm_time.set_database_tzr(:p_region_name)}");

			stmt.registerOutParameter(1, Types.VARCHAR);
			stmt.setString(2, args[0]);

			stmt.execute();

			String message = stmt.getString(1);
			// Success depends only on the function returning a non-null string; its text is not
			// used.
			if (message != null) {

				return 0;
			} else {

				getLogger().error("Unable to set current timezone region");

				return -1;
			}
		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (SQLException sEx) {
				}
			}
		}

	}

	/**
	 * Reads the system value named "TimeZoneRegion" and prints it; run passes no arguments, so
	 * extra command-line words are ignored.
	 */
	private int getCurrentTimezone(Connection connection) throws SQLException {

		CallableStatement stmt = null;

		try {

			stmt = connection.prepareCall("{? = call wm_sysval.getstring(:pName)}");

			stmt.registerOutParameter(1, Types.VARCHAR);
			stmt.setString(2, "TimeZoneRegion");
			stmt.execute();

			String message = stmt.getString(1);
			if (message != null) {

				System.out.println(message);
				return 0;
			} else {

				// A null value means no region has been stored yet, which counts as failure.
				getLogger().error("Current timezone region is not yet set.");
				return -1;
			}
		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (SQLException sEx) {
				}
			}
		}

	}

	/**
	 * Parses "start spec end spec mins" into two eight-slot arrays and creates a rule from them.
	 * The shortest valid form is nine arguments, "start exact MMDD HH:mm end exact MMDD HH:mm
	 * mins". Slots a spec does not use stay null.
	 */
	private int addDSTRule(Connection connection, String[] args) throws SQLException {

		CallableStatement stmt = null;

		if (args.length < 9) {

			usage();
			return -1;
		}

		try {

			String startTimeArgs[] = new String[8];

			int shiftPos = 0;

			if (args[0].equals("start")) {

				args = super.shiftArgs(args, 1);
				// getTimeArgs fills the start slots and returns how many words it consumed, which
				// the following shift skips.
				if ((shiftPos = getTimeArgs(args, startTimeArgs)) == -1) {

					usage();
					return -1;
				}

			}
			args = super.shiftArgs(args, shiftPos);

			String endTimeArgs[] = new String[8];

			if (args[0].equals("end")) {

				args = super.shiftArgs(args, 1);
				if ((shiftPos = getTimeArgs(args, endTimeArgs)) == -1) {

					usage();
					return -1;
				}
			}
			// Traced: "start exact 0310 02:00 end exact 1103 02:00 60" shifts 1 and 3, then 1 and
			// 3, leaving ["60"].
			args = super.shiftArgs(args, shiftPos);

			// If nothing remains, the index exception reaches run, which logs it and returns -1.
			String mins = args[0];

			stmt = connection
					.prepareCall("declare "
							+ "   p_id integer; "
							+ "   p_error_code integer; "
							+ "   p_error_message varchar2(512);"
							+ "begin "
							+ "   wm_time.create_dst_rule(:p_after,:p_before,:p_day,:p_exact,:p_first,:p_last,:p_month,:p_time,:p_after2,:p_before2,:p_day2,:p_exact2,:p_first2,:p_last2,:p_month2,:p_time2,:p_rule_id,:p_ruleflag,:p_dst_savings,p_id,p_error_code,p_error_message); "
							+ "   :return_id := p_id; "
							+ "   :return_status := p_error_code; "
							+ "   if( p_error_code != 0 ) then "
							+ "       :return_msg := p_error_message; " + "   end if;"
							+ "end;");

			int indx;

			for (indx = 0; indx < 8; ++indx) {

				// Positions 1 to 8 take the start slots in procedure order: after, before, day,
				// exact, first, last, month, time.
				stmt.setString(indx + 1, startTimeArgs[indx]);
			}

			int stmtIndx = 9;

			for (indx = 0; indx < 8; ++indx, ++stmtIndx) {

				stmt.setString(stmtIndx, endTimeArgs[indx]);
			}

			// Position 17 (rule id) is null and position 18 (rule flag) is 0 for creation;
			// listDSTRule passes 1 here instead.
			stmt.setString(17, null);
			stmt.setInt(18, 0);
			stmt.setString(19, mins);

			stmt.registerOutParameter(20, Types.NUMERIC);
			stmt.registerOutParameter(21, Types.NUMERIC);
			stmt.registerOutParameter(22, Types.VARCHAR);

			stmt.execute();

			// getInt yields 0 for a SQL NULL, so a missing id simply skips the log line below.
			int ruleId = stmt.getInt(20);

			int rc = stmt.getInt(21);

			String msg = stmt.getString(22);

			if (rc != 0) {

				getLogger().error("Operation failed, error code: " + rc + ", " + msg);
				return -1;
			}

			if (ruleId != 0) {

				getLogger().info("Daylight Savings Rule Created: " + ruleId);
			}
		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (SQLException sEx) {
				}
			}
		}

		return 0;
	}

	/**
	 * Takes one argument, the rule id, passed as a string to the delete procedure.
	 */
	private int deleteDSTRule(Connection connection, String[] args) throws SQLException {

		CallableStatement stmt = null;

		if (args.length != 1) {

			usage();
			return -1;
		}

		try {

			stmt = connection
					.prepareCall("declare "
							+ "   p_error_code integer; "
							+ "   p_error_message varchar2(512);"
							+ "begin "
							+ "   wm_time.delete_dst_rule(:p_id, p_error_code, p_error_message); "
							+ "   :return_status := p_error_code; "
							+ "   if( p_error_code != 0 ) then "
							+ "       :return_msg := p_error_message; " + "   end if;"
							+ "end;");
			stmt.setString(1, args[0]);

			stmt.registerOutParameter(2, Types.NUMERIC);
			stmt.registerOutParameter(3, Types.VARCHAR);

			stmt.execute();

			int rc = stmt.getInt(2);
			String msg = stmt.getString(3);
			if (rc == 0) {

				return 0;
			} else {

				getLogger().error("Operation failed, error code: " + rc + ", " + msg);
				return -1;
			}
		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (SQLException sEx) {
				}
			}
		}

	}

	/**
	 * list dst rules
	 * 
	 * @param connection
	 * @param args
	 *            - if arg[0] is "all", list all the DST rules, else list the DST
	 *            rule whose id is args[0]
	 * @return 0 on success, -1 on failure
	 */
	private int listDSTRule(Connection connection, String[] args) throws SQLException {

		CallableStatement stmt = null;

		if (args.length != 1) {

			usage();
			return -1;
		}

		try {

			if (OP_ALL.equals(args[0])) {

				// Reuses the same 22-position block as addDSTRule; positions 20 to 22 must still
				// be registered as outputs, though the returned id is not read.
				stmt = connection
						.prepareCall("declare "
								+ "   p_id integer; "
								+ "   p_error_code integer; "
								+ "   p_error_message varchar2(512);"
								+ "begin "
								+ "   wm_time.create_dst_rule(:p_after,:p_before,:p_day,:p_exact,:p_first,:p_last,:p_month,:p_time,:p_after2,:p_before2,:p_day2,:p_exact2,:p_first2,:p_last2,:p_month2,:p_time2,:p_rule_id,:p_ruleflag,:p_dst_savings,p_id,p_error_code,p_error_message); "
								+ "   :return_id := p_id; "
								+ "   :return_status := p_error_code; "
								+ "   if( p_error_code != 0 ) then "
								+ "       :return_msg := p_error_message; " + "   end if;"
								+ "end;");

				// all rule fields empty, rule flag 1 selects listing
				for (int indx = 1; indx <= 17; ++indx) {

					stmt.setString(indx, null);
				}

				stmt.setInt(18, 1);
				stmt.setString(19, null);

				stmt.registerOutParameter(20, Types.NUMERIC);
				stmt.registerOutParameter(21, Types.NUMERIC);
				stmt.registerOutParameter(22, Types.VARCHAR);

				stmt.execute();

				int rc = stmt.getInt(21);

				String msg = stmt.getString(22);

				if (rc != 0) {

					getLogger().error("Operation failed, error code: " + rc + ", " + msg);
					return -1;
				}
			} else {

				// A single rule is rendered by dst_to_text, with the text at position 1 and the id
				// at position 2.
				stmt = connection.prepareCall("begin "
						+ ":return_status := wm_time.dst_to_text(:dst_id);" + "end;");

				stmt.registerOutParameter(1, Types.VARCHAR);
				stmt.setString(2, args[0]);

				stmt.execute();

				String desc = stmt.getString(1);

				// Both null and empty text are treated as an unknown rule id.
				if (desc != null && desc.length() != 0) {

					System.out.println(desc);
				} else {

					getLogger().error("Operation failed, the dst rule cannot be found");
					return -1;
				}
			}

		} finally {

			if (stmt != null) {

				try {
					stmt.close();
				} catch (SQLException sEx) {
				}
			}
		}

		return 0;
	}

	/**
	 * Reads one start or end specification beginning at cmdLineArgs[0] into timeArgs and writes
	 * only the slots its keyword uses. It returns the number of words consumed, or -1 for an
	 * unknown keyword or too few following values.
	 */
	private int getTimeArgs(String cmdLineArgs[], String timeArgs[]) {

		// Slot indexes follow the order in which addDSTRule binds each group of eight procedure
		// parameters.
		final int AFTERDAYWEEK_INDX = 0;

		final int BEFOREDAYWEEK_INDX = 1;

		final int DAY_INDX = 2;

		final int EXACTDATE_INDX = 3;

		final int FIRSTDAYWEEK_INDX = 4;

		final int LASTDAYWEEK_INDX = 5;

		final int MONTH_INDX = 6;

		final int TIME_INDX = 7;

		int action = 0;

		int shiftPos = 0;

		if (cmdLineArgs[0].equals(OP_AFTER)) {

			action = ACTION_AFTER;
		} else if (cmdLineArgs[0].equals(OP_BEFORE)) {

			action = ACTION_BEFORE;
		} else if (cmdLineArgs[0].equals(OP_FIRST)) {

			action = ACTION_FIRST;
		} else if (cmdLineArgs[0].equals(OP_LAST)) {

			action = ACTION_LAST;
		} else if (cmdLineArgs[0].equals(OP_EXACT)) {

			action = ACTION_EXACT;
		} else {

			return -1;
		}

		// The keyword is counted here, so after and before return 5, first and last 4, and exact 3.
		// For example, "after 10 dayofweek 25 02:00" sets month "10", after "dayofweek", day "25"
		// and time "02:00", and returns 5.
		cmdLineArgs = super.shiftArgs(cmdLineArgs, 1);
		++shiftPos;

		switch (action) {

		case ACTION_AFTER:

			// Words after the keyword are month, weekday, day and time; the weekday goes into the
			// after slot.
			if (cmdLineArgs.length < 4) {

				return -1;
			}

			timeArgs[AFTERDAYWEEK_INDX] = cmdLineArgs[1];

			timeArgs[MONTH_INDX] = cmdLineArgs[0];

			timeArgs[DAY_INDX] = cmdLineArgs[2];

			timeArgs[TIME_INDX] = cmdLineArgs[3];

			shiftPos += 4;

			break;

		case ACTION_BEFORE:

			if (cmdLineArgs.length < 4) {

				return -1;
			}

			timeArgs[BEFOREDAYWEEK_INDX] = cmdLineArgs[1];

			timeArgs[MONTH_INDX] = cmdLineArgs[0];

			timeArgs[DAY_INDX] = cmdLineArgs[2];

			timeArgs[TIME_INDX] = cmdLineArgs[3];

			shiftPos += 4;

			break;

		case ACTION_FIRST:

			// First and last have no day number: month, weekday, time.
			if (cmdLineArgs.length < 3) {

				return -1;
			}

			timeArgs[FIRSTDAYWEEK_INDX] = cmdLineArgs[1];

			timeArgs[MONTH_INDX] = cmdLineArgs[0];

			timeArgs[TIME_INDX] = cmdLineArgs[2];

			shiftPos += 3;

			break;

		case ACTION_LAST:

			if (cmdLineArgs.length < 3) {

				return -1;
			}

			timeArgs[LASTDAYWEEK_INDX] = cmdLineArgs[1];

			timeArgs[MONTH_INDX] = cmdLineArgs[0];

			timeArgs[TIME_INDX] = cmdLineArgs[2];

			shiftPos += 3;

			break;

		case ACTION_EXACT:

			// Exact takes one combined MMDD word and a time, e.g. "0310 02:00".
			if (cmdLineArgs.length < 2) {

				return -1;
			}

			timeArgs[EXACTDATE_INDX] = cmdLineArgs[0];

			timeArgs[TIME_INDX] = cmdLineArgs[1];

			shiftPos += 2;

			break;

		// Unreachable, because unknown keywords already returned -1 above.
		default:

			break;
		}

		return shiftPos;
	}

	/**
	 * The whole help text is logged as one error entry; its forms match the argument counts the
	 * action methods check.
	 */
	protected void usage() {

		getLogger()
				.error(
						"USAGE: tz_admin [-dbconf conf_name] parameters\n"
								+ "    - List timezone region: -listtzr timezone_name\n"
								+ "        - timezone_name: <= 64 characters\n"
								+ "    - List all timezone regions: -listtzr all\n"
								+ "    - Add timezone region: -addtzr timezone_name gmt_offset\n"
								+ "        - timezone_name: <= 64 characters\n"
								+ "        - gmt_offset format: minutes (-720 to 720)\n"
								+ "    - Add timezone region with daylight savings rule: -addtzr timezone_name gmt_offset dst_rule_id\n"
								+ "        - timezone_name: <= 64 characters\n"
								+ "        - gmt_offset format: minutes (-720 to 720)\n"
								+ "    - Delete timezone region: -deletetzr timezone_name\n"
								+ "    - Link timezone region to daylight savings rule: -linktzr timezone_name dst_rule_id\n"
								+ "    - Add the current timezone region: -addcurtzr timezone_name\n"
								+ "    - List the current timezone region: -listcurtzr\n"
								+ "    - Add daylight savings rule: -adddstr start start_spec end end_spec mins\n"
								+ "        - start format: after MM dayofweek DD HH:mm\n"
								+ "        -             : before MM dayofweek DD HH:mm\n"
								+ "        -             : first MM dayofweek HH:mm\n"
								+ "        -             : last MM dayofweek HH:mm\n"
								+ "        -             : exact MMDD HH:mm\n"
								+ "        - end format  : after MM dayofweek DD HH:mm\n"
								+ "        -             : before MM dayofweek DD HH:mm\n"
								+ "        -             : first MM dayofweek HH:mm\n"
								+ "        -             : last MM dayofweek HH:mm\n"
								+ "        -             : exact MMDD HH:mm\n"
								+ "        - mins format : 1 - 1440\n"
								+ "    - Delete daylight savings rule: -deletedstr dst_rule_id\n"
								+ "    - List daylight savings rule: -listdstr dst_rule_id\n"
								+ "    - List all daylight savings rules: -listdstr all\n");
	}

	/**
	 * The process exit status is whatever run returns.
	 */
	public static void main(String args[]) {

		System.exit((new TimeZoneTool()).run(args));
	}

	protected int run(String[] args) {

		int returnCode = 0;

		if (args.length < 1) {

			this.usage();
			return -1;
		}

		String conf;
		// The option needs a value and an operation after it; "-dbconf x" alone leaves "-dbconf"
		// as the operation, which is unknown and prints usage.
		if (args.length > 2 && args[0].equals(OP_DBCONF)) {

			conf = args[1];
			args = shiftArgs(args, 2);
		} else {

			conf = "vtdb";
		}

		int action = 0;

		if (args[0].equals(OP_LISTTZR)) {

			action = ACTION_LISTTZR;
		} else if (args[0].equals(OP_ADDTZR)) {

			action = ACTION_ADDTZR;
		} else if (args[0].equals(OP_DELETETZR)) {

			action = ACTION_DELETETZR;
		} else if (args[0].equals(OP_LINKTZR)) {

			action = ACTION_LINKTZR;
		} else if (args[0].equals(OP_ADDCURTZR)) {

			action = ACTION_ADDCURTZR;
		} else if (args[0].equals(OP_LIST_CURTZR)) {

			action = ACTION_LIST_CURTZR;
		} else if (args[0].equals(OP_ADDDSTR)) {

			action = ACTION_ADDDSTR;
		} else if (args[0].equals(OP_DELETEDSTR)) {

			action = ACTION_DELETEDSTR;
		} else if (args[0].equals(OP_LISTDSTR)) {

			action = ACTION_LISTDSTR;
		} else {

			this.usage();
			return -1;
		}

		// Removing the operation word leaves each method only its own arguments, e.g. "-linktzr
		// Europe 3" becomes ["Europe", "3"].
		args = this.shiftArgs(args, 1);

		Connection conn = null;

		DbmsOutput dbmsOutput = null;

		try {

			conn = getConnectionFromConfiguration(conf);
			// The output object is enabled before the action runs so that output produced during
			// the call can be shown afterwards.
			dbmsOutput = new DbmsOutput(conn);
			dbmsOutput.enable(100000);

			try {

				switch (action) {

				case ACTION_LISTTZR:

					returnCode = listTimezone(conn, args);
					break;
				case ACTION_ADDTZR:

					returnCode = addTimezone(conn, args);
					break;
				case ACTION_DELETETZR:

					returnCode = deleteTimezone(conn, args);
					break;
				case ACTION_LINKTZR:

					returnCode = linkTimezone(conn, args);
					break;
				case ACTION_LIST_CURTZR:
					returnCode = getCurrentTimezone(conn);
					break;
				case ACTION_ADDCURTZR:
					returnCode = setCurrentTimezone(conn, args);
					break;
				case ACTION_LISTDSTR:
					returnCode = listDSTRule(conn, args);
					break;
				case ACTION_ADDDSTR:
					returnCode = addDSTRule(conn, args);
					break;
				case ACTION_DELETEDSTR:
					returnCode = deleteDSTRule(conn, args);
					break;
				default:

					break;
				}
			} finally {

				// Showing in a finally block prints the collected output even when the action
				// throws.
				dbmsOutput.show(System.out);
			}

			// Reached after an action returns, including -1; an exception skips the commit and
			// returns -1 from the catch.
			conn.commit();
		} catch (Exception e) {

			getLogger().error(e.getMessage());

			return -1;
		} finally {

			// The output object is closed before the connection it was created on.
			if (dbmsOutput != null) {

				dbmsOutput.close();
			}

			if (conn != null) {

				try {
					conn.close();
				} catch (SQLException sEx) {
				}
			}
		}

		// The success message is logged only when the action returned 0.
		if (returnCode == 0) {

			super.getLogger().info("Operation succeeded.");
		}

		return returnCode;
	}

}
