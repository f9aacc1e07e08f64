/*
 * Stand-in for the sched_immediate PL/SQL package, part of the Oracle database stand-in.
 */
package stubs.db.pkg;

import java.sql.SQLException;
import java.sql.Timestamp;

import stubs.db.OracleConnection;

public final class SchedImmediate
{
    private SchedImmediate()
    {
    }

    /** immediate(job, code OUT, message OUT): the job starts now; code 1 for no such job, 2 for a job off. */
    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (!proc.equals("immediate"))
            throw OracleConnection.unknown("sched_immediate", proc);
        Object enabled = s.value("select enabled from schedule where job_name = ?", a[0]);
        if (enabled == null)
        {
            a[1] = Integer.valueOf(1);
            a[2] = "Job " + a[0] + " does not exist";
        }
        else if (!enabled.equals("Y"))
        {
            a[1] = Integer.valueOf(2);
            a[2] = "Job " + a[0] + " is off";
        }
        else
        {
            s.update("update schedule set start_time = ?, needs_msg_update = 'Y' where job_name = ?",
                new Timestamp(System.currentTimeMillis() / 60000 * 60000), a[0]);
            a[1] = Integer.valueOf(0);
        }
        return null;
    }
}
