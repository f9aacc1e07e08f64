/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api;

import java.io.Serializable;
import java.util.Date;

public class WmCurrentAgentActivity implements Serializable
{
    private int activityId;
    private int currentRun;
    private String agentType;
    private String dataSource;
    private String state;
    private boolean cancel;
    private Date activeTime;
    private Date startTime;
    private Date endTime;
    private Date dataStart;
    private Date dataEnd;
    private int currentAttempt;
    private int retry;
    private String entity;
    private String monitorLabel;

    public int getActivityId() { return activityId; }
    public void setActivityId(int activityId) { this.activityId = activityId; }
    public int getCurrentRun() { return currentRun; }
    public void setCurrentRun(int currentRun) { this.currentRun = currentRun; }
    public String getAgentType() { return agentType; }
    public void setAgentType(String agentType) { this.agentType = agentType; }
    public String getDataSource() { return dataSource; }
    public void setDataSource(String dataSource) { this.dataSource = dataSource; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public boolean getCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public Date getActiveTime() { return activeTime; }
    public void setActiveTime(Date activeTime) { this.activeTime = activeTime; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    public Date getDataStart() { return dataStart; }
    public void setDataStart(Date dataStart) { this.dataStart = dataStart; }
    public Date getDataEnd() { return dataEnd; }
    public void setDataEnd(Date dataEnd) { this.dataEnd = dataEnd; }
    public int getCurrentAttempt() { return currentAttempt; }
    public void setCurrentAttempt(int currentAttempt) { this.currentAttempt = currentAttempt; }
    public int getRetry() { return retry; }
    public void setRetry(int retry) { this.retry = retry; }
    public String getEntity() { return entity; }
    public void setEntity(String entity) { this.entity = entity; }
    public String getMonitorLabel() { return monitorLabel; }
    public void setMonitorLabel(String monitorLabel) { this.monitorLabel = monitorLabel; }
}
