/*
 * Command-line tool that copies user documents between the database and a delimited text file by
 * driving the PL/SQL packages export2, exp_custom and exp_scenario over JDBC. run strips an
 * optional -dbconf pair and the operation flag, opens a connection with DBMS output enabled, runs
 * one of four actions, prints the server output and commits. Exports truncate the staging tables,
 * let PL/SQL fill them, then dump exp_col as 'R' lines followed by exp_des as 'D' lines. Imports
 * truncate the staging tables, load those lines into exp_met and exp_des, apply compatibility
 * fixes, call the import procedure and then rebuild scenario queries. The staging tables are the
 * state shared between the Java and PL/SQL steps, so the truncate, fill and read order must be
 * kept.
 */
package com.valvalia.virtuo.admin.userdocs;

import com.valvalia.virtuo.admin.dbutil.DbmsOutput;
import com.valvalia.virtuo.admin.spi.Tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Extends Tool, which supplies the logger, argument shifting and configuration-based connections
 * used below.
 */
public class UserDocsImpExp extends Tool {

    public static final String OP_EXPORT_DOC = "-exportdoc";
    public static final String OP_EXPORT_PATH = "-exportpath";
    public static final String OP_IMPORT_DOC = "-importdoc";
    public static final String OP_DBCONF = "-dbconf";

    public static final int ACTION_EXPORT_DOC = 0;
    public static final int ACTION_EXPORT_PATH = 1;
    public static final int ACTION_IMPORT_DOC = 2;
    public static final int ACTION_IMPORT_FULL = 3;

    /**
     * Used as a StringTokenizer delimiter set, so every tab and every space is a separator and
     * runs of them collapse into one break between tokens.
     */
    private static final String TAB = "\t";
    /**
     * Joins the columns of one result row in writeToFile, and marks the start of the data field
     * when a 'D' line is parsed back.
     */
    private static final String DBL_SPACE = "  ";
    private static final String FIELD_DELIM = TAB + DBL_SPACE;

    /**
     * Exports a user document.
     *
     * @param connection
     * @param args
     * @return 0 is success, -1 otherwise
     * @throws SQLException
     */
    private int exportDocument(Connection connection, String[] args)
            throws SQLException, IOException {

        // checkArgs returns -1 for a bad argument count, or the scenario flag 0 or 1 that is
        // passed to exp_custom.g_do_scenarios.
        int scenario = checkArgs(args);
        if (scenario == -1) {
            return -1;
        }

        CallableStatement callStmt = null;
        try {
            initExport(connection);

            // Parameters bind by position: 1 sets the scenario flag and 2 is the document path,
            // which decode_document turns into the table name and criteria passed to
            // export2.export.
            callStmt = connection.prepareCall
                ("declare " +
                 "   table_name varchar2(100); " +
                 "   criteria varchar2(512);" +
                 "begin " +
                 "   export2.gv_version := 1; " +
                 "   exp_custom.g_do_scenarios := ?; " +
                 "   exp_custom.decode_document(:filename, table_name, " +
                 "       criteria); " +
                 "   export2.export(table_name, criteria);" +
                 "end;");
            callStmt.setInt(1, scenario);
            callStmt.setString(2, args[0]);
            // Once this block returns, the staging tables hold the rows that exportData writes to
            // args[1].
            callStmt.execute();

            // now export everything to a text file
            exportData(connection, args[1]);
        } finally {
            if (callStmt != null) {
                try {
                    callStmt.close();
                } catch (SQLException sqle) {
                }
            }
        }

        // Reached only when no exception occurred; SQL and I/O failures propagate to run, which
        // returns -1.
        return 0;
    }

    /**
     * Exports all the user documents in a user folder.
     *
     * @param connection
     * @param args
     * @return 0 is success, -1 otherwise
     * @throws SQLException
     */
    private int exportPath(Connection connection, String[] args)
            throws SQLException, IOException {

        int scenario = checkArgs(args);
        if (scenario == -1) {
            return -1;
        }

        CallableStatement callStmt = null;
        try {
            initExport(connection);

            // getFolderId turns the user path into a criteria string such as "ID=47", used as the
            // where-condition for PM_FOLDER.
            String strFolderId = getFolderId(connection, args[0]); // e.g.: "ID=47"

            // Locale and DST rule tables are exported whole with the always-true criteria '1=1',
            // together with the chosen folder.
            callStmt = connection.prepareCall(
                "declare " +
                "begin " +
                "   export2.gv_version := 1; " +
                "   exp_custom.g_do_scenarios := ?; " +
                "   export2.export('EXP_WM_LOCALES', '1=1'); " +
                "   export2.export('EXP_WM_DST_RULES', '1=1'); " +
                "   export2.export('PM_FOLDER', :folderId);" +
                "end;");
            callStmt.setInt(1, scenario);
            callStmt.setString(2, strFolderId);
            callStmt.execute();

            // now export everything to a text file
            exportData(connection, args[1]);
        } finally {
             if (callStmt != null) {
                 try {
                    callStmt.close();
                } catch (SQLException sqle) {
                 }
             }
        }

        return 0;
    }

