/*
 * Stand-in for the part_maint PL/SQL package, part of the Oracle database stand-in, given as the
 * effect of PartTool's compress block: bind 1 and 2 are the start and end dates (yyyymmdd), bind 3
 * gets 0 once compressdaily ran, 1 when start is after end, 2 or 3 when the start or end date does
 * not convert.
 */
package stubs.db.pkg;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import stubs.db.OracleConnection;

public final class PartMaint
{
    private PartMaint()
    {
    }

    public static void compressBlock(OracleConnection s, Map<Integer, Object> binds) throws SQLException
    {
        Timestamp start;
        Timestamp end;
        try
        {
            start = OracleConnection.toDate(binds.get(Integer.valueOf(1)), "yyyymmdd");
        }
        catch (SQLException e)
        {
            binds.put(Integer.valueOf(3), Integer.valueOf(2));
            return;
        }
        try
        {
            end = OracleConnection.toDate(binds.get(Integer.valueOf(2)), "yyyymmdd");
        }
        catch (SQLException e)
        {
            binds.put(Integer.valueOf(3), Integer.valueOf(3));
            return;
        }
        if (start.after(end))
        {
            binds.put(Integer.valueOf(3), Integer.valueOf(1));
            return;
        }
        binds.put(Integer.valueOf(3), Integer.valueOf(0));
        compressdaily(s, start, end);
    }

    /** Compresses the partitions of the daily tables whose day lies from start to end. */
    static void compressdaily(OracleConnection s, Timestamp start, Timestamp end) throws SQLException
    {
        int n = s.update("update user_tab_partitions set compression = 'ENABLED' where compression = 'DISABLED'"
            + " and partition_date between ? and ? and table_name in"
            + " (select table_name from part_table_type where period = 'DAY')", start, end);
        s.putLine("Compressed " + n + " daily partition(s) from " + start.toString().substring(0, 10)
            + " to " + end.toString().substring(0, 10));
    }
}
