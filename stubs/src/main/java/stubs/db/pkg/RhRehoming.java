/*
 * Stand-in for the rh_rehoming PL/SQL package, part of the Oracle database stand-in: entity
 * rehoming records in the table rh_rehoming. Times are read and shown in the session's
 * nls_date_format.
 */
package stubs.db.pkg;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import stubs.db.OracleConnection;

public final class RhRehoming
{
    private RhRehoming()
    {
    }

    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (proc.equals("addrh"))
        {
            // entity, old key, new key, rehoming time, old key start, new key end, audit user
            Timestamp time = s.toDate(a[3]);
            s.update("insert into rh_rehoming values (?, ?, ?, ?, ?, ?, ?)", a[0], a[1], a[2], time,
                s.toDate(a[4]), s.toDate(a[5]), a[6]);
            s.putLine("Rehoming of " + a[0] + " " + a[1] + " to " + a[2] + " at " + s.toText(time) + " added");
        }
        else if (proc.equals("deleterh"))
        {
            // entity, key, end time, audit user: with an end time the records end then, else they go
            Timestamp end = s.toDate(a[2]);
            int n = end == null
                ? s.update("delete from rh_rehoming where entity = ? and ? in (old_key, new_key)", a[0], a[1])
                : s.update("update rh_rehoming set new_end = ?, audit_user = ? where entity = ? and ? in (old_key, new_key)",
                    end, a[3], a[0], a[1]);
            if (n == 0)
                throw new SQLException("ORA-20200: No rehoming of " + a[0] + " " + a[1]);
            s.putLine((end == null ? "Removed " : "Ended ") + n + " rehoming record(s) of " + a[0] + " " + a[1]);
        }
        else if (proc.equals("dumprh"))
        {
            // key, start, end: each given one filters the records
            ResultSet rs = s.query("select entity, old_key, new_key, rh_time, old_start, new_end, audit_user"
                + " from rh_rehoming where (? is null or ? in (old_key, new_key)) and (? is null or rh_time >= ?)"
                + " and (? is null or rh_time <= ?) order by rh_time", a[0], a[0], s.toDate(a[1]), s.toDate(a[1]),
                s.toDate(a[2]), s.toDate(a[2]));
            s.putLine("entity\told key\tnew key\trehoming time\tstart\tend\tuser");
            while (rs.next())
            {
                StringBuffer line = new StringBuffer();
                for (int i = 1; i <= 7; i++)
                {
                    Object v = rs.getObject(i);
                    line.append(i > 1 ? "\t" : "").append(v instanceof Timestamp ? s.toText((Timestamp) v) : v == null ? "" : v);
                }
                s.putLine(line.toString());
            }
            rs.close();
        }
        else
            throw OracleConnection.unknown("rh_rehoming", proc);
        return null;
    }
}
