/*
 * Part of the Oracle database stand-in: a CallableStatement for the calls and anonymous blocks
 * the tools send. A small statement runner does what they hold: procedure and function calls,
 * "x := expr" on binds, locals and package variables, and "if ... then ... [else ...] end if".
 * Binds, named or not, are numbered by order of appearance; IN values come from the setXxx calls
 * and OUT values are read back with getInt, getString and getObject. A call "pkg.proc" goes to
 * the class stubs.db.pkg.Pkg (a name without a package to stubs.db.pkg.Standalone). The three
 * blocks with loops or exception handlers are given their effect in Java, picked by the
 * procedure they call.
 */
package stubs.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.db.pkg.DbmsOutput;
import stubs.db.pkg.DbmsUtility;
import stubs.db.pkg.PartMaint;

final class PlsqlCall implements InvocationHandler
{
    private static final Pattern TOKEN =
        Pattern.compile("'(?:[^']|'')*'|:=|!=|<>|<=|>=|\\|\\||:\\w+|[\\w.$#]+|\\S");

    private final OracleConnection session;
    private final String sql;
    /** IN and OUT values by bind position. */
    private final Map<Integer, Object> binds = new HashMap<Integer, Object>();
    private List<String> tokens;
    private int pos;
    private Map<String, Object> locals;

    private PlsqlCall(OracleConnection session, String sql)
    {
        this.session = session;
        this.sql = sql;
    }

