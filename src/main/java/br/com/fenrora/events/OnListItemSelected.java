package br.com.fenrora.events;

/**
 * Receives the selected item's id as a long rather than its position.
 */
public interface OnListItemSelected {

    /**
     * Callback for when an item has been selected.
     */
    public void onListItemSelected(long id);
}
