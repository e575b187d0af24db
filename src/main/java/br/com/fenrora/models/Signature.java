/*
 * Mutable holder for one signature row. It is built with the no-argument constructor and filled
 * through setters. Numbers start at 0, strings at null and flags at false.
 */
package br.com.fenrora.models;

/**
 * A signature to collect in a checklist, a row of signatures. path is the local file and
 * externalUrl the uploaded copy.
 */
public class Signature {

    private long id;
    private long checklistId;
    private String signee;
    private String description;
    /**
     * order is a plain int with no checks, so duplicate or negative values are kept as given.
     */
    private int order;
    private String path;
    private String externalUrl;
    /**
     * signed and uploaded change only through their own setters. setPath does not mark the
     * signature signed, and setExternalUrl does not mark it uploaded.
     */
    private boolean signed;
    private boolean uploaded;

    public Signature() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getChecklistId() {
        return checklistId;
    }

    public void setChecklistId(long checklistId) {
        this.checklistId = checklistId;
    }

    public String getSignee() {
        return signee;
    }

    public void setSignee(String signee) {
        this.signee = signee;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
