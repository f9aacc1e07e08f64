/*
 * Stand-in for the Oracle database server (it cannot be had here): H2 over TCP on localhost. On
 * first start it creates the database named by the conf's sid, with its user and password, and
 * loads the stand-in schema (schema.sql beside this class): the tables, views and seed rows the
 * tools use. PL/SQL packages are the classes in stubs.db.pkg.
 *
 * Start: java -Dvirtuo.home=target/virtuo -cp 'target/virtuo/lib/*' stubs.db.DatabaseServer [conf]
 * (conf dbconnection/vtdb.properties by default; the data lives in ${virtuo.home}/data)
 */
package stubs.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.tools.Server;

public class DatabaseServer
{
    private static final String KEY = "com.comnitel.dbconnection.";
    /** Connection settings: Oracle mode, and the column name "value" that the tools use. */
    public static final String SETTINGS = ";MODE=Oracle;NON_KEYWORDS=VALUE";

    public static void main(String[] args) throws Exception
    {
        File home = new File(System.getProperty("virtuo.home", "."));
        Properties conf = new Properties();
        InputStream in = new FileInputStream(new File(home, "conf/dbconnection/"
            + (args.length > 0 ? args[0] : "vtdb") + ".properties"));
        conf.load(in);
        in.close();
        Server server = start(conf, new File(home, "data"));
        System.out.println("Database stand-in listening on localhost:" + server.getPort());
    }

    /** Starts H2 over TCP at the conf's port, creating and loading the database if missing. */
    public static Server start(Properties conf, File dataDir) throws SQLException, IOException
    {
        String sid = conf.getProperty(KEY + "sid", "vtdb");
        Connection c = DriverManager.getConnection("jdbc:h2:" + new File(dataDir, sid).getAbsolutePath()
            + SETTINGS, conf.getProperty(KEY + "user", ""), conf.getProperty(KEY + "password", ""));
        try
        {
            if (!c.getMetaData().getTables(null, "PUBLIC", "SYSTEM_VALUES", null).next())
                load(c);
        }
        finally
        {
            c.close();
        }
        return Server.createTcpServer("-tcpPort", conf.getProperty(KEY + "port", "1521"),
            "-baseDir", dataDir.getAbsolutePath()).start();
    }

    /** Drops everything, then loads the stand-in schema and its seed rows. */
    public static void load(Connection c) throws SQLException
    {
        Statement stmt = c.createStatement();
        try
        {
            stmt.execute("DROP ALL OBJECTS");
            stmt.execute("RUNSCRIPT FROM 'classpath:/stubs/db/schema.sql'");
        }
        finally
        {
            stmt.close();
        }
    }
}
