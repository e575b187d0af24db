/*
 * Immutable pair of an id and a ChecklistItemType; both fields are final and set only by the
 * constructor.
 */
package br.com.fenrora.models;

public class ChecklistItem {

    private final long id;
    private final ChecklistItemType type;

    public ChecklistItem(long id, ChecklistItemType type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public ChecklistItemType getType() {
        return type;
    }

}
