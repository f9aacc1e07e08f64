/*
 * Reads the report results stored under one folder path and returns them as ReportCopyInfo objects
 * for the copy tool. readReports runs a single query with the path as its only parameter and maps
 * each row to an object in column order.
 */
package com.valvalia.virtuo.admin.reportcopy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Data access to get report results data
 */
public class ReportCopyInfoDAO {

    Logger logger;

    public ReportCopyInfoDAO(Logger logger) {
        this.logger = logger;
    }

    /**
     * Joins documents to report results and their files, keeps only documents whose type name is
     * 'REPORT RESULT' in any letter case, and limits them to children of the documents whose
     * document_fk is the folder resolved from the path by pe_folder.FS_LookupFolderByPath.
     */
    private static final String SQL = 
        "SELECT rr.task_id, rr.report_id, d.name, pf.file_id, pf.filename \n"
            + "FROM pm_document d, \n"
            + "     pe_report_result rr, \n"
            + "     pm_file pf \n" + "WHERE rr.report_result_id = d.document_fk \n"
            + "AND pf.file_id = rr.file_id \n"
            + "AND d.document_type_id = ( \n"
            + "    SELECT document_type_id \n"
            + "    FROM pm_document_type \n"
            + "    WHERE UPPER( document_type_name ) = 'REPORT RESULT' ) \n"
            + "AND d.PARENT_DOC_ID in ( \n"
            + "    SELECT d.document_id \n"
            + "    FROM  pm_document d, \n"
            + "          pm_folder f \n"
            + "    WHERE f.id = pe_folder.FS_LookupFolderByPath( ? ) \n"
            + "      AND d.document_fk = f.id )";

    public ReportCopyInfo[] readReports(Connection conn, String path)
        throws SQLException {

        String proc = "readReports: ";

        PreparedStatement s = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        try {
            long start = System.currentTimeMillis();
            s = conn.prepareStatement(SQL);
            s.setString(1, path);
            rs = s.executeQuery();
            while (rs.next()) {
                // The index advances with each getter, so the setter order must match the SELECT
                // column order; reordering either one breaks the mapping.
                int i = 1;
                // columns: task_id, report_id, name, file_id, filename
                ReportCopyInfo info = new ReportCopyInfo();
                info.setTaskId(rs.getInt(i++));
                info.setReportId(rs.getInt(i++));
                info.setName(rs.getString(i++));
                info.setFileId(rs.getInt(i++));
                info.setFilepath(rs.getString(i++));
                list.add(info);
            }
            long delta = System.currentTimeMillis() - start;
            logger.debug(proc + ", dbRead (ms): " + delta);
        } finally {
            // The result set is closed before its statement, and close failures are ignored so
            // they cannot replace an exception already thrown from the query.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException ex) {
                }
            }
        }
        // No rows yield an empty array, never null.
        return (ReportCopyInfo[]) list.toArray(new ReportCopyInfo[list.size()]);
    }

}
