package com.valvalia.virtuo.admin.rehoming;

import com.valvalia.virtuo.admin.dbutil.DbmsOutput;
import com.valvalia.virtuo.admin.spi.Tool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A tool to manage entity rehoming records. The following operations are
 * supported:
 * <ul>
 * <li>Add - add a rehoming record for the specified entity
 * <li>Delete - remove the rehoming record for the entity
 * <li>Show - create a listing of rehoming records
 * </ul>
 */
public class RehomingTool extends Tool {

    /**
     * Operation keywords are matched exactly (case-sensitive) and must come first, or right after
     * the -dbconf pair.
     */
    public static final String OP_ADD = "-add";

    public static final String OP_DELETE = "-delete";

    public static final String OP_SHOW = "-show";

    public static final String OP_DBCONF = "-dbconf";

    /**
     * Internal codes only: run maps the keyword to one of these and switches on it.
     */
    public static final int ACTION_ADD = 0;

    public static final int ACTION_DELETE = 1;

    public static final int ACTION_SHOW = 2;

    public static void main(String[] args) throws Exception {
        // The exit status is run's result: 0 on success, -1 on bad options or any failure.
        System.exit(new RehomingTool().run(args));
    }

    /**
     * Prints usage to the error log
     */
    protected void usage() {

        // The time format shown here must stay in step with the one run passes to setDateFormat.
        getLogger().error("USAGE: rh_admin "
                + "[-dbconf conf_name] parameters\n" + "    - Add entity "
                + "rehoming: -add -entity entity_name -oldkey old_key\n"
                + "                  -newkey new_key -rhtime "
                + "rehoming_time\n"
                + "                  [ -start oldkey_starttime ] "
                + "[ -end newkey_endtime ]\n"
                + "                  [ -user audit_user ]\n"
                + "    - Remove entity rehoming: -delete -entity entity_name "
                + "-key full_key\n"
                + "                  [ -end endtime ] [ -user audit_user ]\n"
                + "    - Show rehoming information: -show [ -key full_key ]\n"
                + "                  [ -start starttime ] [ -end endtime ]\n"
                + " All times must follow the format "
                + " YYYYMMDDHH24:MI; example " + "2003102015:23\n");
    }

