package com.valvalia.virtuo.admin.reportcopy;

import com.valvalia.virtuo.admin.spi.Tool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tool to copy Report result XML files.
 */
public final class CopyTool extends Tool {

    public static final String OP_DBCONF = "-dbconf";
    
    protected void usage() {
        getLogger().error(
            "USAGE: report_copy [-dbconf conf_name] -p prospectPath -f filePath\n"
                + "    -t modifiedtime");
    }

    public static void main(String[] args) {
        System.exit(new CopyTool().run(args));
    }

    public CopyTool() {
        super();
    }
    /**
     * Layout: [-dbconf name] -p prospectPath -f filePath -t mtime. Returns 0 on success, 1 for a
     * wrong option layout, -1 otherwise.
     */
    public int run(String[] args) {

        if (args.length < 1) { // We need at least an operation
            usage();
            return -1;
        }

        // If database configuration is other than the default one,
        // we will remember it here.
        String conf;

        // Is the database configuration specified explicitly? If so,
        // pick the following argument as a configuration name and
        // decrease the number of arguments by 2 to locate the
        // operation keyword

        if (args.length > 2 && args[0].equals(OP_DBCONF)) {
            conf = args[1];
            args = shiftArgs(args, 2);
        } else {
            conf = "vtdb";
        }

        // This catches "-dbconf name" with nothing after it once the pair is shifted off.
        if (args.length < 1) {
            usage();
            return -1;
        }

        // The options must appear in this exact order, each with one value; anything else returns
        // 1.
        if (args.length != 6 // bad if count not 6 ...
            || !args[0].equals("-p") || !args[2].equals("-f")
            || !args[4].equals("-t")) {
            usage();
            return 1;
        }
        
        String prospectPath = args[1];
        String filePath = args[3];
        String strModTime = args[5].trim();
        // -t is compared with File.lastModified, so it is in milliseconds, and 0 copies every
        // file. A non-numeric value returns -1.
        long modifiedTime;
        try {
            modifiedTime = (strModTime == null ? 0L : Long
                .parseLong(strModTime));
        } catch (NumberFormatException ex) {
            getLogger().error("Invalid number format: " + strModTime);
            return -1;
        }

        Connection conn = null;
        try {
            conn = getConnectionFromConfiguration(conf);

            ReportCopyImpl rci = new ReportCopyImpl(conn, prospectPath,
                filePath, getLogger());
            rci.setMTime(modifiedTime);
            rci.run();

        } catch (Exception ex) {
            getLogger().error(ex.getMessage());
            return -1;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex2) {
                }
            }
        }
        return 0;
    }
}
