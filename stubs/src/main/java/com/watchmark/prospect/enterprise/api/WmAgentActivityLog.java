/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.prospect.enterprise.api;

import java.io.Serializable;
import java.util.Date;

public class WmAgentActivityLog implements Serializable
{
    private int activityId;
    private int runNumber;
    private Date timeStamp;
    private int entryNumber;
    private int attempt;
    private String messageType;
    private String messageText;

    public WmAgentActivityLog(int activityId, int runNumber, Date timeStamp, int entryNumber,
                              int attempt, String messageType, String messageText)
    {
        this.activityId = activityId;
        this.runNumber = runNumber;
        this.timeStamp = timeStamp;
        this.entryNumber = entryNumber;
        this.attempt = attempt;
        this.messageType = messageType;
        this.messageText = messageText;
    }

    public int getActivityId() { return activityId; }
    public int getRunNumber() { return runNumber; }
    public Date getTimeStamp() { return timeStamp; }
    public int getEntryNumber() { return entryNumber; }
    public int getAttempt() { return attempt; }
    public String getMessageType() { return messageType; }
    public String getMessageText() { return messageText; }
}
