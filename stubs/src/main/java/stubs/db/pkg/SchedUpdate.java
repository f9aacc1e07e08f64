/*
 * Stand-in for the sched_update PL/SQL package, part of the Oracle database stand-in: listings
 * of the jobs in the table schedule, and changes of their start time or on/off state.
 */
package stubs.db.pkg;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import stubs.db.OracleConnection;

public final class SchedUpdate
{
    private SchedUpdate()
    {
    }

    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (proc.equals("display_all_jobs"))
            list(s, "select job_name, job_type, start_time, period, enabled from schedule order by job_name");
        else if (proc.equals("list_start_next_time"))
            list(s, "select job_name, job_type, start_time, period, enabled from schedule where enabled = 'Y'"
                + " order by start_time");
        else if (proc.equals("update_start_time"))
            a[4] = Integer.valueOf(updateStartTime(s, OracleConnection.text(a[0]), OracleConnection.text(a[1]),
                OracleConnection.text(a[2]), OracleConnection.text(a[3])));
        else
            throw OracleConnection.unknown("sched_update", proc);
        return null;
    }

    private static void list(OracleConnection s, String sql) throws SQLException
    {
        s.putLine("job                 type  start             period  on");
        ResultSet rs = s.query(sql);
        while (rs.next())
            s.putLine(String.format("%-20s%-6d%-18s%-8s%s", rs.getString(1), rs.getInt(2),
                rs.getString(3).substring(0, 16), rs.getString(4), rs.getString(5).equals("Y") ? "on" : "off"));
        rs.close();
    }

    /**
     * Flags "on" or "off" turn the job on or off; otherwise date (yyyymmdd) and time (hhmm) give
     * its next start. The status is 1 when a job was updated, 0 when none matched.
     */
    private static int updateStartTime(OracleConnection s, String job, String date, String time, String flags)
        throws SQLException
    {
        if (flags.equals("on") || flags.equals("off"))
            return s.update("update schedule set enabled = ?, needs_msg_update = 'Y' where job_name = ?",
                flags.equals("on") ? "Y" : "N", job);
        Timestamp start;
        try
        {
            start = OracleConnection.toDate(date + time, "yyyymmddhh24mi");
        }
        catch (SQLException e)
        {
            s.putLine("Invalid start " + date + " " + time);
            return 0;
        }
        return s.update("update schedule set start_time = ?, needs_msg_update = 'Y' where job_name = ?", start, job);
    }
}
