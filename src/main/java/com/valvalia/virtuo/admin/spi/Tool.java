/*
 * Base class for the command-line admin tools, which supply usage and run. The constructor points
 * log4j at standard error with a short level-and-message layout. getConfigProperties runs a
 * separate Java process that reads a configuration section and loads that process's standard
 * output as Properties. getConnectionFromConfiguration and getInitialContext build an Oracle
 * connection or a JNDI context from those properties. The show overloads run a query and print the
 * result as delimited text, and shiftArgs drops leading arguments.
 */
package com.valvalia.virtuo.admin.spi;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Clase base de Tool.
 */
public abstract class Tool {

    protected static final String SECURITY_PROTOCOL = "wmLdap";

    private Logger logger;

	/**
	 * PropertyConfigurator.configure sets the root logger for the whole log4j hierarchy, so every
	 * tool construction reapplies the DEBUG level and the console appender on System.err.
	 */
	protected Tool() {
        Properties props = new Properties();
        props.setProperty("log4j.rootLogger", "DEBUG, R");
        props.setProperty("log4j.appender.R", "org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.R.target", "System.err");
        props.setProperty("log4j.appender.R.layout.ConversionPattern", "%-5p %m%n");
        PropertyConfigurator.configure(props);
		this.logger = Logger.getLogger(getClass());
	}

	protected Logger getLogger() {
		return logger;
	}
	
	protected abstract void usage();

	protected abstract int run(String[] args);