    /**
     * Add the entity's rehoming information to the database.
     * 
     * @param conn
     *            connection
     * @param args
     *            command line arguments
     */
    private int addRehoming(Connection conn, String[] args) throws SQLException {
        String newKey = null;
        String oldKey = null;
        String entity = null;
        String oldStart = null;
        String oldEnd = null;
        String rhTime = null;
        String user = null;
        CallableStatement cs = null;

        /*
         * Arguments are in pairs: parameter followed by value, so if the number
         * of the arguments is an odd number the user has made a mistake
         */
        if (args.length % 2 == 1) {
            // An even count also keeps args[++offs] below in range: each recognised flag always
            // has a value after it.
            usage();
            return -1;
        }

        // Each flag consumes its value through ++offs. A repeated flag overwrites the earlier
        // value, and every value is trimmed.
        for (int offs = 0; offs < args.length; offs++) {
            if (args[offs].equals("-oldkey")) {
                oldKey = args[++offs].trim();
            } else if (args[offs].equals("-newkey")) {
                newKey = args[++offs].trim();
            } else if (args[offs].equals("-entity")) {
                entity = args[++offs].trim();
            } else if (args[offs].equals("-end")) {
                oldEnd = args[++offs].trim();
            } else if (args[offs].equals("-start")) {
                oldStart = args[++offs].trim();
            } else if (args[offs].equals("-rhtime")) {
                rhTime = args[++offs].trim();
            } else if (args[offs].equals("-user")) {
                user = args[++offs].trim();
            } else {
                getLogger().error("Invalid command line option");
                usage();
                return -1;
            }
        }

        // -start, -end and -user are optional; when absent they are bound as SQL NULL.
        if (entity == null || oldKey == null || newKey == null
                || rhTime == null) {
            getLogger().error("entity, old key, new key and reparenting "
                    + "time must be provided");
            usage();
            return -1;
        }

        try {
            // Bind positions must follow the procedure's parameter order. The eighth parameter is
            // always bound as null.
            cs = conn.prepareCall("call rh_rehoming.addrh(?,?,?,?,?,?,?,?)");
            cs.setString(1, entity);
            cs.setString(2, oldKey);
            cs.setString(3, newKey);
            cs.setString(4, rhTime);
            cs.setString(5, oldStart);
            cs.setString(6, oldEnd);
            cs.setString(7, user);
            cs.setString(8, null);
            cs.execute();
        } finally {
            // Close errors are dropped so they cannot hide an exception from execute.
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException ex2) {
                }
            }
        }
        return 0;
    }

    /**
     * Remove the rehoming information of the passed entity.
     * 
     * @param conn
     *            connection
     * @param args
     *            command line arguments
     */
    private int deleteRehoming(Connection conn, String[] args)
            throws SQLException {
        String key = null;
        String entity = null;
        String end = null;
        String user = null;
        CallableStatement cs = null;

        /*
         * Arguments are in pairs: parameter followed by value, so if the number
         * of the arguments is an odd number the user has made a mistake
         */
        if (args.length % 2 == 1) {
            usage();
            return -1;
        }

        for (int offs = 0; offs < args.length; offs++) {
            if (args[offs].equals("-key")) {
                key = args[++offs].trim();
            } else if (args[offs].equals("-entity")) {
                entity = args[++offs].trim();
            } else if (args[offs].equals("-end")) {
                end = args[++offs].trim();
            } else if (args[offs].equals("-user")) {
                user = args[++offs].trim();
            } else {
                getLogger().error("Invalid command line option");
                usage();
                return -1;
            }
        }

        // -end and -user are optional and are passed as null when not given.
        if (entity == null || key == null) {
            getLogger().error("Both entity and key must be provided");
            usage();
            return -1;
        }

        try {
            cs = conn.prepareCall("call rh_rehoming.deleterh(?,?,?,?)");
            cs.setString(1, entity);
            cs.setString(2, key);
            cs.setString(3, end);
            cs.setString(4, user);
            cs.execute();
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException ex2) {
                }
            }
        }
        return 0;
    }

    /**
     * List rehoming information
     * 
     * @param conn
     *            connection
     * @param args
     *            command line arguments
     */
    private int showRehoming(Connection conn, String[] args)
            throws SQLException {
        String key = null;
        String start = null;
        String end = null;
        CallableStatement cs = null;

        /*
         * Arguments are in pairs: parameter followed by value, so if the number
         * of the arguments is an odd number the user has made a mistake
         */
        if (args.length % 2 == 1) {
            usage();
            return -1;
        }

        for (int offs = 0; offs < args.length; offs++) {
            if (args[offs].equals("-key")) {
                key = args[++offs].trim();
            } else if (args[offs].equals("-start")) {
                start = args[++offs].trim();
            } else if (args[offs].equals("-end")) {
                end = args[++offs].trim();
            } else {
                getLogger().error("Invalid command line option");
                usage();
                return -1;
            }
        }

        // Show has no required options, so "-show" alone calls the procedure with all three values
        // null.
        try {
            cs = conn.prepareCall("call rh_rehoming.dumprh(?,?,?)");
            cs.setString(1, key);
            cs.setString(2, start);
            cs.setString(3, end);
            cs.execute();
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException ex2) {
                }
            }
        }
        return 0;
    }

    /**
     * Set the date format for the current session.
     * 
     * @param conn
     *            user connection
     * @param dateformat
     *            new format
     */
    private int setDateFormat(Connection conn, String dateformat)
            throws SQLException {

        CallableStatement cs = null;
        try {
            // ALTER SESSION takes no bind parameters, so the format is part of the statement text.
            // run only ever passes a fixed literal here.
            cs = conn
                    .prepareCall("alter session set nls_date_format='"
                            + dateformat + "'");
            cs.execute();
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException ex) {
                }
            }
        }
        // Always 0; a failure reaches the caller as SQLException.
        return 0;
    }

    /**
     * The work of running the tool is here.
     * 
     * @param args
     *            arguments to the tool
     */
    protected int run(String[] args) {

        /*
         * By default, numeric return code from the tool is 0 (success)
         */
        int returnCode = 0;

        if (args.length < 1) { // We need at least an operation
            usage();
            return -1;
        }

        /*
         * If database configuration is other than the default one, we will
         * remember it here.
         */
        String conf;

        /*
         * Is the database configuration specified explicitly? If so, pick the
         * following argument as a configuration name and decrease the number of
         * arguments by 2 to locate the operation keyword
         */
        int next = 0;
        // This needs more than two arguments, so "-dbconf name" must be followed by at least an
        // operation. With only two arguments it falls to the else branch, and "-dbconf" is then
        // rejected below as an unknown operation.
        if (args.length > 2 && args[next].equals(OP_DBCONF)) {
            conf = args[next + 1];
            // After the shift, the operation keyword is expected at index next, which stays 0.
            args = shiftArgs(args, 2);
        } else {
            conf = "vtdb";
        }

        /*
         * Try and determine which operation the caller is asking us to perform
         */
        int action = ACTION_ADD;
        if (args[next].equals(OP_ADD)) {
            action = ACTION_ADD;
        } else if (args[next].equals(OP_DELETE)) {
            action = ACTION_DELETE;
        } else if (args[next].equals(OP_SHOW)) {
            action = ACTION_SHOW;
        } else {
            // Unknown keyword: nothing has touched the database yet.
            usage();
            return -1;
        }

        /*
         * If we are still in business, shift the rest of arguments by 1
         * position to get rid of the operation keyword
         */
        args = shiftArgs(args, 1);
        Connection conn = null;
        DbmsOutput dbOutput = null;
        try {
            conn = getConnectionFromConfiguration(conf);
            dbOutput = new DbmsOutput(conn);
            // Enabled before any procedure call, so lines the procedures print are buffered and
            // can be shown afterwards.
            dbOutput.enable(1000000);

            try {
                switch (action) {
                    case ACTION_ADD:
                        // The session date format is set on this same connection before each call,
                        // so time strings such as 2003102015:23 are read as YYYYMMDDHH24:MI.
                        setDateFormat(conn, "YYYYMMDDHH24:MI");
                        returnCode = addRehoming(conn, args);
                        break;
                    case ACTION_DELETE:
                        setDateFormat(conn, "YYYYMMDDHH24:MI");
                        returnCode = deleteRehoming(conn, args);
                        break;
                    case ACTION_SHOW:
                        setDateFormat(conn, "YYYYMMDDHH24:MI");
                        returnCode = showRehoming(conn, args);
                        break;
                    // Not reachable: action is always one of the three codes above.
                    default:
                        break;
                }
            } finally {
                // Whatever the stored procedure ended up doing, show the
                // output it printed to the dbms output pipe
                dbOutput.show(System.out);
            }

            // This also runs when a handler returned -1 for bad options. In that case no procedure
            // was called.
            conn.commit();
        } catch (RuntimeException ex) {
            // Any failure, including one from commit, logs only the message and returns -1 without
            // committing.
            getLogger().error(ex.getMessage());
            return -1;
        } catch (Exception ex) {
            getLogger().error(ex.getMessage());
            return -1;
        } finally {
            if (dbOutput != null) {
                dbOutput.close();
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex2) {
                }
            }
        }
        // 0, or -1 from the handler when its options were rejected.
        return returnCode;
    }

}
