/*
 * Holds one report result's task id, report id, name, file id and file path. Every field has a
 * setter, but only the name and the file path have getters, so those two are the only values other
 * code can read back from an instance.
 */
package com.valvalia.virtuo.admin.reportcopy;

/**
 * One report result to copy: read by ReportCopyInfoDAO, copied by ReportCopyImpl.
 */
public class ReportCopyInfo {

    private int taskId;

    private int reportId;

    private String name;

    private int fileId;

    private String filepath;

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }
}
