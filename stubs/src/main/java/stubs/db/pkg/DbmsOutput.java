/*
 * Stand-in for Oracle's dbms_output package, part of the Oracle database stand-in: the lines live
 * in the session (stubs.db.OracleConnection).
 */
package stubs.db.pkg;

import java.sql.SQLException;
import java.util.Map;

import stubs.db.OracleConnection;

public final class DbmsOutput
{
    private DbmsOutput()
    {
    }

    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (proc.equals("enable"))
            s.enableOutput(true);
        else if (proc.equals("disable"))
            s.enableOutput(false);
        else if (proc.equals("put_line"))
            s.putLine(OracleConnection.text(a[0]));
        else if (proc.equals("get_line"))
        {
            a[0] = s.getLine();
            a[1] = Integer.valueOf(a[0] == null ? 1 : 0);
        }
        else
            throw OracleConnection.unknown("dbms_output", proc);
        return null;
    }

    /**
     * The effect of the get_line loop in the tools' DbmsOutput: bind 1 is the byte limit, 2 gets 1
     * once no lines remain, 3 the lines read, each followed by chr(10), the last get_line's
     * empty one included.
     */
    public static void showBlock(OracleConnection s, Map<Integer, Object> binds)
    {
        int max = OracleConnection.num(binds.get(Integer.valueOf(1)));
        StringBuffer buffer = null;
        int done = 0;
        while (!(buffer != null && buffer.length() + 255 > max) && done != 1)
        {
            String line = s.getLine();
            done = line == null ? 1 : 0;
            if (buffer == null)
                buffer = new StringBuffer();
            buffer.append(line == null ? "" : line).append('\n');
        }
        binds.put(Integer.valueOf(2), Integer.valueOf(done));
        binds.put(Integer.valueOf(3), buffer.toString());
    }
}
