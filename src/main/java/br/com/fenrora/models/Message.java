package br.com.fenrora.models;

/**
 * A text message of a task, a row of messages. Times are in seconds. Only the sender and nickname
 * can change, so that a message can show the name from the task's attribution.
 */
public class Message {

    private final long id;
    private final long taskId;
    private String sender;
    private String nickname;
    private final String message;
    private final long viewedAt;
    private final long timestamp;
    private final long userId;

    public Message(long id, long taskId, String sender, String nickname, String message, long viewedAt, long timestamp, long userId) {
        this.id = id;
        this.taskId = taskId;
        this.sender = sender;
        this.nickname = nickname;
        this.message = message;
        this.viewedAt = viewedAt;
        this.timestamp = timestamp;
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getUserId() {
        return userId;
    }
}
