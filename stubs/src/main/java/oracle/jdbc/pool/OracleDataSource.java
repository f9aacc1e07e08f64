/*
 * Stand-in for the Oracle JDBC data source (the Oracle database cannot be had here). It connects to
 * the stand-in database, H2 over TCP started by stubs.db.DatabaseServer, at the configured host,
 * port and sid, and hands back a connection that accepts the Oracle dialect the tools send
 * (stubs.db.OracleConnection).
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import stubs.db.DatabaseServer;
import stubs.db.OracleConnection;

public class OracleDataSource
{
    private String serverName;
    private String databaseName;
    private int portNumber;
    private String user;
    private String password;

    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
    /** Only the thin driver over tcp is served here. */
    public void setDriverType(String driverType) {}
    public void setNetworkProtocol(String networkProtocol) {}
    public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }

    public Connection getConnection() throws SQLException
    {
        Connection h2 = DriverManager.getConnection("jdbc:h2:tcp://" + serverName + ":" + portNumber + "/"
            + databaseName + DatabaseServer.SETTINGS, user, password);
        return OracleConnection.wrap(h2);
    }
}
