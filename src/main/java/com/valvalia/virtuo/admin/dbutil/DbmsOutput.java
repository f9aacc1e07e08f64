/*
 * Wraps three prepared Oracle PL/SQL calls on one connection that turn server-side dbms_output
 * buffering on and off and copy the buffered lines to a PrintStream. The constructor prepares all
 * three statements. Call enable before the server code whose messages are wanted, then show to
 * drain the buffer in chunks, then close to release the statements. The Connection stays owned by
 * the caller and is never closed here.
 */
package com.valvalia.virtuo.admin.dbutil;

import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Helps to display messages from the dbms_output package.
 */
public final class DbmsOutput
{
    private CallableStatement enableStmt = null;
    private CallableStatement disableStmt = null;
    private CallableStatement showStmt = null;


    public DbmsOutput(Connection conn) throws SQLException
    {
        // If any prepareCall fails, the statements already prepared are closed before the
        // exception is rethrown, because the caller never gets an object to close.
        try
        {
            enableStmt = conn.prepareCall("begin dbms_output.enable(:1); end;");
            disableStmt = conn.prepareCall("begin dbms_output.disable; end;");
            // Bind 1 (:maxbytes) caps the chunk size, bind 2 (:done) returns the last get_line
            // status and bind 3 (:buffer) returns the lines joined by newlines; the loop stops
            // before one more 255-character line could pass the cap.
            showStmt = conn.prepareCall(
                        "declare " +
                        "    l_line varchar2(255); " +
                        "    l_done number; " +
                        "    l_buffer long; begin " +
                        "  loop " +
                        "    exit when length(l_buffer)+255 > :maxbytes OR l_done = 1; " +
                        "    dbms_output.get_line( l_line, l_done ); " +
                        "    l_buffer := l_buffer || l_line || chr(10); " +
                        "  end loop; " +
                        " :done := l_done; " +
                        " :buffer := l_buffer; end;");
        }
        catch(SQLException e)
        {
            close();
            throw e;
        }
    }


    public void enable(int size) throws SQLException
    {
        enableStmt.setInt(1, size);
        enableStmt.executeUpdate();
    }


    public void disable() throws SQLException
    {
        disableStmt.executeUpdate();
    }


    public void show(PrintStream out) throws SQLException
    {
        int done = 0;

        showStmt.registerOutParameter(2, Types.INTEGER);
        showStmt.registerOutParameter(3, Types.VARCHAR);
        // Each round fetches and prints one chunk. With the cap of 32000, a chunk ends once it is
        // longer than 31745 characters, and rounds repeat until get_line reports done = 1, meaning
        // no lines are left.
        while (done==0)
        {
            showStmt.setInt(1, 32000);
            showStmt.executeUpdate();
            
            out.print(showStmt.getString(3));

            done = showStmt.getInt(2);
        }
    }


    public void close()
    {
        if (enableStmt != null)
            try { enableStmt.close(); } catch(SQLException e) {}
        if (disableStmt != null)
            try { disableStmt.close(); } catch(SQLException e) {}
        if (showStmt != null)
            try { showStmt.close(); } catch(SQLException e) {}
    }
}
