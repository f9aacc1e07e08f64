/*
 * Stand-in for the sched PL/SQL package, part of the Oracle database stand-in.
 */
package stubs.db.pkg;

import java.sql.SQLException;

import stubs.db.OracleConnection;

public final class Sched
{
    private Sched()
    {
    }

    /** set_sched_cleanup_time(job type description, seconds): the type's cleanup period. */
    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (!proc.equals("set_sched_cleanup_time"))
            throw OracleConnection.unknown("sched", proc);
        Object id = s.value("select id from job_type where description = ?", a[0]);
        if (id == null)
            throw new SQLException("ORA-20010: Unknown job type " + a[0]);
        s.update("merge into sched_cleanup (job_type, schedule_cleanup) key (job_type) values (?, ?)", id, a[1]);
        return null;
    }
}
