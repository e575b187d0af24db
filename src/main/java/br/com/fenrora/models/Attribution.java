/*
 * Mutable holder for one attribution row. It is built with the no-argument constructor and filled
 * field by field through setters. The long ids start at 0 and the strings at null until they are
 * set.
 */
package br.com.fenrora.models;

/**
 * A user attributed to a task, a row of attribution. utilityId is 0 when the server sends
 * none.
 */
public class Attribution {

    private long id;
    private long taskId;
    /**
     * userId and teamId are separate fields, and no setter here derives one from the other.
     */
    private long userId;
    private long teamId;
    private long utilityId;
    private String name;
    private String nickname;

    public Attribution() {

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

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public long getUtilityId() {
        return utilityId;
    }

    public void setUtilityId(long utilityId) {
        this.utilityId = utilityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
