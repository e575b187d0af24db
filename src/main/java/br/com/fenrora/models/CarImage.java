/*
 * Mutable holder for one car image row. It is built with the no-argument constructor and filled
 * through setters. Ids start at 0, strings at null and both flags at false.
 */
package br.com.fenrora.models;

/**
 * A car image to mark in a checklist, a row of car_images. path is the local file and
 * externalUrl the uploaded copy.
 */
public class CarImage {

    private long id;
    private long checklistId;
    /**
     * type stays null on a fresh instance until setType is called, so callers reading it early get
     * null.
     */
    private CarImageType type;
    private String description;
    private String path;
    private String externalUrl;
    /**
     * setPath does not set answered, and setExternalUrl does not set uploaded. Callers must update
     * each flag themselves.
     */
    private boolean answered;
    private boolean uploaded;

    public CarImage() {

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

    public CarImageType getType() {
        return type;
    }

    public void setType(CarImageType type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
