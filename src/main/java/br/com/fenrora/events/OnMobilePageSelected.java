package br.com.fenrora.events;

/**
 * The selected page is identified by its URI string, not an id.
 */
public interface OnMobilePageSelected {

    /**
     * Callback for when a mobile page has been selected.
     */
    public void onMobilePageSelected(String uri);

}
