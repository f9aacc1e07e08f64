/*
 * Stand-in for the wm_sysval PL/SQL package, part of the Oracle database stand-in: system values
 * in the table system_values, one or more values per variable.
 */
package stubs.db.pkg;

import java.sql.SQLException;

import stubs.db.OracleConnection;

public final class WmSysval
{
    private WmSysval()
    {
    }

    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (proc.equals("getsystemvariables"))
            return s.query("select distinct name from system_values order by name");
        if (proc.equals("getsystemvalues"))
            return s.query("select value from system_values where name = ? order by value", a[0]);
        if (proc.equals("getstring"))
            return s.value("select min(value) from system_values where name = ?", a[0]);
        if (proc.equals("newsysval"))
        {
            if (exists(s, a[0]))
                throw new SQLException("ORA-20001: System variable " + a[0] + " already exists");
            insert(s, a);
        }
        else if (proc.equals("addsystemvalue"))
        {
            s.update("delete from system_values where name = ? and value is null", a[0]);
            insert(s, a);
        }
        else if (proc.equals("forcesysval"))
        {
            s.update("delete from system_values where name = ?", a[0]);
            insert(s, a);
        }
        else if (proc.equals("updatesysval"))
        {
            if (s.update("update system_values set value = ? where name = ?", a[1], a[0]) == 0)
                throw new SQLException("ORA-20002: System variable " + a[0] + " does not exist");
        }
        else if (proc.equals("deletesysval"))
        {
            if (s.update("delete from system_values where name = ?", a[0]) == 0)
                throw new SQLException("ORA-20002: System variable " + a[0] + " does not exist");
        }
        else if (proc.equals("removesystemvalue"))
        {
            // the last value leaves the variable in place, with no value
            String sql = OracleConnection.num(s.value("select count(*) from system_values where name = ?", a[0])) == 1
                ? "update system_values set value = null where name = ? and value = ?"
                : "delete from system_values where name = ? and value = ?";
            if (s.update(sql, a[0], a[1]) == 0)
                throw new SQLException("ORA-20003: System variable " + a[0] + " has no value " + a[1]);
        }
        else
            throw OracleConnection.unknown("wm_sysval", proc);
        return null;
    }

    private static boolean exists(OracleConnection s, Object name) throws SQLException
    {
        return s.value("select name from system_values where name = ?", name) != null;
    }

    private static void insert(OracleConnection s, Object[] a) throws SQLException
    {
        s.update("insert into system_values (name, value) values (?, ?)", a[0], a[1]);
    }
}
