/*
 * Two callbacks for one ChecklistPhoto: take it with the camera, or choose it from the gallery.
 */
package br.com.fenrora.events;

import br.com.fenrora.models.ChecklistPhoto;

public interface OnTakeChecklistPhotoListener {

    void onTakeChecklistPhoto(ChecklistPhoto checklistPhoto);

    void onChoicePhotoFromGallery(ChecklistPhoto checklistPhoto);
}
