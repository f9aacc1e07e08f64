/*
 * Stand-in for Oracle's dbms_utility.compile_schema, part of the Oracle database stand-in, given
 * as the effect of SchemaTool's compile block: the objects listed INVALID in user_objects become
 * VALID when the stand-in has them (a table or view in the database, a package class in
 * stubs.db.pkg); the block's lines go to dbms_output and bind 1 gets the count still invalid.
 */
package stubs.db.pkg;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import stubs.db.OracleConnection;

public final class DbmsUtility
{
    private DbmsUtility()
    {
    }

    public static void compileBlock(OracleConnection s, Map<Integer, Object> binds) throws SQLException
    {
        s.putLine("Recompiling schema " + s.value("select user from dual"));
        ResultSet rs = s.query("select object_name, object_type from user_objects where status = 'INVALID'");
        while (rs.next())
        {
            String name = rs.getString(1);
            boolean present;
            if (rs.getString(2).equals("PACKAGE"))
            {
                try
                {
                    OracleConnection.packageClass(name);
                    present = true;
                }
                catch (ClassNotFoundException e)
                {
                    present = false;
                }
            }
            else
                present = s.value("select table_name from information_schema.tables where table_name = ?", name) != null;
            if (present)
                s.update("update user_objects set status = 'VALID' where object_name = ?", name);
        }
        rs.close();
        int count = 0;
        rs = s.query("select object_name, object_type from user_objects where status = 'INVALID'");
        while (rs.next())
        {
            count++;
            s.putLine(rs.getString(1) + "(" + rs.getString(2) + ") is invalid");
        }
        rs.close();
        if (count == 0)
            s.putLine("Schema recompiled ok.");
        binds.put(Integer.valueOf(1), Integer.valueOf(count));
    }
}
