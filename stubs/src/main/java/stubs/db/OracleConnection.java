/*
 * Stand-in for an Oracle session (the Oracle database cannot be had here): wraps a connection to
 * the H2 stand-in database so that it takes the Oracle dialect the tools send. Plain SQL goes to
 * H2 through OracleDialect; calls and anonymous blocks run in PlsqlCall. It keeps what Oracle keeps
 * per session: the dbms_output buffer, package variables and nls_date_format. The PL/SQL package
 * stand-ins in stubs.db.pkg do their work through its helpers.
 */
package stubs.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleConnection implements InvocationHandler
{
    private static final Pattern DATE_FIELD = Pattern.compile("(?i)HH24|YYYY|YY|MON|MM|DD|HH|MI|SS");

    private final Connection h2;
    private final LinkedList<String> output = new LinkedList<String>();
    private boolean outputEnabled;
    /** Package variables by qualified name, e.g. "export2.gv_version". */
    final Map<String, Object> vars = new HashMap<String, Object>();
    private String dateFormat = "DD-MON-YY";

    private OracleConnection(Connection h2)
    {
        this.h2 = h2;
    }

    public static Connection wrap(Connection h2)
    {
        return (Connection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
            new Class[] {Connection.class}, new OracleConnection(h2));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        if (name.equals("prepareCall"))
            return PlsqlCall.prepare(this, (String) args[0]);
        if (name.equals("prepareStatement"))
            return h2.prepareStatement(OracleDialect.translate((String) args[0]));
        if (name.equals("createStatement"))
            return statement(h2.createStatement());
        return forward(h2, method, args);
    }

    private static Object forward(Object target, Method method, Object[] args) throws Throwable
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    /**
     * A statement whose SQL text is translated before H2 sees it, and whose results give numbers
     * as text the way Oracle prints them: 500, not 500.00.
     */
    private static Statement statement(final Statement real)
    {
        return (Statement) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
            new Class[] {Statement.class}, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    if (method.getName().startsWith("execute") && args != null && args[0] instanceof String)
                        args[0] = OracleDialect.translate((String) args[0]);
                    Object result = forward(real, method, args);
                    return result instanceof ResultSet ? numbersAsText((ResultSet) result) : result;
                }
            });
    }

    private static ResultSet numbersAsText(final ResultSet real)
    {
        return (ResultSet) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
            new Class[] {ResultSet.class}, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    if (method.getName().equals("getString") && args[0] instanceof Integer
                        && real.getObject((Integer) args[0]) instanceof BigDecimal)
                        return ((BigDecimal) real.getObject((Integer) args[0])).stripTrailingZeros().toPlainString();
                    return forward(real, method, args);
                }
            });
    }

    // ---- helpers for the package stand-ins ----

    public ResultSet query(String sql, Object... params) throws SQLException
    {
        return prepare(sql, params).executeQuery();
    }

    public int update(String sql, Object... params) throws SQLException
    {
        PreparedStatement stmt = prepare(sql, params);
        try
        {
            return stmt.executeUpdate();
        }
        finally
        {
            stmt.close();
        }
    }

    /** The first column of the first row, or null when there is no row. */
    public Object value(String sql, Object... params) throws SQLException
    {
        ResultSet rs = query(sql, params);
        try
        {
            return rs.next() ? rs.getObject(1) : null;
        }
        finally
        {
            rs.getStatement().close();
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException
    {
        PreparedStatement stmt = h2.prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
            stmt.setObject(i + 1, params[i]);
        return stmt;
    }

    public void enableOutput(boolean enabled)
    {
        outputEnabled = enabled;
        if (!enabled)
            output.clear();
    }

    public void putLine(String line)
    {
        if (outputEnabled)
            output.add(line);
    }

    /** The next line written with putLine, or null when none is left. */
    public String getLine()
    {
        return output.poll();
    }

    /** A package variable, e.g. "exp_custom.g_do_scenarios"; null when never set. */
    public Object var(String name)
    {
        return vars.get(name);
    }

    public void setVar(String name, Object value)
    {
        vars.put(name, value);
    }

    void setDateFormat(String format)
    {
        dateFormat = format;
    }

    /** Reads text in the session's nls_date_format, as to_date does; null stays null. */
    public Timestamp toDate(Object text) throws SQLException
    {
        return toDate(text, dateFormat);
    }

    public static Timestamp toDate(Object text, String oracleFormat) throws SQLException
    {
        if (text == null)
            return null;
        SimpleDateFormat parser = javaFormat(oracleFormat);
        parser.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        String s = text.toString().trim();
        java.util.Date date = parser.parse(s, pos);
        if (date == null || pos.getIndex() != s.length())
            throw new SQLException("ORA-01830: date '" + s + "' does not match format " + oracleFormat);
        return new Timestamp(date.getTime());
    }

    /** A date as text in the session's nls_date_format, as to_char gives it; null stays null. */
    public String toText(java.util.Date date)
    {
        return date == null ? null : javaFormat(dateFormat).format(date);
    }

    private static SimpleDateFormat javaFormat(String oracleFormat)
    {
        StringBuffer java = new StringBuffer();
        Matcher m = DATE_FIELD.matcher(oracleFormat);
        int last = 0;
        while (m.find())
        {
            java.append(quote(oracleFormat.substring(last, m.start())));
            String f = m.group().toUpperCase();
            java.append(f.equals("HH24") ? "HH" : f.equals("MON") ? "MMM" : f.equals("MI") ? "mm"
                : f.equals("MM") ? "MM" : f.equals("HH") ? "hh" : f.toLowerCase());
            last = m.end();
        }
        java.append(quote(oracleFormat.substring(last)));
        return new SimpleDateFormat(java.toString());
    }

    private static String quote(String literal)
    {
        return literal.length() == 0 ? "" : "'" + literal.replace("'", "''") + "'";
    }

    /** The stand-in class of a PL/SQL package: wm_sysval is stubs.db.pkg.WmSysval. */
    public static Class<?> packageClass(String pkg) throws ClassNotFoundException
    {
        StringBuffer name = new StringBuffer("stubs.db.pkg.");
        for (String part : pkg.toLowerCase().split("_"))
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        return Class.forName(name.toString());
    }

    public static SQLException unknown(String pkg, String proc)
    {
        return new SQLException("PLS-00302: component '" + proc.toUpperCase() + "' of " + pkg.toUpperCase()
            + " must be declared");
    }

    public static int num(Object value)
    {
        if (value == null)
            return 0;
        if (value instanceof Number)
            return ((Number) value).intValue();
        return new BigDecimal(value.toString().trim()).intValue();
    }

    public static String text(Object value)
    {
        return value == null ? null : value.toString();
    }
}
