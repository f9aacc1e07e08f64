/*
 * Stand-in for pe_folder.FS_LookupFolderByPath, part of the Oracle database stand-in: an H2
 * function alias (schema.sql), since it is called inside a SELECT.
 */
package stubs.db.pkg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class PeFolder
{
    private PeFolder()
    {
    }

    /** The id of the folder at the path ("/" is the root, "/Reports/Daily" one below it), or null. */
    public static Integer lookupFolderByPath(Connection c, String path) throws SQLException
    {
        if (path == null)
            return null;
        PreparedStatement stmt = c.prepareStatement("select id from pm_folder where parent_id is null");
        Integer id = null;
        try
        {
            ResultSet rs = stmt.executeQuery();
            id = rs.next() ? Integer.valueOf(rs.getInt(1)) : null;
            stmt.close();
            stmt = c.prepareStatement("select id from pm_folder where parent_id = ? and name = ?");
            for (String name : path.split("/"))
            {
                if (id == null || name.length() == 0)
                    continue;
                stmt.setInt(1, id.intValue());
                stmt.setString(2, name);
                rs = stmt.executeQuery();
                id = rs.next() ? Integer.valueOf(rs.getInt(1)) : null;
            }
        }
        finally
        {
            stmt.close();
        }
        return id;
    }
}
