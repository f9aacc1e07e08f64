/*
 * Initializes a system data source from the command line. run parses an optional configuration
 * name, then the user, password and host, then an optional rebind count. It looks up the session
 * home in the naming context obtained through the Tool base class, retrying the lookup up to that
 * count. It then creates a session and passes it a system data source built from the host, the
 * user and the fixed constants below. Any exception logs its message and yields -1, and the
 * session and context, once obtained, are closed in the finally block.
 */
package com.valvalia.virtuo.admin.sysinit;

import com.valvalia.virtuo.admin.spi.Tool;
import com.watchmark.prospect.enterprise.api.WmSystemDataSource;
import com.watchmark.prospect.enterprise.api.client.WmDataSourceSession;
import com.watchmark.prospect.enterprise.api.client.WmDataSourceSessionHome;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class SystemInit extends Tool {

	private static final String SERVICE_HOME = "WmDataSourceHome";

	public static final String OP_ASCONF = "-asconf";

	private static final String FXDSPORT = "8054";

	private static final String ADMINPORT = "1";

	private static final String USERGROUP = "Admin";

	private static final String ROLENAME = "SystemAdministrator";

	protected SystemInit() {

	}

	protected void usage() {

		getLogger()
				.error(
						"USAGE: sys_init [-asconf conf_name] -u user -p password -h host [-r num_rebind_tries (5 by default)]");
	}

	public static void main(String[] args) {

		System.exit((new SystemInit()).run(args));
	}

	protected int run(String[] args) {

		String conf;

		// The option needs a value and at least one more argument, so "-asconf x" alone is not
		// taken as the option and fails the usage check instead.
		if (args.length > 2 && args[0].equals(OP_ASCONF)) {

			conf = args[1];
			args = shiftArgs(args, 2);
		} else {

			conf = "default";
		}

		// Arguments are strictly positional, for example "-u admin -p pw -h box" fills indexes 0
		// to 5; any other order prints usage.
		if (args.length < 6 || !args[0].equals("-u") || !args[2].equals("-p")
				|| !args[4].equals("-h")) {

			usage();
			return -1;
		}

		String user, password, host;

		user = args[1];
		password = args[3];
		host = args[5];

		// After this shift only trailing arguments remain, so the rebind option is looked for at
		// index 0.
		args = shiftArgs(args, 6);

		WmDataSourceSession session = null;
		InitialContext context = null;

		try {

			// A failure to obtain the context is caught by the outer catch and returns -1.
			context = getInitialContext(user, password, conf);

			WmDataSourceSessionHome home = null;

			int numTriesLeft = 5;

			// The count is honoured only when exactly two arguments remain; anything else keeps
			// the default of five.
			if (args.length == 2 && args[0].equals("-r")) {

				try {

					numTriesLeft = Integer.parseInt(args[1]);
					if (numTriesLeft < 1) { // at least one lookup is needed
						throw new NumberFormatException(args[1]);
					}
				} catch (NumberFormatException nfEx) {

					getLogger().error("Invalid number format");

					usage();

					return -1;
				}
			}

			while (numTriesLeft > 0) {

				// The counter drops before each lookup, so with 3 the third failed lookup leaves 0
				// and returns -1 instead of retrying.
				--numTriesLeft;
				try {

					home = (WmDataSourceSessionHome) context.lookup(SERVICE_HOME);
					
					break;
				} catch (NamingException nEx) {

					getLogger().error(nEx);

					if (numTriesLeft == 0) {

						getLogger().error("Failed to bind to WmDataSourceSession object");
						return -1;
					}
					getLogger().info(
							"Try to bind to WmDataSourceSession object again. Attempts remaining: "
									+ numTriesLeft);
				}
			}

			// The loop leaves only through break after a lookup returns, or by returning -1.
			session = home.create();

			WmSystemDataSource sds = new WmSystemDataSource();

			sds.setDescription(host);
			sds.setHostName(host);
			sds.setFxDsPort(FXDSPORT);
			sds.setName(host);
			sds.setWmpmAdminPort(ADMINPORT);
			sds.setInetUserId(user);
			sds.setDefaultGroup(USERGROUP);
			sds.setRoleName(ROLENAME);
			sds.setDescription(host);
			session.initializeSystem(sds);
		} catch (Exception ex) {

			getLogger().error(ex.getMessage());
			return -1;
		} finally {
			if (session != null) {
				try {
					// Errors while releasing are swallowed so they do not replace the result
					// already decided.
					session.remove();
				} catch (Exception e) {
				}
			}
			if (context != null) {
				try {
					context.close();
				} catch (Exception e) {
				}
			}
		}

		getLogger().info("Operation Succeeded");

		return 0;
	}

}
