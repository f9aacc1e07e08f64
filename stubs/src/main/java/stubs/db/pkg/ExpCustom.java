/*
 * Stand-in for the exp_custom PL/SQL package, part of the Oracle database stand-in: the
 * site-specific steps of userdocs export and import (see Export2).
 */
package stubs.db.pkg;

import java.sql.SQLException;

import stubs.db.OracleConnection;

public final class ExpCustom
{
    private ExpCustom()
    {
    }

    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (proc.equals("get_folder_id_by_path"))
            return folder(s, a[0]);
        if (proc.equals("decode_document"))
        {
            // path "/folder/path/name": table and criteria that select the document
            String path = OracleConnection.text(a[0]);
            int slash = path.lastIndexOf('/');
            Object id = s.value("select document_id from pm_document where parent_doc_id = ? and name = ?"
                + " and document_type_id = ?", Export2.folderDocument(s, folder(s, path.substring(0, slash))),
                path.substring(slash + 1), Integer.valueOf(Export2.USER_DOCUMENT));
            if (id == null)
                throw new SQLException("ORA-20300: No user document " + path);
            a[1] = "PM_DOCUMENT";
            a[2] = "DOCUMENT_ID=" + id;
        }
        else if (proc.equals("do_scenarios"))
            return Integer.valueOf(OracleConnection.num(s.value("select count(*) from exp_query_text")) == 0 ? 0 : 1);
        else if (proc.equals("compatibility_fixes"))
        {
            // columns the export has that the tables here lack are dropped from the import
            int n = s.update("delete from exp_met m where not exists (select 1 from information_schema.columns c"
                + " where c.table_schema = 'PUBLIC' and c.table_name = m.table_name and c.column_name = m.column_name)");
            if (n > 0)
                s.putLine(n + " exported column(s) unknown here are left out");
        }
        else if (proc.equals("fix_imported_system_scenarios"))
        {
            // an imported document keeps no query that is not here
            s.update("update pm_document d set query_id = null where document_id in (select new_id from exp_msg)"
                + " and not exists (select 1 from pm_query q where q.query_id = d.query_id)");
        }
        else
            throw OracleConnection.unknown("exp_custom", proc);
        return null;
    }

    static Object folder(OracleConnection s, Object path) throws SQLException
    {
        return s.value("select pe_folder.FS_LookupFolderByPath(?) from dual", path);
    }
}
