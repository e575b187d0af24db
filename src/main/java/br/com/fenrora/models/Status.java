/*
 * Holds one task status as plain mutable fields, each private and reached through its own getter
 * and setter pair, with no checks or conversions between them.
 */
package br.com.fenrora.models;

/**
 * A task status received from the server, a row of status. A userId of 0 means no user,
 * and sendMessage is 1 while the status message is waiting to be sent.
 */
public class Status {

    /**
     * id identifies this status row itself; the task it belongs to is held separately in taskId.
     */
    private long id;
    private long taskId;
    private String comments;
    private long userId;
    private String status;
    private long systemId;
    private long timestamp;
    private long sendMessage;
    private String message;

    /**
     * Leaves every long at 0 and every String null until its setter runs, so a fresh instance
     * already reads as having no user and no message waiting to be sent.
     */
    public Status() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getSystemId() {
        return systemId;
    }

    public void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getSendMessage() {
        return sendMessage;
    }

    /**
     * Stores any value as given; nothing here limits it to 0 or 1.
     */
    public void setSendMessage(long sendMessage) {
        this.sendMessage = sendMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
