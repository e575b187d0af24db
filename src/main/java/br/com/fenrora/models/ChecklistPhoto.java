package br.com.fenrora.models;

/**
 * A photo asked for by a checklist, a row of checklist_photos. imageId points to the images table
 * and stays 0 while no photo has been taken.
 */
public class ChecklistPhoto {

    private long id;
    private long checklistId;
    private String label;
    private int imageId;

    public ChecklistPhoto() {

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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getImageId() {
        return imageId;
    }

    /**
     * Takes a long because ImagesHelper.insert returns one, but image ids are ints (see
     * Image.getId), so the value is narrowed to int.
     */
    public void setImageId(long imageId) {
        this.imageId = (int) imageId;
    }
}
