package com.valvalia.virtuo.admin.spi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import stubs.appserver.ApplicationServer;
import stubs.db.DatabaseServer;

/**
 * Runs the tools as a user does, against the stand-in servers started in this JVM on free ports,
 * with a temporary virtuo.home: the built lib (target/virtuo/lib) and a conf that points at them.
 */
public final class ToolHarness {

	public static final class Result {
		public final int status;
		public final String out;
		public final String err;

		Result(int status, String out, String err) {
			this.status = status;
			this.out = out;
			this.err = err;
		}

		public String toString() {
			return "status " + status + "\n--- out\n" + out + "--- err\n" + err;
		}
	}

	private static File home;
	private static boolean appServer;
	private static Properties db;

	private ToolHarness() {
	}

	private static synchronized File home() throws IOException {
		if (home == null) {
			File built = new File(System.getProperty("virtuo.home", "target/virtuo")).getAbsoluteFile();
			home = Files.createTempDirectory("virtuo").toFile();
			Files.createSymbolicLink(new File(home, "lib").toPath(), new File(built, "lib").toPath());
			System.setProperty("virtuo.home", home.getPath());
		}
		return home;
	}

	private static void conf(String name, Properties props) throws IOException {
		File file = new File(home(), "conf/" + name + ".properties");
		file.getParentFile().mkdirs();
		props.store(Files.newOutputStream(file.toPath()), null);
	}

	private static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Starts the application-server stand-in once; as/jndi-default points at it. */
	public static synchronized void startAppServer() throws Exception {
		if (!appServer) {
			int port = freePort();
			ApplicationServer.start(port);
			Properties props = new Properties();
			props.setProperty("java.naming.provider.url", "jnp://localhost:" + port);
			props.setProperty("jnp.disableDiscovery", "true");
			conf("as/jndi-default", props);
			props.setProperty("java.naming.provider.url", "jnp://localhost:" + freePort());
			conf("as/jndi-down", props);
			appServer = true;
		}
	}

	/** Starts the database stand-in once, then loads its schema and seed rows afresh. */
	public static synchronized void startDatabase() throws Exception {
		if (db == null) {
			Properties props = new Properties();
			props.setProperty("com.comnitel.dbconnection.host", "localhost");
			props.setProperty("com.comnitel.dbconnection.port", String.valueOf(freePort()));
			props.setProperty("com.comnitel.dbconnection.sid", "vtdb");
			props.setProperty("com.comnitel.dbconnection.user", "virtuo");
			props.setProperty("com.comnitel.dbconnection.password", "secret");
			DatabaseServer.start(props, new File(home(), "data"));
			conf("dbconnection/vtdb", props);
			db = props;
		}
		Connection c = database();
		DatabaseServer.load(c);
		c.close();
	}

	/** A plain H2 connection to the stand-in database, to check what a tool stored. */
	public static Connection database() throws SQLException {
		return DriverManager.getConnection("jdbc:h2:tcp://localhost:" + db.getProperty("com.comnitel.dbconnection.port")
				+ "/vtdb" + DatabaseServer.SETTINGS, "virtuo", "secret");
	}

	/** The rows of a query, one line each, columns joined by '|'. */
	public static String rows(String sql) throws SQLException {
		StringBuffer b = new StringBuffer();
		Connection c = database();
		ResultSet rs = c.createStatement().executeQuery(sql);
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				b.append(i > 1 ? "|" : "").append(rs.getString(i));
			b.append('\n');
		}
		c.close();
		return b.toString();
	}

	/** "-u sysadm -p pw" followed by the given arguments. */
	public static String[] login(String... args) {
		String[] all = new String[args.length + 4];
		System.arraycopy(new String[] {"-u", "sysadm", "-p", "pw"}, 0, all, 0, 4);
		System.arraycopy(args, 0, all, 4, args.length);
		return all;
	}

	/** Runs a tool in this JVM, as its main does, capturing what it prints and logs. */
	public static Result run(Supplier<? extends Tool> tool, String... args) throws IOException {
		home();
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		int status;
		try {
			System.setOut(new PrintStream(outBytes, true));
			System.setErr(new PrintStream(errBytes, true));
			status = tool.get().run(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new Result(status, outBytes.toString(), errBytes.toString());
	}

	/** Runs a tool's main in a child JVM; the status is the process exit status. */
	public static Result main(Class<?> tool, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dvirtuo.home=" + home(), "-cp", System.getProperty("java.class.path"), tool.getName()));
		cmd.addAll(Arrays.asList(args));
		File err = File.createTempFile("err", ".txt");
		Process p = new ProcessBuilder(cmd).redirectError(err).start();
		String out = new String(p.getInputStream().readAllBytes());
		int status = p.waitFor();
		return new Result(status, out, new String(Files.readAllBytes(err.toPath())));
	}
}