    static CallableStatement prepare(OracleConnection session, String sql)
    {
        return (CallableStatement) Proxy.newProxyInstance(PlsqlCall.class.getClassLoader(),
            new Class[] {CallableStatement.class}, new PlsqlCall(session, sql));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        if (name.equals("execute") || name.equals("executeUpdate"))
        {
            run();
            return name.equals("execute") ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0);
        }
        if (name.startsWith("set") && args != null && args.length > 1 && args[0] instanceof Integer)
        {
            binds.put((Integer) args[0], args[1]);
            return null;
        }
        if (name.equals("registerOutParameter") || name.equals("close"))
            return null;
        if (name.equals("getInt"))
            return Integer.valueOf(OracleConnection.num(binds.get(args[0])));
        if (name.equals("getString"))
            return OracleConnection.text(binds.get(args[0]));
        if (name.equals("getObject"))
            return binds.get(args[0]);
        if (name.equals("toString"))
            return sql;
        throw new SQLFeatureNotSupportedException(name);
    }

    private void run() throws SQLException
    {
        String lower = sql.toLowerCase();
        if (lower.contains("dbms_output.get_line"))
        {
            DbmsOutput.showBlock(session, binds);
            return;
        }
        if (lower.contains("dbms_utility.compile_schema"))
        {
            DbmsUtility.compileBlock(session, binds);
            return;
        }
        if (lower.contains("part_maint.compressdaily"))
        {
            PartMaint.compressBlock(session, binds);
            return;
        }
        tokens = new ArrayList<String>();
        int bind = 0;
        Matcher m = TOKEN.matcher(sql);
        while (m.find())
        {
            String t = m.group();
            if (t.equals("?") || t.startsWith(":") && !t.equals(":="))
                t = "?" + (++bind);
            else if (!t.startsWith("'"))
                t = t.toLowerCase();
            if (!t.equals("{") && !t.equals("}"))
                tokens.add(t);
        }
        tokens.add("");
        pos = 0;
        locals = new HashMap<String, Object>();

        if (accept("alter"))
        {
            expect("session");
            expect("set");
            expect("nls_date_format");
            expect("=");
            session.setDateFormat((String) primary(true));
        }
        else if (isBind(peek()) && tokens.get(pos + 1).equals("="))
        {
            String target = next();
            pos++;
            expect("call");
            assign(target, expression(true));
        }
        else if (accept("call"))
            statement(true);
        else
        {
            if (accept("declare"))
                declarations();
            block(true);
        }
        if (!peek().equals(""))
            throw new SQLException("PLS-00103: unexpected '" + peek() + "' in " + sql);
    }

    private void declarations() throws SQLException
    {
        while (!peek().equals("begin"))
        {
            String name = next();
            while (!peek().equals(";") && !peek().equals(":="))
                next();
            Object value = accept(":=") ? expression(true) : null;
            expect(";");
            locals.put(name, value);
        }
    }

    private void block(boolean run) throws SQLException
    {
        expect("begin");
        statements(run);
        expect("end");
        accept(";");
    }

    private void statements(boolean run) throws SQLException
    {
        while (!peek().equals("end") && !peek().equals("else"))
            statement(run);
    }

    private void statement(boolean run) throws SQLException
    {
        if (peek().equals("begin"))
        {
            block(run);
            return;
        }
        if (accept("if"))
        {
            boolean taken = run && Boolean.TRUE.equals(expression(run));
            expect("then");
            statements(taken);
            if (accept("else"))
                statements(run && !taken);
            expect("end");
            expect("if");
        }
        else
        {
            String target = next();
            if (accept(":="))
            {
                Object value = expression(run);
                if (run)
                    assign(target, value);
            }
            else
                call(target, run);
        }
        accept(";");
    }

    /** Concatenation, with at most one comparison; a comparison with null is not true. */
    private Object expression(boolean run) throws SQLException
    {
        Object left = concatenation(run);
        String op = peek();
        if (!op.equals("=") && !op.equals("!=") && !op.equals("<>") && !op.equals("<") && !op.equals(">"))
            return left;
        next();
        Object right = concatenation(run);
        if (left == null || right == null)
            return Boolean.FALSE;
        int c;
        try
        {
            c = new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        catch (NumberFormatException e)
        {
            c = left.toString().compareTo(right.toString());
        }
        return Boolean.valueOf(op.equals("=") ? c == 0 : op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : c != 0);
    }

    private Object concatenation(boolean run) throws SQLException
    {
        Object value = primary(run);
        while (accept("||"))
        {
            Object more = primary(run);
            value = (value == null ? "" : value.toString()) + (more == null ? "" : more.toString());
        }
        return value;
    }

    private Object primary(boolean run) throws SQLException
    {
        String t = next();
        if (t.equals("("))
        {
            Object value = expression(run);
            expect(")");
            return value;
        }
        if (t.startsWith("'"))
            return t.substring(1, t.length() - 1).replace("''", "'");
        if (t.equals("null"))
            return null;
        if (Character.isDigit(t.charAt(0)))
            return new BigDecimal(t);
        if (isBind(t))
            return binds.get(Integer.valueOf(t.substring(1)));
        if (locals.containsKey(t))
            return locals.get(t);
        if (session.vars.containsKey(t) && !peek().equals("("))
            return session.vars.get(t);
        return call(t, run);
    }

    /** Runs "name[(args)]"; an argument that is a bind or a local gets its OUT value back. */
    private Object call(String name, boolean run) throws SQLException
    {
        List<Object> args = new ArrayList<Object>();
        List<String> refs = new ArrayList<String>();
        if (accept("("))
        {
            while (!accept(")"))
            {
                String t = peek();
                String after = tokens.get(pos + 1);
                boolean ref = (isBind(t) || locals.containsKey(t)) && (after.equals(",") || after.equals(")"));
                refs.add(ref ? t : null);
                args.add(expression(run));
                accept(",");
            }
        }
        if (!run)
            return null;
        Object[] values = args.toArray();
        Object result = invoke(name, values);
        for (int i = 0; i < values.length; i++)
            if (refs.get(i) != null)
                assign(refs.get(i), values[i]);
        return result;
    }

    private Object invoke(String name, Object[] args) throws SQLException
    {
        int dot = name.indexOf('.');
        try
        {
            Method call = OracleConnection.packageClass(dot < 0 ? "standalone" : name.substring(0, dot))
                .getMethod("call", OracleConnection.class, String.class, Object[].class);
            return call.invoke(null, session, name.substring(dot + 1), args);
        }
        catch (ClassNotFoundException e)
        {
            throw new SQLException("PLS-00201: identifier '" + name + "' must be declared");
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof SQLException)
                throw (SQLException) e.getCause();
            throw new SQLException(e.getCause().toString(), e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new SQLException(e);
        }
    }

    private void assign(String target, Object value)
    {
        if (isBind(target))
            binds.put(Integer.valueOf(target.substring(1)), value);
        else if (locals.containsKey(target))
            locals.put(target, value);
        else
            session.vars.put(target, value);
    }

    private static boolean isBind(String t)
    {
        return t.length() > 1 && t.charAt(0) == '?';
    }

    private String peek()
    {
        return tokens.get(pos);
    }

    private String next() throws SQLException
    {
        if (pos >= tokens.size() - 1)
            throw new SQLException("PLS-00103: unexpected end of " + sql);
        return tokens.get(pos++);
    }

    private boolean accept(String t)
    {
        if (!peek().equals(t))
            return false;
        pos++;
        return true;
    }

    private void expect(String t) throws SQLException
    {
        if (!accept(t))
            throw new SQLException("PLS-00103: expected '" + t + "' but found '" + peek() + "' in " + sql);
    }
}
