/*
 * Stand-in for the extended_part_maint PL/SQL package, part of the Oracle database stand-in: the
 * partitions of each table type's tables (part_table_type, user_tab_partitions), one an hour or a
 * day, named P + yyyymmdd[hh]. Dates are read in the session's nls_date_format.
 */
package stubs.db.pkg;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.db.OracleConnection;

public final class ExtendedPartMaint
{
    private ExtendedPartMaint()
    {
    }

    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (proc.equals("add_partitions") || proc.equals("delete_partitions"))
            partitions(s, proc.startsWith("add"), OracleConnection.text(a[0]), s.toDate(a[1]), s.toDate(a[2]));
        else if (proc.equals("past_part_update"))
        {
            period(s, OracleConnection.text(a[0]));
            s.update("update part_table_type set past_part = ? where table_type = ?", a[1], a[0]);
            s.putLine("Table type " + a[0] + " keeps " + a[1] + " past partition(s)");
        }
        else if (proc.equals("display_tabletype"))
        {
            if (!"past_part".equalsIgnoreCase(OracleConnection.text(a[0])))
                throw new SQLException("ORA-20101: Unknown table type setting " + a[0]);
            s.putLine("table type      past_part");
            ResultSet rs = s.query("select distinct table_type, past_part, period from part_table_type order by table_type");
            while (rs.next())
                s.putLine(String.format("%-16s%d %s(S)", rs.getString(1), rs.getInt(2), rs.getString(3)));
            rs.close();
        }
        else if (proc.equals("list_past_part"))
        {
            s.putLine("past partitions:");
            ResultSet rs = s.query("select t.table_type, p.table_name, p.partition_name from part_table_type t,"
                + " user_tab_partitions p where p.table_name = t.table_name and p.partition_date < current_timestamp"
                + " order by t.table_type, p.table_name, p.partition_date");
            while (rs.next())
                s.putLine(String.format("%-16s%-16s%s", rs.getString(1), rs.getString(2), rs.getString(3)));
            rs.close();
        }
        else if (proc.equals("display_part_exceptns"))
            exceptions(s, OracleConnection.text(a[0]));
        else
            throw OracleConnection.unknown("extended_part_maint", proc);
        return null;
    }

    /** HOUR or DAY, the unit of the type's partitions. */
    private static String period(OracleConnection s, String type) throws SQLException
    {
        Object period = s.value("select min(period) from part_table_type where table_type = ?", type);
        if (period == null)
            throw new SQLException("ORA-20100: Unknown table type " + type);
        return period.toString();
    }

    /** Adds (or deletes) the partitions of the type's tables from start to end. */
    private static void partitions(OracleConnection s, boolean add, String type, Timestamp start, Timestamp end)
        throws SQLException
    {
        boolean hourly = period(s, type).equals("HOUR");
        if (start.after(end))
            throw new SQLException("ORA-20102: Start date after end date");
        List<String> tables = new ArrayList<String>();
        ResultSet rs = s.query("select table_name from part_table_type where table_type = ?", type);
        while (rs.next())
            tables.add(rs.getString(1));
        rs.close();
        Calendar day = Calendar.getInstance();
        day.setTime(start);
        if (!hourly)
            day.set(Calendar.HOUR_OF_DAY, 0);
        SimpleDateFormat name = new SimpleDateFormat(hourly ? "'P'yyyyMMddHH" : "'P'yyyyMMdd");
        int count = 0;
        for (; !day.getTime().after(end); day.add(hourly ? Calendar.HOUR_OF_DAY : Calendar.DAY_OF_MONTH, 1))
        {
            String partition = name.format(day.getTime());
            for (String table : tables)
            {
                boolean exists = s.value("select partition_name from user_tab_partitions where table_name = ?"
                    + " and partition_name = ?", table, partition) != null;
                if (add && !exists)
                    count += s.update("insert into user_tab_partitions values (?, ?, ?, 'DISABLED')", table,
                        partition, new Timestamp(day.getTimeInMillis()));
                else if (!add && exists)
                    count += s.update("delete from user_tab_partitions where table_name = ? and partition_name = ?",
                        table, partition);
            }
        }
        s.putLine((add ? "Added " : "Deleted ") + count + " partition(s) of table type " + type);
    }

    /** The partitions a table of the type lacks that another table of the type has. */
    private static void exceptions(OracleConnection s, String type) throws SQLException
    {
        period(s, type);
        ResultSet rs = s.query("select t.table_name, p.partition_name from part_table_type t,"
            + " (select distinct partition_name from user_tab_partitions where table_name in"
            + " (select table_name from part_table_type where table_type = ?)) p where t.table_type = ?"
            + " and not exists (select 1 from user_tab_partitions u where u.table_name = t.table_name"
            + " and u.partition_name = p.partition_name) order by 1, 2", type, type);
        int count = 0;
        while (rs.next())
        {
            s.putLine(rs.getString(1) + " is missing partition " + rs.getString(2));
            count++;
        }
        rs.close();
        if (count == 0)
            s.putLine("No partition exceptions for table type " + type);
    }
}
