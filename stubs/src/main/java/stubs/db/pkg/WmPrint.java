/*
 * Stand-in for the wm_print PL/SQL package, part of the Oracle database stand-in.
 */
package stubs.db.pkg;

import java.sql.SQLException;

import stubs.db.OracleConnection;

public final class WmPrint
{
    private WmPrint()
    {
    }

    /** print(text): a line of dbms_output. */
    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (!proc.equals("print"))
            throw OracleConnection.unknown("wm_print", proc);
        s.putLine(OracleConnection.text(a[0]));
        return null;
    }
}
