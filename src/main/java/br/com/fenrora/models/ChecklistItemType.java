/*
 * Closed set of six kinds that a ChecklistItem carries as its type.
 */
package br.com.fenrora.models;

public enum ChecklistItemType {
    QUESTION,
    SIGNATURE,
    IMG_CAR,
    HEADER,
    BUTTONS,
    CHECKLIST_PHOTO
}
