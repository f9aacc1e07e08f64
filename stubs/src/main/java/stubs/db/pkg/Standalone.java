/*
 * Stand-in for the stand-alone PL/SQL procedures the tools call, part of the Oracle database
 * stand-in.
 */
package stubs.db.pkg;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

import stubs.db.OracleConnection;

public final class Standalone
{
    static final long MB = 1024 * 1024L;

    private Standalone()
    {
    }

    public static Object call(OracleConnection s, String proc, Object[] a) throws SQLException
    {
        if (proc.equals("validate_add_and_rpt_params"))
            a[3] = Integer.valueOf(addDataFile(s, OracleConnection.text(a[0]), OracleConnection.num(a[1]),
                OracleConnection.text(a[2])));
        else
            throw new SQLException("PLS-00201: identifier '" + proc.toUpperCase() + "' must be declared");
        return null;
    }

    /**
     * Adds a data file of size MB to the tablespace, in the directory, as the database would,
     * and reports it. The status is 0, or 1 for an unknown tablespace, 2 for a size under 2 MB,
     * 3 for a directory that is not one, 4 when the file cannot be made.
     */
    private static int addDataFile(OracleConnection s, String tablespace, int size, String dir) throws SQLException
    {
        Object name = s.value("select tablespace_name from sys.dba_tablespaces where tablespace_name = upper(?)", tablespace);
        if (name == null)
        {
            s.putLine("Tablespace " + tablespace + " does not exist");
            return 1;
        }
        if (size < 2)
            return 2;
        if (!new File(dir).isDirectory())
            return 3;
        int id = OracleConnection.num(s.value("select coalesce(max(file_id), 0) + 1 from sys.dba_data_files"));
        File file = new File(dir, name.toString().toLowerCase() + "_" + id + ".dbf");
        try
        {
            if (!file.createNewFile())
                throw new IOException(file + " exists");
            resize(file, size);
        }
        catch (IOException e)
        {
            s.putLine("Cannot create " + file + ": " + e.getMessage());
            return 4;
        }
        s.update("insert into sys.dba_data_files values (?, ?, ?, ?)", id, name, file.getPath(), size * MB);
        s.update("insert into sys.dba_free_space values (?, ?, ?)", id, name, size * MB);
        s.putLine("Data file " + file.getPath() + " (" + size + " MB) added to tablespace " + name);
        return 0;
    }

    static void resize(File file, int size) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try
        {
            raf.setLength(size * MB);
        }
        finally
        {
            raf.close();
        }
    }
}
