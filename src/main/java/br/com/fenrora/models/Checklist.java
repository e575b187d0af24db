/*
 * Mutable record of one checklist and its state flags, built through a single eighteen-argument
 * constructor and changed field by field through getters and setters. It holds no logic: no field
 * is checked, defaulted or derived from another.
 */
package br.com.fenrora.models;

public class Checklist {

    /**
     * The fields have package access, so code in this package can read and write them without
     * going through the setters.
     */
    long id;
    long serviceId;
    String externalId;
    String revision;
    /**
     * Upload and answer each have a plain flag and a separate Sync flag, and nothing here keeps a
     * pair consistent.
     */
    boolean uploaded;
    boolean answered;
    /**
     * The body is stored as given; no parsing happens here.
     */
    String body;
    boolean answeredSync;
    long mobileUserId;
    String title;
    boolean active;
    /**
     * Both times are plain longs whose unit this class does not fix.
     */
    long answeredAt;
    long createdAt;
    boolean shareMandatory;
    /**
     * Unlike the other mandatory and before flags, this one is a String, so it can also hold null.
     */
    String answerMandatory;
    boolean shared;
    boolean answerBefore;
    boolean uploadedSync;

    /**
     * Argument order differs from field order: body comes before uploaded, and shared comes before
     * answerMandatory, so callers must follow this signature. Several neighbouring booleans mean a
     * swapped pair still compiles.
     */
    public Checklist(long id, long serviceId, String externalId, String revision, String body, boolean uploaded, boolean answered, boolean answeredSync, long mobileUserId, String title, boolean active, long answeredAt, long createdAt, boolean shareMandatory, boolean shared, String answerMandatory,boolean answerBefore, boolean uploadedSync) {
        this.id = id;
        this.serviceId = serviceId;
        this.externalId = externalId;
        this.revision = revision;
        this.uploaded = uploaded;
        this.answered = answered;
        this.body = body;
        this.answeredSync = answeredSync;
        this.mobileUserId = mobileUserId;
        this.title = title;
        this.active = active;
        this.answeredAt = answeredAt;
        this.createdAt = createdAt;
        this.shareMandatory = shareMandatory;
        this.answerMandatory = answerMandatory;
        this.shared = shared;
        this.answerBefore = answerBefore;
        this.uploadedSync = uploadedSync;
    }

    /**
     * Getters return fields directly and setters overwrite them with no checks, so any value,
     * including null strings, is accepted.
     */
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

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isAnsweredSync() {
        return answeredSync;
    }

    public void setAnsweredSync(boolean answeredSync) {
        this.answeredSync = answeredSync;
    }

    public long getMobileUserId() {
        return mobileUserId;
    }

    public void setMobileUserId(long mobileUserId) {
        this.mobileUserId = mobileUserId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getAnsweredAt() {
        return answeredAt;
    }

    public void setAnsweredAt(long answeredAt) {
        this.answeredAt = answeredAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isShareMandatory() {
        return shareMandatory;
    }

    public void setShareMandatory(boolean shareMandatory) {
        this.shareMandatory = shareMandatory;
    }

    public String getAnswerMandatory() {
        return answerMandatory;
    }

    public void setAnswerMandatory(String answerMandatory) {
        this.answerMandatory = answerMandatory;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isAnswerBefore() {
        return answerBefore;
    }

    public void setAnswerBefore(boolean answerBefore) {
        this.answerBefore = answerBefore;
    }

    public boolean isUploadedSync() {
        return uploadedSync;
    }

    public void setUploadedSync(boolean uploadedSync) {
        this.uploadedSync = uploadedSync;
    }
}
