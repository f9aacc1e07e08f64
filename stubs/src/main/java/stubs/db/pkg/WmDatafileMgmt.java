/*
 * Stand-in for the wm_datafile_mgmt PL/SQL package, part of the Oracle database stand-in.
 */
package stubs.db.pkg;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import stubs.db.OracleConnection;

public final class WmDatafileMgmt
{
    private WmDatafileMgmt()
    {
    }

    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (!proc.equals("resize_datafile"))
            throw OracleConnection.unknown("wm_datafile_mgmt", proc);
        a[2] = Integer.valueOf(resize(s, OracleConnection.text(a[0]), OracleConnection.num(a[1])));
        return null;
    }

    /**
     * Resizes the data file to size MB, keeping what is used. The status is 0, or 1 for a file
     * that is no data file, 2 for a size below what is used, 3 when the file cannot be resized.
     */
    private static int resize(OracleConnection s, String path, int size) throws SQLException
    {
        Object id = s.value("select file_id from sys.dba_data_files where file_name = ?", path);
        if (id == null)
        {
            s.putLine(path + " is not a data file");
            return 1;
        }
        long bytes = ((Number) s.value("select bytes from sys.dba_data_files where file_id = ?", id)).longValue();
        long free = ((Number) s.value("select coalesce(sum(bytes), 0) from sys.dba_free_space where file_id = ?", id)).longValue();
        long used = bytes - free;
        if (size * Standalone.MB < used)
        {
            s.putLine(path + " uses " + used / Standalone.MB + " MB, more than " + size + " MB");
            return 2;
        }
        try
        {
            Standalone.resize(new File(path), size);
        }
        catch (IOException e)
        {
            s.putLine("Cannot resize " + path + ": " + e.getMessage());
            return 3;
        }
        s.update("update sys.dba_data_files set bytes = ? where file_id = ?", size * Standalone.MB, id);
        s.update("delete from sys.dba_free_space where file_id = ?", id);
        s.update("insert into sys.dba_free_space select file_id, tablespace_name, ? from sys.dba_data_files"
            + " where file_id = ?", size * Standalone.MB - used, id);
        s.putLine("Data file " + path + " resized to " + size + " MB");
        return 0;
    }
}
