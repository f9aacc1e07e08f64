/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api;

import java.io.Serializable;
import java.util.Date;

public class WmPastAgentActivity implements Serializable
{
    private int activityId;
    private int runNumber;
    private String agentType;
    private String dataSource;
    private String state;
    private Date startTime;
    private Date endTime;
    private String entity;
    private String monitorLabel;
    private String finalMessage;

    /**
     * The run that an activity's new run replaces, with the message it ended on.
     */
    public WmPastAgentActivity(WmCurrentAgentActivity run, Date endTime, String finalMessage)
    {
        this.activityId = run.getActivityId();
        this.runNumber = run.getCurrentRun();
        this.agentType = run.getAgentType();
        this.dataSource = run.getDataSource();
        this.state = run.getState();
        this.startTime = run.getStartTime();
        this.endTime = endTime;
        this.entity = run.getEntity();
        this.monitorLabel = run.getMonitorLabel();
        this.finalMessage = finalMessage;
    }

    public int getActivityId() { return activityId; }
    public int getRunNumber() { return runNumber; }
    public String getAgentType() { return agentType; }
    public String getDataSource() { return dataSource; }
    public String getState() { return state; }
    public Date getStartTime() { return startTime; }
    public Date getEndTime() { return endTime; }
    public String getEntity() { return entity; }
    public String getMonitorLabel() { return monitorLabel; }
    public String getFinalMessage() { return finalMessage; }
}
