/*
 * Command-line administration of scheduler job types and jobs over a JDBC connection. run picks
 * the database configuration (an optional -dbconf value, otherwise vtdb) and maps the first
 * remaining flag to an action code. It then opens a connection and passes the rest of the
 * arguments to one handler. Handlers resolve a user-supplied job type by comparing it, ignoring
 * case, against lowercased underscore-joined names or raw keys, then update tables or run PL/SQL
 * blocks, and after a successful change reprint the affected listing. Each handler returns 0 or -1
 * as the exit status; run then calls dbmsOutput.show on standard output, commits and closes the
 * connection.
 */
package com.valvalia.virtuo.admin.schedule;

import com.valvalia.virtuo.admin.dbutil.DbmsOutput;
import com.valvalia.virtuo.admin.spi.Tool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ScheduleTool extends Tool
{
    /**
     * Internal action codes that run sets from the command flag and switches on to pick a handler.
     */
    private static final int ACTION_LIST = 0;
    private static final int ACTION_LIMIT = 1;
    private static final int ACTION_ENABLE = 2;
    private static final int ACTION_DISABLE = 3;
    private static final int ACTION_SCHEDULE = 4;
    private static final int ACTION_SETCLEANUP = 5;

    /**
     * This flag is recognised only as the first argument, followed by a configuration name and at
     * least one more argument.
     */
    public static final String OP_DBCONF = "-dbconf";
    private static final String OP_LIST = "-list";
    private static final String OP_LIMIT = "-limit";
    private static final String OP_ENABLE = "-enable";
    private static final String OP_DISABLE = "-disable";
    private static final String OP_SCHEDULE = "-schedule";
    private static final String OP_SETCLEANUP = "-setcleanup";

    /**
     * The help text goes out through the logger's error level, so it appears wherever errors go;
     * most argument-shape failures in the handlers call this before returning -1.
     */
    protected void usage()
    {
        getLogger().error("USAGE: schedule_admin [-dbconf conf_name] parameters\n" + 
                        "    - List job types: -list types\n" + 
                        "    - List all jobs: -list all\n" + 
                        "    - List set job type cleanup times: -list cleanup\n" + 
                        "    - List jobs to be executed: -list next\n" + 
                        "    - Change job type limit: -limit job_type max\n" + 
                        "    - Enable job type: -enable job_type\n" + 
                        "    - Disable job type: -disable job_type\n" + 
                        "    - Set job type cleanup period: -setcleanup job_type period\n" + 
                        "          - period expressed in minutes\n" + 
                        "    - Schedule a job: -schedule job_name date time\n" + 
                        "          - date format: yyyymmdd\n" + 
                        "          - time format: hhmm\n" + 
                        "    - Schedule a job immediately: -schedule job_name immediate\n" + 
                        "    - Turn off  a job: -schedule job_name off\n" + 
                        "    - Turn on a job: -schedule job_name on\n" );

    }

    public static void main(String[] args) throws Exception {
    
        // run's result becomes the process exit status; on POSIX systems -1 shows up as 255.
        System.exit(new ScheduleTool().run(args));
    }

    /**
     * Lists each job type that has a sched_license row; the name column is lowercased with spaces
     * turned into underscores, e.g. Data Export becomes data_export, which is the form that
     * -limit, -enable and -disable accept.
     */
    private void showJobTypes(Connection c) throws SQLException
    {        
        show(c, new StringBuffer()
            .append("select l.job_type as type,in_use as \"in use\",maximum as max,disabled as dis,")
            .append("replace(lower(name),' ','_') as name   ")
            .append("from sched_license l, sched_job_types t")
            .append("    where l.job_type=t.job_type")
            .toString());
    }

    /**
     * Executes the stored procedure and reads nothing back; a failure to close the statement is
     * ignored so it cannot hide the call's own exception.
     */
    private void showJobs(Connection c) throws SQLException
    {
        CallableStatement cstmt = null;

        try {
            cstmt = c.prepareCall("call sched_update.display_all_jobs()");
            cstmt.execute();
        } finally {
            if( cstmt != null ) try {cstmt.close();} catch(SQLException e) {}
        }
    }


    /**
     * Same pattern as showJobs, but calls sched_update.list_start_next_time.
     */
    private void showNextJobs(Connection c) throws SQLException
    {
        CallableStatement cstmt = null;

        try {
            cstmt = c.prepareCall("call sched_update.list_start_next_time()");
            cstmt.execute();
        } finally {
            if( cstmt != null ) try {cstmt.close();} catch(SQLException e) {}
        }
    }

    /**
     * Shows cleanup periods in minutes by dividing the stored schedule_cleanup by 60;
     * setCleanupTime stores minutes times 60, so 15 is stored as 900 and shown again as 15.
     */
    private void showCleanupTimes(Connection c) throws SQLException
    {
        StringBuffer sql = new StringBuffer();
        sql.append("select job.id as \"type\", ");
        sql.append("replace(lower(job.description),' ','_') as \"name\",");
        sql.append("cln.schedule_cleanup/60 as \"cleanup (min)\"\n");
        sql.append("  from job_type job, ");
        sql.append("sched_cleanup cln\n");
        sql.append("         where job.id = cln.job_type");
        show(c, sql.toString());
    }

    /**
     * Expects exactly one word after -list; an unknown word or extra arguments print usage and
     * yield -1.
     */
    private int listJobTypes(Connection c, String[] args) throws SQLException
    {
        if( args.length != 1  )
        {
            usage();
            return -1;
        }

        if( args[0].equals("types") )
            showJobTypes(c); 
        else if( args[0].equals("all") )
            showJobs(c);
        else if( args[0].equals("next") )
            showNextJobs(c);
        else if( args[0].equals("cleanup") )
            showCleanupTimes(c);
        else
        {
            usage();
            return -1;
        }

        return 0;
    }

    /**
     * Handles -limit job_type max: parses max, resolves the job type to its numeric id, sets
     * sched_license.maximum for that id, then reprints the job-type listing.
     */
    private int limitJobType(Connection c, String[] args) throws SQLException
    {
        Statement stmt = null;
        ResultSet rs = null;
        String key = null;
        String name = null;
        int jobType = -1;
        int max = 0;
        int res = 0;

        if( args.length != 2 )
        {
            usage();
            return -1;
        }

        try 
        {
            // A non-numeric limit such as 5x returns -1 before any database access.
            max = Integer.parseInt(args[1]);
        }
        catch(NumberFormatException e)
        {
            getLogger().error("Invalid number format for limit");
            return -1;
        }

        try 
        {
            stmt = c.createStatement();

            rs = stmt.executeQuery("select t.job_type, replace(lower(t.name),' ','_') as name    from sched_job_types t");

            // Stops at the first row whose normalized name or raw job_type key equals the argument
            // ignoring case, so either data_export or the type's key is accepted.
            while( rs.next() )
            {
                name = rs.getString(2);

                if( name != null && name.equalsIgnoreCase(args[0]) )
                {
                    jobType = rs.getInt(1);
                    break;
                }

                // Otherwise match on the job type key itself
                key = rs.getString(1);
                if( key != null && key.equalsIgnoreCase(args[0]) )
                {
                    jobType = rs.getInt(1);
                    break;
                }
            }
            rs.close();
            // Nulling rs keeps the finally block from closing it a second time.
            rs = null;

            // jobType keeps its initial -1 when no row matched.
            if( jobType == -1 )
            {
                getLogger().error("Invalid job type specified");
                return -1;
            }

            res = stmt.executeUpdate("update sched_license set maximum=" + max +
                                        " where job_type=" + jobType);

            // Zero updated rows means sched_license has no row for a type that sched_job_types
            // does list.
            if( res == 0 )
            {
                getLogger().error("No record was updated");
                return -1;
            }

        }
        finally
        {
            if( rs != null ) try { rs.close(); } catch( SQLException e){}
            if( stmt != null ) try { stmt.close(); } catch( SQLException e){}
        }

        // Reached only after the update succeeded and the statement was closed.
        showJobTypes(c); 
        return 0;
    }

    /**
     * Handles -schedule with either job_name plus one keyword (immediate, on, off) or job_name
     * plus date and time; each PL/SQL block's named placeholders are bound by position, in the
     * order they appear in the text.
     */
    private int scheduleJob(Connection c, String[] args) throws SQLException
    {
        CallableStatement cstmt = null;
        int rc = 0;
        String jobName = null;

        if( args.length != 2 && args.length != 3 )
        {
            usage();
            return -1;
        }

        jobName = args[0];

        try
        {
            if( args.length == 2 )
            {
                if( args[1].equals("immediate") )
                {
                    // Placeholders bind as :name 1, :return_status 2 and :return_msg 3.
                    cstmt = c.prepareCall("declare" + 
                                "    p_error_code integer;" + 
                                "    p_error_message varchar2(512);" + 
                                "begin" + 
                                "    sched_immediate.immediate( :name, p_error_code, p_error_message);" + 
                                "    :return_status := p_error_code;" + 
                                "    if( p_error_code != 0 ) then" + 
                                "        wm_print.print(p_error_message);" + 
                                "        :return_msg := p_error_message;" + 
                                "    end if;" +
                                "end;"
                        );

                    cstmt.setString(1, jobName);
                    cstmt.registerOutParameter(2, java.sql.Types.NUMERIC);
                    cstmt.registerOutParameter(3, java.sql.Types.VARCHAR);
                    cstmt.execute();

                    rc = cstmt.getInt(2);

                    // return_msg is assigned only when the error code is non-zero, so msg appears
                    // only in the failure message.
                    String msg = cstmt.getString(3);

                    if( rc != 0 )
                    {
                        getLogger().error("Operation failed, error code: " + rc + ", " + msg);
                        // The job listing is reprinted on both outcomes so the operator sees the
                        // current state.
                        showJobs(c);
                        return -1;
                    }
                    else
                    {
                        showJobs(c);
                        return 0;
                    }
                }
                else
                if( args[1].equals("on") || args[1].equals("off") ) 
                {
                    // Passes '0' for date and time and the literal on or off as flags;
                    // placeholders bind as :name 1, :flags 2, :return_status 3.
                    cstmt = c.prepareCall("declare" + 
                                "    p_error_code integer;" + 
                                "begin" +
                                "    sched_update.update_start_time( :name, '0', '0', :flags, p_error_code);" + 
                                "    :return_status := p_error_code;" + 
                                "end;"
                        );

                    cstmt.setString(1, jobName);
                    cstmt.setString(2, args[1]);
                    cstmt.registerOutParameter(3, java.sql.Types.NUMERIC);
                    cstmt.execute();

                    rc = cstmt.getInt(3);

                    if( rc == 0 )
                    {
                        getLogger().error("Operation failed, error code: " + rc);
                        showJobs(c);
                        return -1;
                    }
                    else
                    {
                        showJobs(c);
                        return 0;
                    }
                }
                else
                {
                    // Any other single keyword, e.g. tomorrow, is rejected.
                    usage();
                    return -1;
                }
            }

            // Reached only with three arguments; date (yyyymmdd) and time (hhmm) are passed as the
            // given strings with '0' for flags, and :return_status binds as index 4.
            cstmt = c.prepareCall("declare" + 
                        "    p_error_code integer;" + 
                        "begin" +
                        "    sched_update.update_start_time( :name, :start_date, :start_time, '0', p_error_code);" + 
                        "    :return_status := p_error_code;" + 
                        "end;"
                );

            cstmt.setString(1, jobName);
            cstmt.setString(2, args[1]);
            cstmt.setString(3, args[2]);
            cstmt.registerOutParameter(4, java.sql.Types.NUMERIC);
            cstmt.execute();

            rc = cstmt.getInt(4);

            if( rc != 0 )
            {
                showJobs(c);
                return 0;
            }
            else
            {
                getLogger().error("Operation failed, error code: " + rc);
                showJobs(c);
                return -1;
            }
        }
        finally
        {
            // Closes whichever statement a branch prepared, including on the early returns inside
            // the try.
            if( cstmt != null ) 
               try { cstmt.close(); } catch (SQLException e){}
        }
    }

    /**
     * Handles -setcleanup job_type minutes: requires a positive whole number, resolves the type by
     * description, calls sched.set_sched_cleanup_time with the period in seconds, then reprints
     * the cleanup times.
     */
    private int setCleanupTime(Connection c, String[] args) throws SQLException
    {
        CallableStatement cstmt = null;
        Statement stmt = null;
        ResultSet rs = null;
        String jobType = null;
        String name = null;
        int cleanup = 0;

        if( args.length != 2  )
        {
            usage();
            return -1;
        }


        try
        {
            cleanup = Integer.parseInt(args[1]);
        }
        catch(NumberFormatException e)
        {
            getLogger().error("Invalid cleanup time format");
            usage();
            return -1;
        }

        // Zero or negative periods are refused before any database access.
        if( cleanup < 1 )
        {
            getLogger().error("Invalid cleanup time value");
            usage();
            return -1;
        }

        try
        {
            stmt = c.createStatement();

            rs = stmt.executeQuery("select t.description as \"description\", replace(lower(t.description),' ','_') as \"name\" from job_type t");
                        

            // Unlike the other lookups, both columns come from job_type.description, so the
            // argument may be the raw description or its underscore form, and the raw description
            // is what gets passed on.
            while( rs.next() )
            {
                name = rs.getString(2);

                if( name != null && name.equalsIgnoreCase(args[0]) )
                {
                    jobType = rs.getString(1);
                    break;
                }

                // For those record with description != name, use description key
                String key = rs.getString(1);
                if( key != null && key.equalsIgnoreCase(args[0]) )
                {
                    jobType = rs.getString(1);
                    break;
                }
            }
            rs.close();
            rs = null;
            // The query statement is closed before the call is prepared; nulling both references
            // keeps finally from closing them again.
            stmt.close();
            stmt = null;

            if( jobType == null )
            {
                getLogger().error("Invalid job type specified");
                return -1;
            }

            cstmt = c.prepareCall("begin sched.set_sched_cleanup_time(:type,:time); end;");

            cstmt.setString(1,jobType);
            // Minutes are converted to seconds, e.g. 15 becomes 900.
            cstmt.setInt(2,cleanup*60);
            cstmt.execute();
           
        }
         finally
        {
            if( rs != null ) try { rs.close(); } catch( SQLException e){}
            if( stmt != null ) try { stmt.close(); } catch( SQLException e){}
            if( cstmt != null ) try { cstmt.close(); } catch (SQLException e){}
        }

        showCleanupTimes(c); 
        return 0;
    }

    /**
     * Shared by -enable and -disable: enable true writes disabled='N' and false writes 'Y', after
     * resolving the job type the same way as limitJobType.
     */
    private int enableJobType(Connection c, String[] args, boolean enable) throws SQLException
    {
        Statement stmt = null;
        ResultSet rs = null;
        String key = null;
        String name = null;
        int jobType = -1;
        int res = 0;

        if( args.length != 1 )
        {
            usage();
            return -1;
        }

        try 
        {
            stmt = c.createStatement();

            rs = stmt.executeQuery("select t.job_type, replace(lower(t.name),' ','_') as \"name\" from sched_job_types t");

            while( rs.next() )
            {
                name = rs.getString(2);

                if( name != null && name.equalsIgnoreCase(args[0]) )
                {
                    jobType = rs.getInt(1);
                    break;
                }

                // Otherwise match on the job type key itself
                key = rs.getString(1);
                if( key != null && key.equalsIgnoreCase(args[0]) )
                {
                    jobType = rs.getInt(1);
                    break;
                }
            }
            rs.close();
            rs = null;

            if( jobType == -1 )
            {
                getLogger().error("Invalid job type specified");
                return -1;
            }

            res = stmt.executeUpdate("update sched_license set disabled='" + (enable ? "N" : "Y") + 
                                        "' where job_type=" + jobType);

            if( res == 0 )
            {
                getLogger().error("No record was updated");
                return -1;
            }

        }
        finally
        {
            if( rs != null ) try { rs.close(); } catch( SQLException e){}
            if( stmt != null ) try { stmt.close(); } catch( SQLException e){}
        }

        showJobTypes(c); 
        return 0;
    }

    /**
     * Checks the command shape before any connection is opened, so usage errors never reach the
     * database.
     */
    protected int run(String args[])
    {
        Connection conn = null;
        DbmsOutput dbmsOutput = null;
        int returnCode = 0;
        int action = 0;
        String conf = null;

        // Needs more than two arguments, so -dbconf with only a name is not consumed and later
        // fails as an unknown flag; e.g. -dbconf prod -list types selects prod and leaves -list
        // types.
        if( args.length > 2 && args[0].equals(OP_DBCONF) )
        {
            conf = args[1];
            args = shiftArgs(args, 2);
        }
        else
            conf = "vtdb";

        if( args.length == 0 )
        {
            usage();
            return -1;
        }

        if( args[0].equals(OP_LIST) )
            action = ACTION_LIST;
        else if( args[0].equals(OP_LIMIT) )
            action = ACTION_LIMIT;
        else if( args[0].equals(OP_ENABLE) )
            action = ACTION_ENABLE;
        else if( args[0].equals(OP_DISABLE) )
            action = ACTION_DISABLE;
        else if( args[0].equals(OP_SCHEDULE) )
            action = ACTION_SCHEDULE;
        else if( args[0].equals(OP_SETCLEANUP) )
            action = ACTION_SETCLEANUP;
        else
        {
            usage();
            return -1;
        }

        // Drops the flag so each handler sees only its own parameters, e.g. types for -list types.
        args = shiftArgs(args, 1);

        try
        {
            conn = getConnectionFromConfiguration(conf);

            dbmsOutput = new DbmsOutput(conn);
            // enable is called once, before any handler runs on this connection.
            dbmsOutput.enable(100000);

            try
            {
                // A handler that returns -1 without throwing still reaches the commit below.
                switch(action)
                {
                    case ACTION_LIST:
                        returnCode = listJobTypes(conn, args);
                    break;
                    case ACTION_LIMIT:
                        returnCode = limitJobType(conn, args);
                    break;
                    case ACTION_ENABLE:
                        returnCode = enableJobType(conn, args, true);
                    break;
                    case ACTION_DISABLE:
                        returnCode = enableJobType(conn, args, false);
                    break;
                    case ACTION_SCHEDULE:
                        returnCode = scheduleJob(conn, args);
                    break;
                    case ACTION_SETCLEANUP:
                        returnCode = setCleanupTime(conn, args);
                    break;
                }
            }
            finally
            {
                // In finally, so dbmsOutput.show runs even when a handler throws, before the
                // exception reaches the outer catch.
                dbmsOutput.show(System.out);
            }
            // We are good - commit everything
            conn.commit();
        }
        catch(RuntimeException e)
        {
            // Any exception, runtime or checked, is logged by its message and turned into -1, and
            // the commit is skipped.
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
            // dbmsOutput is closed before the connection it was built on; a failure to close the
            // connection is ignored.
            if(dbmsOutput != null)
                dbmsOutput.close();
            if( conn != null ) try
            {
                conn.close();
            }catch(SQLException e){}
        }

        return returnCode;
    }
}
