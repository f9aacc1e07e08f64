/*
 * Stand-in for the wm_time PL/SQL package, part of the Oracle database stand-in: timezone regions
 * (wm_tz_region) and daylight savings rules (wm_dst_rule). A refused value comes back as a
 * non-zero code with a message, in the two OUT arguments that end each procedure.
 */
package stubs.db.pkg;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.Locale;

import stubs.db.OracleConnection;

public final class WmTime
{
    private static final String[] FIELDS = {"after", "before", "day", "exact", "first", "last", "month", "time"};

    private WmTime()
    {
    }

    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        String error = null;
        int code = 0;
        if (proc.equals("set_database_tzr"))
        {
            if (region(s, a[0]) == null)
                return null;
            WmSysval.call(s, "forcesysval", new Object[] {"TimeZoneRegion", a[0]});
            return a[0];
        }
        if (proc.equals("dst_to_text"))
            return text(s, a[0]);
        if (proc.equals("create_tzr"))
        {
            String name = OracleConnection.text(a[0]);
            if (name == null || name.length() == 0 || name.length() > 64)
                error = "Timezone region name must have 1 to 64 characters";
            else if (!inRange(a[1], -720, 720))
                error = "GMT offset must be -720 to 720 minutes";
            else if (a[2] != null && rule(s, a[2]) == null)
                error = "Unknown daylight savings rule " + a[2];
            else if (region(s, name) != null)
                error = "Timezone region " + name + " already exists";
            else
                s.update("insert into wm_tz_region values (?, ?, ?)", name, Integer.valueOf(a[1].toString().trim()),
                    a[2] == null ? null : rule(s, a[2]));
            code = error == null ? 0 : 1;
        }
        else if (proc.equals("delete_tzr") || proc.equals("link_tzr") || proc.equals("list_tzr"))
        {
            boolean all = proc.equals("list_tzr") && a[0] == null;
            if (!all && region(s, a[0]) == null)
                error = "Unknown timezone region " + a[0];
            else if (proc.equals("link_tzr") && rule(s, a[1]) == null)
                error = "Unknown daylight savings rule " + a[1];
            else if (proc.equals("delete_tzr"))
                s.update("delete from wm_tz_region where name = ?", a[0]);
            else if (proc.equals("link_tzr"))
                s.update("update wm_tz_region set dst_rule_id = ? where name = ?", rule(s, a[1]), a[0]);
            else
            {
                s.putLine("region\tgmt offset\tdst rule");
                ResultSet rs = s.query("select name, gmt_offset, dst_rule_id from wm_tz_region where ? is null or name = ?"
                    + " order by name", a[0], a[0]);
                while (rs.next())
                    s.putLine(rs.getString(1) + "\t" + rs.getInt(2) + "\t" + (rs.getString(3) == null ? "" : rs.getString(3)));
                rs.close();
            }
            code = error == null ? 0 : 1;
        }
        else if (proc.equals("create_dst_rule"))
        {
            // 0-7 start, 8-15 end fields, 16 rule id, 17 flag (1 lists the rules), 18 savings;
            // 19 gets the new id
            if (OracleConnection.num(a[17]) == 1)
            {
                ResultSet rs = s.query("select id from wm_dst_rule order by id");
                while (rs.next())
                    s.putLine(rs.getInt(1) + ": " + text(s, Integer.valueOf(rs.getInt(1))));
                rs.close();
            }
            else if ((error = spec(a, 0, "start")) == null && (error = spec(a, 8, "end")) == null)
            {
                if (!inRange(a[18], 1, 1440))
                    error = "Daylight savings must be 1 to 1440 minutes";
                else
                {
                    int id = OracleConnection.num(s.value("select coalesce(max(id), 0) + 1 from wm_dst_rule"));
                    Object[] row = new Object[18];
                    row[0] = Integer.valueOf(id);
                    System.arraycopy(a, 0, row, 1, 16);
                    row[17] = Integer.valueOf(a[18].toString().trim());
                    s.update("insert into wm_dst_rule values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", row);
                    a[19] = Integer.valueOf(id);
                }
            }
            code = error == null ? 0 : 1;
            a[20] = Integer.valueOf(code);
            a[21] = error;
            return null;
        }
        else if (proc.equals("delete_dst_rule"))
        {
            if (rule(s, a[0]) == null)
                error = "Unknown daylight savings rule " + a[0];
            else if (s.value("select name from wm_tz_region where dst_rule_id = ?", rule(s, a[0])) != null)
                error = "Daylight savings rule " + a[0] + " is used by a timezone region";
            else
                s.update("delete from wm_dst_rule where id = ?", rule(s, a[0]));
            code = error == null ? 0 : 1;
        }
        else
            throw OracleConnection.unknown("wm_time", proc);
        a[a.length - 2] = Integer.valueOf(code);
        a[a.length - 1] = error;
        return null;
    }

    private static Object region(OracleConnection s, Object name) throws SQLException
    {
        return s.value("select name from wm_tz_region where name = ?", name);
    }

    /** The id of the rule, or null when there is none. */
    private static Object rule(OracleConnection s, Object id) throws SQLException
    {
        return inRange(id, 1, Integer.MAX_VALUE) ? s.value("select id from wm_dst_rule where id = ?",
            Integer.valueOf(id.toString().trim())) : null;
    }

    private static boolean inRange(Object value, int min, int max)
    {
        try
        {
            int n = Integer.parseInt(value.toString().trim());
            return n >= min && n <= max;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /** Null when the eight fields from index from make one valid spec; else what is wrong. */
    private static String spec(Object[] a, int from, String side)
    {
        try
        {
            describe(a, from);
            return null;
        }
        catch (RuntimeException e)
        {
            return "Invalid " + side + " of the daylight savings rule";
        }
    }

    /** A spec in words, e.g. "the last Sunday of March at 01:00"; throws on a spec that is not valid. */
    private static String describe(Object[] f, int from)
    {
        String time = f[from + 7].toString();
        if (!time.matches("([01]\\d|2[0-3]):[0-5]\\d"))
            throw new IllegalArgumentException(time);
        if (f[from + 3] != null)
        {
            String mmdd = f[from + 3].toString();
            int day = Integer.parseInt(mmdd.substring(2));
            if (mmdd.length() != 4 || day < 1 || day > month(mmdd.substring(0, 2)).maxLength())
                throw new IllegalArgumentException(mmdd);
            return month(mmdd.substring(0, 2)).getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + day + " at " + time;
        }
        String month = month(f[from + 6].toString()).getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        for (int i = 0; i < 6; i++)
        {
            if (i != 2 && i != 3 && f[from + i] != null)
            {
                String day = DayOfWeek.valueOf(f[from + i].toString().toUpperCase()).getDisplayName(TextStyle.FULL, Locale.ENGLISH);
                if (i >= 4)
                    return "the " + FIELDS[i] + " " + day + " of " + month + " at " + time;
                int date = Integer.parseInt(f[from + 2].toString());
                if (date < 1 || date > 31)
                    throw new IllegalArgumentException(String.valueOf(date));
                return "the " + (i == 0 ? "first " : "last ") + day + " " + FIELDS[i] + " " + month + " " + date + " at " + time;
            }
        }
        throw new IllegalArgumentException("no day");
    }

    private static Month month(String mm)
    {
        return Month.of(Integer.parseInt(mm));
    }

    /** The rule in words, or null when there is no such rule. */
    private static String text(OracleConnection s, Object id) throws SQLException
    {
        Object rule = rule(s, id);
        if (rule == null)
            return null;
        ResultSet rs = s.query("select * from wm_dst_rule where id = ?", rule);
        rs.next();
        Object[] f = new Object[16];
        for (int i = 0; i < 16; i++)
            f[i] = rs.getObject(i + 2);
        String text = "Starts " + describe(f, 0) + ", ends " + describe(f, 8) + ", saving " + rs.getInt(18) + " minutes";
        rs.close();
        return text;
    }
}
