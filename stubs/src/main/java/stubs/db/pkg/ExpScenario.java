/*
 * Stand-in for the exp_scenario PL/SQL package, part of the Oracle database stand-in: an imported
 * query text is read from exp_query_text, translated and written to pm_query. The text being
 * worked on is the package variable exp_scenario.g_query.
 */
package stubs.db.pkg;

import java.sql.ResultSet;
import java.sql.SQLException;

import stubs.db.OracleConnection;

public final class ExpScenario
{
    private ExpScenario()
    {
    }

    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (proc.equals("read_exp_query"))
            s.setVar("exp_scenario.g_query", s.value("select query_text from exp_query_text where query_id = ?", a[0]));
        else if (proc.equals("translate"))
        {
            // M maps the document ids a query names (doc:ID) from the exported ones to the imported ones
            if (!"M".equals(a[0]))
                throw new SQLException("ORA-20310: Unknown translation " + a[0]);
            String query = OracleConnection.text(s.var("exp_scenario.g_query"));
            ResultSet rs = s.query("select old_id, new_id from exp_msg");
            while (rs.next())
                query = query.replaceAll("\\bdoc:" + rs.getInt(1) + "\\b", "doc:" + rs.getInt(2));
            rs.close();
            s.setVar("exp_scenario.g_query", query);
        }
        else if (proc.equals("write_query"))
            s.update("merge into pm_query (query_id, query_text) key (query_id) values (?, ?)", a[0],
                s.var("exp_scenario.g_query"));
        else
            throw OracleConnection.unknown("exp_scenario", proc);
        return null;
    }
}