    /**
     * Imports all the user documents in a file and places them in the given user folder.
     *
     * @param connection
     * @param args
     * @throws IOException, SQLException
     */
    private int importDocument(Connection connection, String[] args)
            throws IOException, SQLException {

        // Here checkArgs only validates the count; args[0] is the input file and args[1] the
        // target user path.
        int scenario = checkArgs(args);
        if (scenario == -1) {
            return -1;
        }

        CallableStatement cs = null;
        try {
            initImport(connection);

            // load the import file into the exp_met and exp_des tables
            insertImportTables(connection, args[0]);

            // Compatibility fixes run after the file is loaded into the staging tables and before
            // the import reads them.
            checkCompatability(connection);

            String strFolderId = getFolderId(connection, args[1]); // e.g.: "ID=47"

            // The "ID=n" string from getFolderId is the criteria that picks the target folder for
            // every imported document.
            cs = connection.prepareCall
                ("call export2.import (\'PM_FOLDER\', :folderId)");
            cs.setString(1, strFolderId);
            cs.execute();
            // Scenario queries are rebuilt only after the documents themselves have been imported.
            importScenarios(connection);
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException sqle) {
                }
            }
        }

        return 0;
    }

    /**
     * Imports all the user documents in a file and places them in the respective user folders.
     *
     * @param connection
     * @param args
     * @throws IOException, SQLException
     */
    private int importFull(Connection connection, String[] args)
            throws IOException, SQLException {

        int scenario = checkArgs(args);
        if (scenario == -1) {
            return -1;
        }

        CallableStatement cs = null;
        try {
            initImport(connection);

            // load the import file into the exp_met and exp_des tables
            insertImportTables(connection, args[0]);

            checkCompatability(connection);

            // Unlike importDocument, no folder criteria is passed; the procedure is called with no
            // arguments.
            cs = connection.prepareCall("call export2.import_full()");
            cs.execute();
            importScenarios(connection);
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException sqle) {
                }
            }
        }

        return 0;
    }

    /**
     * Expects two to four arguments after the operation flag. Scenario export is on only with
     * exactly four where the third is "scenario" (case-sensitive) and the fourth is "true" in any
     * case, e.g. ["a/doc", "out.txt", "scenario", "TRUE"] gives 1, ["a/doc", "out.txt"] gives 0.
     */
    private int checkArgs(String[] args) {
        if (args.length < 2 || args.length > 4) {
            // display usage and exit
            usage();
            return -1;
        }

        int scenario = 0;
        if (args.length == 4) {
            if (args[2].equals("scenario") &&
                    args[3].equalsIgnoreCase("true")) {
                scenario = 1;
            }
        }

        return scenario;
    }

    /*
     * Removes all the entries in the exp tables.
     */
    private void initExport(Connection cnx) throws SQLException {
        Statement stmt = null;
        try {
            stmt = cnx.createStatement();
            // Export clears exp_des, exp_msg and exp_query_text before the PL/SQL export refills
            // them.
            stmt.execute("TRUNCATE TABLE exp_des");
            stmt.execute("TRUNCATE TABLE exp_msg");
            stmt.execute("TRUNCATE TABLE exp_query_text");
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

    /*
     * Removes all the entries in the exp tables.
     */
    private void initImport(Connection cnx) throws SQLException {
        Statement stmt = null;
        try {
            stmt = cnx.createStatement();
            // Import also clears exp_met, which insertImportTables fills from the file's 'R'
            // lines.
            stmt.execute("TRUNCATE TABLE exp_des");
            stmt.execute("TRUNCATE TABLE exp_met");
            stmt.execute("TRUNCATE TABLE exp_query_text");
            stmt.execute("TRUNCATE TABLE exp_msg");
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

    /*
     * Exports the data in the exp_des & exp_col tables to the given text file.
     */
    private void exportData(Connection cnx, String filename)
            throws IOException, SQLException {

        BufferedWriter outFile = null;
        try {
            outFile = new BufferedWriter(new FileWriter(filename));

            StringBuffer sqlBuff = null;

            // write the data in exp_col to the file
            sqlBuff = new StringBuffer();
            // Each 'R' line is one concatenated column: "R", table name, column name and ordinal
            // separated by tabs, e.g. "R\tEMP\tNAME\t3".
            sqlBuff.append("SELECT 'R' || CHR(9) || table_name || CHR(9) || ");
            sqlBuff.append("column_name || CHR(9) || TO_CHAR(ordinal) ");
            sqlBuff.append("FROM exp_col");
            writeToFile(cnx, sqlBuff.toString(), outFile);
            // All 'R' lines are written before any 'D' line; insertImportTables relies on this
            // order because it stops reading 'R' lines at the first other line.
            outFile.flush();

            // write the data in exp_des to the file
            sqlBuff.setLength(0);
            // Two columns are selected, so each 'D' line is "D\tid\tp_id\ttable_name" followed by
            // two spaces and the data.
            sqlBuff.append("SELECT 'D' || CHR(9) || id || CHR(9) || p_id || ");
            sqlBuff.append("CHR(9) || table_name,data FROM exp_des");
            writeToFile(cnx, sqlBuff.toString(), outFile);
            outFile.flush();
        } finally {
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Writes every row of the query as one line: columns joined by two spaces, SQL NULL written as
     * the text "NULL", and a newline at the end. Each line is also logged at debug level.
     */
    private void writeToFile(Connection connection, String sql, Writer writer)
            throws SQLException, IOException {
        Statement stmt = null;
        ResultSet rs = null;
        ResultSetMetaData meta = null;

        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            meta = rs.getMetaData();

            StringBuffer buffer = new StringBuffer();
            int size = 0;
            while (rs.next()) {
                size = meta.getColumnCount();
                for (int i = 0; i < size; ++i) {
                    String val = rs.getString(i + 1);
                    buffer.append(val == null ? "NULL" : val);
                    if (i + 1 != size) {
                        buffer.append(DBL_SPACE);
                    }
                }

                buffer.append("\n");
                super.getLogger().debug(buffer.toString());

                writer.write(buffer.toString());
                // Resetting the buffer keeps each row's line separate from the next.
                buffer.setLength(0);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

    /*
     * Imports the data from the input file into the corresponding exp tables.
     */
    private void insertImportTables(Connection connection, String filename)
            throws IOException, SQLException {
        // Reads the file as a block of 'R' lines followed by 'D' lines, inserting them into
        // exp_met and exp_des through two prepared statements that are reused for every line.
        PreparedStatement metPs = null;
        PreparedStatement desPs = null;
        BufferedReader inFile = null;

        try {
            inFile = new BufferedReader(new FileReader(filename));
            String line = "";

            metPs = connection.prepareStatement("INSERT INTO exp_met VALUES(?,?,?)");
            // The loop ends at end of file or at the first line not starting with 'R'. An empty
            // line makes charAt throw a runtime exception, which run reports as a failure.
            while ((line = inFile.readLine()) != null && line.charAt(0) == 'R') {
                // A malformed 'R' line aborts the whole load with an IOException; rows already
                // inserted remain until the connection ends.
                if (insertMetTable(metPs, line) == -1) {
                    throw new IOException("Import file (" + filename + ") is corrupted");
                }
            }

            // the first non-'R' line has already been read by the loop above
            desPs = connection.prepareStatement("INSERT INTO exp_des VALUES(?,?,?,?,?)");
            // If the file held only 'R' lines, line is already null and no exp_des rows are
            // inserted.
            while (line != null) {
                if (insertDesTable(desPs, line) == -1) {
                    throw new IOException("Import file (" + filename + ") is corrupted");
                }
                line = inFile.readLine();
            }
        } finally {
            if (metPs != null) {
                try {
                    metPs.close();
                } catch (SQLException sqle) {
                }
            }
            if (desPs != null) {
                try {
                    desPs.close();
                } catch (SQLException sqle) {
                }
            }
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * An 'R' line must split into exactly four tokens: the tag, table name, column name and
     * ordinal. The tag is dropped, e.g. "R\tEMP\tNAME\t3" inserts ("EMP", "NAME", 3). A name
     * containing a space gives extra tokens and returns -1.
     */
    private int insertMetTable(PreparedStatement ps, String line) throws SQLException {
        // tokenize the string
        StringTokenizer tokenizer = new StringTokenizer(line, FIELD_DELIM);
        int size = tokenizer.countTokens();
        if (size != 4) { // a met row has 4 fields
            // data file is corrupted
            return -1;
        }
        int indx = 0;

        String[] fields = new String[size];
        while (tokenizer.hasMoreTokens()) {
            fields[indx] = tokenizer.nextToken();
            ++indx;
        }

        ps.setString(1, fields[1]);
        ps.setString(2, fields[2]);

        int i;
        try {
            // A non-numeric ordinal counts as a corrupted file rather than throwing.
            i = Integer.parseInt(fields[3]);
        } catch (NumberFormatException nfe) {
            // data file is corrupted
            return -1;
        }
        ps.setInt(3, i);

        ps.executeUpdate();

        return 0;
    }

    private int insertDesTable(PreparedStatement ps, String line) throws SQLException {
        // tokenize the string
        StringTokenizer tokenizer = new StringTokenizer(line, FIELD_DELIM);
        int size = tokenizer.countTokens();
        // At least five tokens are needed: tag, id, p_id, table name and one or more data tokens.
        // Data containing tabs or spaces splits into more tokens, so the check is a minimum rather
        // than an exact count.
        if (size < 5) { // a row must at least have 5 columns
            // data file is corrupted
            return -1;
        }
        int indx = 0;

        String[] fields = new String[size];
        while (tokenizer.hasMoreTokens()) {
            fields[indx] = tokenizer.nextToken();
            ++indx;
        }

        // the data (5th field) is the rest of the line after the two spaces that writeToFile puts
        // after the header, so its own tabs and spaces are kept
        String data = line.substring(line.indexOf(DBL_SPACE) + DBL_SPACE.length());

        // Left-pads the id with zeros to 18 characters by keeping only the last 18, e.g. id "47"
        // becomes "000000000000000047". An id longer than 18 digits keeps only its last 18.
        StringBuffer rowId = new StringBuffer("000000000000000000");
        rowId.append(fields[1]);
        rowId.delete(0, rowId.length() - 18);
        ps.setString(1, rowId.toString());
        // Unlike insertMetTable, a non-numeric id or p_id throws NumberFormatException here
        // instead of returning -1.
        ps.setInt(2, Integer.parseInt(fields[1]));
        ps.setInt(3, Integer.parseInt(fields[2]));
        ps.setString(4, fields[3]);
        StringReader strReader = new StringReader(data);
        // The data goes in as a character stream whose length is its character count.
        ps.setCharacterStream(5, strReader, data.length());

        ps.executeUpdate();

        return 0;
    }

    /**
     * Asks exp_custom.do_scenarios whether scenarios were imported; on 0 it returns at once.
     * Otherwise it translates each distinct query in exp_query_text and then fixes the imported
     * system scenarios.
     */
    private void importScenarios(Connection cnx) throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        CallableStatement cs = null;
        try {
            cs = cnx.prepareCall("{? = call exp_custom.do_scenarios}");
            cs.registerOutParameter(1, java.sql.Types.NUMERIC);
            cs.execute();
            if (cs.getInt(1) == 0) {
                return;
            }

            stmt = cnx.createStatement();
            // Each distinct query_id is read, translated with mode 'M' and written back, one
            // anonymous block per query.
            rs = stmt.executeQuery("SELECT DISTINCT query_id FROM exp_query_text");
            int queryId = 0;
            while (rs.next()) {
                queryId = rs.getInt(1);
                // The function call, or the previous iteration's block, is closed before the
                // statement variable is reused, so only the last statement remains for the finally
                // clause.
                cs.close();
                cs = cnx.prepareCall(
                        "declare " +
                        "   begin " +
                        "   exp_scenario.read_exp_query(:queryId); " +
                        "   exp_scenario.translate('M'); " +
                        "   exp_scenario.write_query(:queryId);" +
                        "end;");
                // The block names :queryId twice; both occurrences bind by position, so the same
                // id is set for parameters 1 and 2.
                cs.setInt(1, queryId);
                cs.setInt(2, queryId);
                cs.execute();
            }

            cs.close();
            cs = cnx.prepareCall("call exp_custom.fix_imported_system_scenarios");
            cs.execute();

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sqle) {
                }
            }
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

    /**
     * Resolves a user path to a folder id through exp_custom.get_folder_id_by_path and returns it
     * as a criteria string. If the function returns SQL NULL, getInt yields 0 and the result is
     * "ID=0".
     */
    private String getFolderId(Connection cnx, String userPath) throws SQLException {
        CallableStatement cs = null;
        try {
            cs = cnx.prepareCall("{? = call exp_custom.get_folder_id_by_path (:path)}");
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setString(2, userPath);
            cs.execute();

            int folderId = cs.getInt(1);

            return "ID=" + folderId;
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

    private void checkCompatability(Connection cnx) throws SQLException {
        CallableStatement cs = null;
        try {
            // Sets version 1 and turns the scenario flag off in the session's package state before
            // exp_custom.compatibility_fixes runs.
            cs = cnx.prepareCall(
                    "declare " +
                    "   begin " +
                    "   export2.gv_version := 1; " +
                    "   exp_custom.g_do_scenarios := 0; " +
                    "   exp_custom.compatibility_fixes;" +
                    "end;");
            cs.execute();
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

    @Override
    protected void usage() {
        // Written at error level through the Tool logger. Both import lines show -importdoc
        // because run picks a full import when the user path is "/" or "ROOT".
        getLogger().error(
            "USAGE: userdocs_impexp [-dbconf conf_name] parameters\n" +
            "    - Export user document: " +
                 "-exportdoc user_path/doc_name output_file [scenario true|false (false by default)]\n" +
            "    - Export all user docs in user path: " +
                 "-exportpath user_path output_file [scenario true|false (false by default)]\n" +
            "    - Import user document to user path: " +
                 "-importdoc input_file user_path\n" +
            "    - Import user document to ALL user paths: " +
                 "-importdoc input_file user_path\n" +
            "        - user_path: / \n" +
            "        - user_path: ROOT \n");
    }

    public static void main(String[] args) {
        // The process exit status is the value returned by run: 0 on success, -1 on any failure.
        System.exit(new UserDocsImpExp().run(args));
    }

    @Override
    protected int run(String[] args) {

        int returnCode = 0;

        // The count is checked before the -dbconf pair is removed, so "-exportdoc doc out.txt" (3)
        // passes, and with the pair at most three operation arguments fit.
        if (args.length < 3 || args.length > 5) {
            usage();
            return -1;
        }

        String conf = null;
        if (args.length > 2) {
            // see if the first arg is a configurable db
            if (args[0].equals(OP_DBCONF)) {
                conf = args[1];
                args = shiftArgs(args, 2);
            } else {
                conf = "vtdb";
            }
        }

        // Which op is it?
        int action = 0;
        if (args[0].equals(OP_EXPORT_DOC)) {
            action = ACTION_EXPORT_DOC;
        } else if (args[0].equals(OP_EXPORT_PATH)) {
            action = ACTION_EXPORT_PATH;
        } else if (args[0].equals(OP_IMPORT_DOC)) {
            // For -importdoc, args[2] is the user path; "/" or "ROOT" in any case selects a full
            // import into each document's own folder.
            if (args[2].equals("/") || args[2].equalsIgnoreCase("ROOT")) {
                action = ACTION_IMPORT_FULL;
            } else {
                action = ACTION_IMPORT_DOC;
            }
        } else {
            usage();
            return -1;
        }

        // After removing the operation flag, each action sees only its own arguments, as checkArgs
        // expects.
        args = shiftArgs(args, 1);

        Connection conn = null;
        DbmsOutput dbmsOutput = null;
        try {
            conn = getConnectionFromConfiguration(conf);
            dbmsOutput = new DbmsOutput(conn);
            dbmsOutput.enable(100000);
            try {
                switch (action) {
                case ACTION_EXPORT_DOC:
                    returnCode = exportDocument(conn, args);
                    break;
                case ACTION_EXPORT_PATH:
                    returnCode = exportPath(conn, args);
                    break;
                case ACTION_IMPORT_DOC:
                    returnCode = importDocument(conn, args);
                    break;
                case ACTION_IMPORT_FULL:
                    returnCode = importFull(conn, args);
                    break;
                }
            } finally {
                // Server output is printed to standard output even when the action throws.
                dbmsOutput.show(System.out);
            }

            // Commit happens only when the action returns normally, including a -1 from an
            // argument check; any exception skips it and returns -1.
            conn.commit();
        } catch (RuntimeException rte) {
            getLogger().error(rte.getMessage());
            return -1;
        } catch (Exception e) {
            getLogger().error(e.getMessage());
            return -1;
        } finally {
            if (dbmsOutput != null) {
                dbmsOutput.close();
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        // The success message is logged only for return code 0.
        if (returnCode == 0) {
            super.getLogger().info("Operation succeeded.");
        }

        return returnCode;
   }

}