	/**
	 * Reads section "as" under "jndi-" plus conf, e.g. "jndi-vtdb". The four settings applied
	 * afterwards overwrite any values of the same keys from the configuration.
	 */
	protected InitialContext getInitialContext(String user, String password, String conf)
                                throws IOException, NamingException {
        Properties env = getConfigProperties("as", "jndi-" + conf);
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY,
				"org.jboss.security.jndi.JndiLoginInitialContextFactory");
        env.setProperty("java.naming.security.protocol", SECURITY_PROTOCOL);
        env.setProperty(Context.SECURITY_PRINCIPAL, user);
        env.setProperty(Context.SECURITY_CREDENTIALS, password);
        logger.info("Login...");
        return new InitialContext(env);
	}
	
	/**
	 * Returns the arguments after the first shift. E.g. 3 arguments with shift 2 give 1; a shift
	 * at or past the length gives an empty array instead of throwing.
	 */
	protected String[] shiftArgs(String[] args, int shift) {
		int length = Math.max(args.length - shift, 0);
		String[] res = new String[length];
		if (length==0) return res;
		System.arraycopy(args, shift, res, 0, length);
		return res;
	}
    
    /**
     * Missing keys fall back to an empty host, SID, user and password, the thin driver, tcp and
     * port 1521; a non-numeric port keeps 1521. The caller owns and must close the returned
     * connection.
     */
    protected static Connection getConnectionFromConfiguration(String name) throws IOException, SQLException {
        Properties env = getConfigProperties("dbconnection", name);
        OracleDataSource ds = new OracleDataSource();
        ds.setServerName(env.getProperty("com.comnitel.dbconnection.host", ""));
		ds.setDatabaseName(env.getProperty("com.comnitel.dbconnection.sid", ""));
		ds.setDriverType(env.getProperty("com.comnitel.dbconnection.driver", "thin"));
		ds.setNetworkProtocol(env.getProperty("com.comnitel.dbconnection.protocol", "tcp"));
        int port = 1521;
		try {
			port = Integer.parseInt(env.getProperty("com.comnitel.dbconnection.port", "1521" ));
		} 
		catch ( NumberFormatException e ) {}
        ds.setPortNumber(port);
        ds.setUser(env.getProperty("com.comnitel.dbconnection.user", ""));
        ds.setPassword(env.getProperty("com.comnitel.dbconnection.password", ""));
        return ds.getConnection();
    }

	
	protected void show(Connection connection, String sql) throws SQLException {
		show(connection, sql, System.out);
	}


	protected void show(Connection connection, String sql, PrintStream out) throws SQLException {
		show(connection, sql, out, true, "\t");
	}
	
	
	/**
	 * Header labels are lowercased and null values print as "-". E.g. a row holding 'TABLE' and
	 * null prints "TABLE\t-" with the default separator.
	 */
	protected void show(Connection connection, String sql, PrintStream out, boolean headers, String sep) throws SQLException {
		// do select
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData meta = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			meta = rs.getMetaData();
		
			// headers
			StringBuffer buffer = new StringBuffer();
			if (headers) {
				for (int i=0; i<meta.getColumnCount(); i++) {
					if (i!=0) buffer.append(sep);
					buffer.append(meta.getColumnLabel(i+1).toLowerCase());
				}
				out.println(buffer.toString());
				// Clears the shared buffer so each printed line holds a single row.
				buffer.setLength(0);
			}

			// values			
			while (rs.next()) {
				for (int i=0; i<meta.getColumnCount(); i++) {
					if (i!=0) buffer.append(sep);
					String val = rs.getString(i+1);
					buffer.append(val==null ? "-" : val);
				}
				out.println(buffer.toString());
				buffer.setLength(0);
			}
		}
		finally {
			if (rs!=null) try {rs.close();} catch (SQLException e) {}
			if (stmt!=null) try {stmt.close();} catch (SQLException e) {}
		}
	}	
	
    /**
     * Builds a command from the running JRE's java (java + "w.exe" on Windows), a classpath of
     * log4j.jar and vlnt-util.jar under virtuo.home/lib, and a file URL of virtuo.home/conf. It
     * passes section and conf to the reader class as arguments and throws IOException when
     * virtuo.home is unset.
     */
    private static Properties getConfigProperties(String section, String conf) throws IOException {
        Properties props = new Properties();

        //java
        StringBuffer classPath = new StringBuffer();
        StringBuffer configRoot = new StringBuffer();
        File javaPath = new File(System.getProperty("java.home"), "bin");
        String javaCmd = new File(javaPath, "java").getAbsolutePath();

        if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
            javaCmd = javaCmd + "w.exe";
        }
        String virtuoHome = System.getProperty("virtuo.home");
        if (virtuoHome == null) {
            throw new IOException("virtuo.home is not defined");
        }
        String libPath = new File(virtuoHome, "lib").getAbsolutePath();
        String thirdPartyLibPath = new File(libPath, "tp").getAbsolutePath();
        classPath.append(new File(thirdPartyLibPath, "log4j.jar").getAbsolutePath());
        classPath.append(File.pathSeparator);
        classPath.append(new File(libPath, "vlnt-util.jar").getAbsolutePath());

        configRoot.append("-Dcom.comnitel.config.root=");
        configRoot.append(new File(virtuoHome, "conf").toURL().toExternalForm());

        String [] cmd = {
            javaCmd,
            "-client",
            "-classpath",
            classPath.toString(),
            "-Dapplication.name=conf_read",
            configRoot.toString(),
            "com.comnitel.config.url.ReadConf", section, conf,
        };

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            // The child's error stream is closed at once and never read.
            process.getErrorStream().close();
            // The child's whole standard output is loaded as properties before waitFor is called.
            props.load(process.getInputStream());
            try {
                process.waitFor();
            }
            catch (InterruptedException e) {
                // An interruption or a nonzero exit status terminates the JVM with -1 rather than
                // throwing, so callers never receive these failures as exceptions.
                System.err.println("Interrupted while reading conf_read");
                System.exit(-1);
            }
            int status = process.exitValue();
            if (status != 0) {
                System.err.println("Error executing conf_read: exit status " + status);
                System.exit(-1);
            }
        }
        finally {
            // All three child streams are closed here whether loading succeeded or threw.
            if (process != null) {
                try { process.getInputStream().close(); } catch (IOException e) {}
                try { process.getErrorStream().close(); } catch (IOException e) {}
                try { process.getOutputStream().close(); } catch (IOException e) {}
            }
        }
        return props;
    }
		
}
