/*
 * Copies report result files listed in the database into a dated subdirectory of a destination
 * directory. run checks the destination, asks ReportCopyInfoDAO for the reports under the prospect
 * path and creates a subdirectory named by today's year, month and day. It then hands the list to
 * copyReports, which filters by existence and modification time and copies each file with
 * copyFile. setMTime must be called before run to get any cutoff other than 0, and the connection
 * is used but not closed here.
 */
package com.valvalia.virtuo.admin.reportcopy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * The business logic of the tool to copy report results to the file system
 */
public class ReportCopyImpl {

    Connection connection;

    String prospectPath;

    String destPath;

    /**
     * Cutoff in milliseconds since the epoch, compared with File.lastModified; files modified
     * earlier are skipped, and the default 0 keeps every existing file.
     */
    long mTime;

    Logger logger;

    public ReportCopyImpl(Connection connection, String prospectPath,
        String destPath, Logger logger) {
        this.connection = connection;
        this.prospectPath = prospectPath;
        this.destPath = destPath;
        this.logger = logger;
    }

    public void setMTime(long mtime) {
        this.mTime = mtime;
    }

    /**
     * Errors do not stop the loop: the first IOException is kept and rethrown after every report
     * has been tried, and later ones are dropped.
     */
    protected void copyReports(ReportCopyInfo[] reports, File destDir)
        throws IOException {

        IOException first = null;

        for (int i = 0; i < reports.length; i++) {

            boolean isZip = reports[i].getFilepath().endsWith(".zip")
                || reports[i].getFilepath().endsWith(".ZIP");
            // Colons, slashes and backslashes are stripped from the report name, so a name "Q1:
            // a/b" becomes "Q1 ab.xml", or "Q1 ab.xml.zip" when the source path ends in .zip or
            // .ZIP.
            String newFilename = encodeFilename(reports[i].getName()) + ".xml";
            if (isZip) { // copy zip
                newFilename += ".zip";
            }

            File origFile = new File(reports[i].getFilepath());
            // Rows whose file is missing on disk are skipped without a log message.
            if (!origFile.exists())
                continue;

            if (origFile.lastModified() < mTime) {
                logger.warn("   skip: " + newFilename + " (before mtime).");
                continue;
            }

            File newFile = new File(destDir, newFilename);

            try {
                logger.warn("copying: " + origFile + " " + newFile);
                // copyFile returns false without copying when the target already exists, so a
                // rerun into the same dated directory leaves earlier copies in place.
                copyFile(origFile, newFile);
            } catch (IOException e) {
                if (first == null) {
                    first = e;
                }
            }
        }

        if (first != null) {
            throw first;
        }
    }

    protected void run() throws IOException {

        // The absolute form makes the logged path complete when destPath is relative.
        File destDir = new File(destPath).getAbsoluteFile();
        if (!destDir.isDirectory() || !destDir.exists()) {
            String msg = destDir.getPath() + " is not a directory.";
            logger.warn(msg);
            throw new IOException(msg);
        }

        ReportCopyInfo[] reports = null;
        try {
            reports = new ReportCopyInfoDAO(logger).readReports(
                connection, prospectPath);
            logger.info("Read " + reports.length + " report objects.");
        } catch (SQLException ex) {
            // Database errors are rethrown as IOException with the original as cause, so callers
            // handle one exception type.
            throw new IOException(ex.getMessage(), ex);
        }

        if (reports == null || reports.length == 0) {
            logger.warn("Nothing to do.");
            return;
        }

        Calendar date = Calendar.getInstance();
        destDir = new File(destDir, datePath(date, "-"));

        logger.info("Making directory " + destDir.getAbsolutePath());
        if (!destDir.exists()) {
            // mkdir creates a single level, which is enough because destDir's parent was already
            // checked to be a directory.
            destDir.mkdir();
        }
        copyReports(reports, destDir);

    }

    /**
     * Returns true only when a full copy was written; a missing or non-regular source, or an
     * existing destination, gives false without writing anything.
     */
    public static boolean copyFile(File source, File dest) throws IOException {

        if (!source.exists() || !source.isFile()) {
            return false;
        }
        if (dest.exists()) { // don't try and rewrite an existing one
            return false;
        }

        File parent = dest.getParentFile();
        if (!parent.exists()) {
            ensureDirectory(parent);
        }

        FileChannel in = null, out = null;
        boolean completed = false;
        try {
            if (dest.exists()) {
                dest.delete();
            }

            in = new FileInputStream(source).getChannel();
            out = new FileOutputStream(dest).getChannel();

            long size = in.size();
            long position = 0;
            long count = 1024 * 1024;
            // transferTo may move fewer bytes than asked, so the loop advances position by the
            // count actually moved, at most 1 MiB per call, until the whole source size is copied.
            while (position < size) {
                position += in.transferTo(position, count, out);
            }
            completed = true;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (!completed) { // leave no partial copy for a later run to skip
                dest.delete();
            }
        }
        return completed;
    }

    /**
     * Returns whether dir is a directory afterwards, so false also covers a path that exists as a
     * plain file or could not be created.
     */
    public static boolean ensureDirectory(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory();
    }

    public static String encodeFilename(String str) {
        return str.replaceAll(":|/|\\\\", "");

    }

    /**
     * Calendar months are zero-based, hence the +1, and parts are not zero-padded: with month
     * index 2 and day 7 the last two parts are 3 and 7, joined by the separator.
     */
    public static String datePath(Calendar date, String separator) {
        StringBuffer sb = new StringBuffer(10);
        sb.append(date.get(Calendar.YEAR));
        sb.append(separator);
        sb.append(date.get(Calendar.MONTH) + 1);
        sb.append(separator);
        sb.append(date.get(Calendar.DAY_OF_MONTH));
        return sb.toString();
    }
}
