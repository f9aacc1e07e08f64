/*
 * Stand-in for the export2 PL/SQL package, part of the Oracle database stand-in. export puts rows
 * into the staging tables: their columns in exp_col, the rows in exp_des (id, parent row, table,
 * data: the values in column order, URL-encoded and comma-separated, ~ for null, so that they hold
 * no tab or space). A folder brings its user documents; with exp_custom.g_do_scenarios = 1 a
 * document brings its query text. import and import_full make the documents of exp_des anew,
 * reading the columns from exp_met, in a given folder or in their own; the query texts go to
 * exp_query_text for the exp_scenario steps.
 */
package stubs.db.pkg;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import stubs.db.OracleConnection;

public final class Export2
{
    static final int FOLDER = 1;
    static final int USER_DOCUMENT = 3;

    private Export2()
    {
    }

    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (proc.equals("export"))
            export(s, OracleConnection.text(a[0]).toUpperCase(), OracleConnection.text(a[1]), 0);
        else if (proc.equals("import"))
        {
            String criteria = OracleConnection.text(a[1]);
            Object folder = s.value("select id from pm_folder where id = ?", criteria.substring(criteria.indexOf('=') + 1));
            if (!"PM_FOLDER".equalsIgnoreCase(OracleConnection.text(a[0])) || folder == null)
                throw new SQLException("ORA-20301: No folder " + a[0] + " " + criteria);
            importRows(s, folder);
        }
        else if (proc.equals("import_full"))
            importRows(s, null);
        else
            throw OracleConnection.unknown("export2", proc);
        return null;
    }

    /** The folder document of a folder: the parent of the documents in it. */
    static Object folderDocument(OracleConnection s, Object folder) throws SQLException
    {
        return s.value("select document_id from pm_document where document_fk = ? and document_type_id = ?", folder,
            Integer.valueOf(FOLDER));
    }

    /** Exports the rows of the table that the criteria ("1=1" or "COLUMN=value") select. */
    private static void export(OracleConnection s, String table, String criteria, int parent) throws SQLException
    {
        if (s.value("select table_name from information_schema.tables where table_name = ?", table) == null)
            throw new SQLException("ORA-00942: table or view " + table + " does not exist");
        String[] c = criteria.split("=", 2);
        ResultSet rs = c[0].trim().equals("1") && c[1].trim().equals("1") ? s.query("select * from " + table)
            : s.query("select * from " + table + " where " + column(s, table, c[0].trim()) + " = ?", c[1].trim());
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++)
        {
            if (s.value("select ordinal from exp_col where table_name = ? and column_name = ?", table, meta.getColumnName(i)) == null)
                s.update("insert into exp_col values (?, ?, ?)", table, meta.getColumnName(i), Integer.valueOf(i));
        }
        while (rs.next())
        {
            StringBuffer data = new StringBuffer();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                data.append(i > 1 ? "," : "").append(rs.getString(i) == null ? "~" : encode(rs.getString(i)));
            int id = OracleConnection.num(s.value("select coalesce(max(id), 0) + 1 from exp_des"));
            s.update("insert into exp_des values (?, ?, ?, ?, ?)", String.format("%018d", id), Integer.valueOf(id),
                Integer.valueOf(parent), table, data.toString());
            if (table.equals("PM_FOLDER"))
            {
                Object doc = folderDocument(s, rs.getObject("ID"));
                ResultSet docs = s.query("select document_id from pm_document where parent_doc_id = ?"
                    + " and document_type_id = ? order by document_id", doc, Integer.valueOf(USER_DOCUMENT));
                while (docs.next())
                    export(s, "PM_DOCUMENT", "DOCUMENT_ID=" + docs.getInt(1), id);
                docs.close();
            }
            else if (table.equals("PM_DOCUMENT") && rs.getObject("QUERY_ID") != null
                && OracleConnection.num(s.var("exp_custom.g_do_scenarios")) == 1)
                export(s, "PM_QUERY", "QUERY_ID=" + rs.getInt("QUERY_ID"), id);
        }
        rs.close();
    }

    /** A column of the table, by name. */
    private static String column(OracleConnection s, String table, String name) throws SQLException
    {
        Object column = s.value("select column_name from information_schema.columns where table_name = ?"
            + " and column_name = ?", table, name.toUpperCase());
        if (column == null)
            throw new SQLException("ORA-00904: " + name + ": invalid identifier");
        return column.toString();
    }

    /**
     * Makes the exported documents anew in the folder, or (folder null) each in its own: the
     * exported folder it came with, made under the root if missing, or its former parent.
     */
    private static void importRows(OracleConnection s, Object folder) throws SQLException
    {
        Map<Integer, Map<String, String>> rows = new HashMap<Integer, Map<String, String>>();
        Map<Integer, Object> made = new HashMap<Integer, Object>();
        ResultSet rs = s.query("select id, p_id, table_name, data from exp_des order by id");
        while (rs.next())
        {
            String table = rs.getString(3);
            Map<String, String> row = decode(s, table, rs.getString(4));
            Integer id = Integer.valueOf(rs.getInt(1));
            Map<String, String> parent = rows.get(Integer.valueOf(rs.getInt(2)));
            rows.put(id, row);
            if (table.equals("PM_FOLDER") && folder == null)
                made.put(id, ownFolder(s, row));
            else if (table.equals("PM_DOCUMENT"))
            {
                Object target = folder != null ? folderDocument(s, folder)
                    : parent != null ? folderDocument(s, made.get(Integer.valueOf(rs.getInt(2))))
                    : s.value("select document_id from pm_document where document_id = ?", row.get("PARENT_DOC_ID"));
                if (target == null)
                    target = folderDocument(s, s.value("select id from pm_folder where parent_id is null"));
                Object doc = s.value("select coalesce(max(document_id), 0) + 1 from pm_document");
                s.update("insert into pm_document values (?, ?, ?, ?, ?, ?)", doc, row.get("NAME"),
                    row.get("DOCUMENT_TYPE_ID"), target, row.get("DOCUMENT_FK"), row.get("QUERY_ID"));
                s.update("insert into exp_msg values (?, ?, ?)", row.get("DOCUMENT_ID"), doc,
                    "Imported document " + row.get("NAME"));
                s.putLine("Imported document " + row.get("NAME"));
                made.put(id, doc);
            }
            else if (table.equals("PM_QUERY") && made.containsKey(Integer.valueOf(rs.getInt(2))))
            {
                Object query = s.value("select coalesce(max(query_id), 0) + 1 from (select query_id from pm_query"
                    + " union all select query_id from exp_query_text)");
                s.update("insert into exp_query_text values (?, ?)", query, row.get("QUERY_TEXT"));
                s.update("update pm_document set query_id = ? where document_id = ?", query,
                    made.get(Integer.valueOf(rs.getInt(2))));
            }
        }
        rs.close();
    }

    /** The exported folder if it is here, else a folder of its name made under the root. */
    private static Object ownFolder(OracleConnection s, Map<String, String> row) throws SQLException
    {
        Object id = s.value("select id from pm_folder where id = ? and name = ?", row.get("ID"), row.get("NAME"));
        if (id != null)
            return id;
        Object root = s.value("select id from pm_folder where parent_id is null");
        id = s.value("select coalesce(max(id), 0) + 1 from pm_folder");
        s.update("insert into pm_folder values (?, ?, ?)", id, root, row.get("NAME"));
        s.update("insert into pm_document values ((select max(document_id) + 1 from pm_document), ?, ?, ?, ?, null)",
            row.get("NAME"), Integer.valueOf(FOLDER), folderDocument(s, root), id);
        return id;
    }

    /** The values of an exp_des row by column name, as exp_met gives the columns. */
    private static Map<String, String> decode(OracleConnection s, String table, String data) throws SQLException
    {
        String[] values = data.split(",", -1);
        Map<String, String> row = new HashMap<String, String>();
        ResultSet rs = s.query("select column_name, ordinal from exp_met where table_name = ?", table);
        while (rs.next())
        {
            String value = rs.getInt(2) <= values.length ? values[rs.getInt(2) - 1] : "~";
            row.put(rs.getString(1), value.equals("~") ? null : decode(value));
        }
        rs.close();
        return row;
    }

    private static String encode(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value)
    {
        try
        {
            return URLDecoder.decode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
