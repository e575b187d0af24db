/*
 * Mutable holder for one audio message row. It is built empty and filled through setters. Every
 * field starts at 0, null or false until it is set, and no setter checks or changes any other
 * field.
 */
package br.com.fenrora.models;

/**
 * A row of audio_messages. serviceId is the task id, and timestamp is in seconds.
 */
public class AudioMessage {

    private long id;
    private long serviceId;
    private String path;
    private String uuid;
    private String clientId;
    private String sender;
    private String nickname;
    private long timestamp;
    private long userId;
    /**
     * The four booleans are independent. Nothing here keeps them consistent, so sending and
     * transmitted can both be true at the same time.
     */
    private boolean viewed;
    private boolean transmitted;
    private boolean sending;
    /**
     * Prefixed with an underscore because synchronized is a Java keyword.
     */
    private boolean _synchronized;

    public AudioMessage() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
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

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public boolean isTransmitted() {
        return transmitted;
    }

    public void setTransmitted(boolean transmitted) {
        this.transmitted = transmitted;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    /**
     * The getter takes its name from the flag rather than from the underscored field, so callers
     * read it as isSynchronized.
     */
    public boolean isSynchronized() {
        return _synchronized;
    }

    /**
     * The parameter is called synchronizedItem because the keyword cannot name a parameter either.
     * It writes the _synchronized field.
     */
    public void setSynchronized(boolean synchronizedItem) {
        this._synchronized = synchronizedItem;
    }
}
