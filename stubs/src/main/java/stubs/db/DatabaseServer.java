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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    /**
     * Drops everything, then loads the stand-in schema and its seed rows, and writes the seeded
     * report results' files beside the database.
     */
    public static void load(Connection c) throws SQLException
    {
        Statement stmt = c.createStatement();
        try
        {
            stmt.execute("DROP ALL OBJECTS");
            stmt.execute("RUNSCRIPT FROM 'classpath:/stubs/db/schema.sql'");
            ResultSet rs = stmt.executeQuery("SELECT DATABASE_PATH()");
            rs.next();
            File dir = new File(rs.getString(1) + "-files");
            dir.mkdirs();
            rs = stmt.executeQuery("SELECT f.file_id, f.filename, d.name FROM pm_file f, pe_report_result r, pm_document d"
                + " WHERE r.file_id = f.file_id AND d.document_fk = r.report_result_id AND d.document_type_id = 2");
            PreparedStatement update = c.prepareStatement("UPDATE pm_file SET filename = ? WHERE file_id = ?");
            while (rs.next())
            {
                File file = new File(dir, rs.getString(2));
                writeResult(file, rs.getString(3));
                update.setString(1, file.getAbsolutePath());
                update.setInt(2, rs.getInt(1));
                update.executeUpdate();
            }
            update.close();
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
        finally
        {
            stmt.close();
        }
    }

    /** A report result's XML file, zipped when its name ends in .zip. */
    private static void writeResult(File file, String name) throws IOException
    {
        byte[] xml = ("<?xml version=\"1.0\"?>\n<report-result name=\"" + name + "\"/>\n").getBytes("UTF-8");
        OutputStream out = new FileOutputStream(file);
        try
        {
            if (file.getName().endsWith(".zip"))
            {
                ZipOutputStream zip = new ZipOutputStream(out);
                zip.putNextEntry(new ZipEntry(file.getName().replaceFirst("\\.zip$", "")));
                zip.write(xml);
                zip.finish();
            }
            else
                out.write(xml);
        }
        finally
        {
            out.close();
        }
    }
}
