/*
 * Callback for back-button presses, implemented by fragments such as AboutAppFragment.
 */
package br.com.fenrora.events;

public interface OnBackPressedListener {

    void onBackPressed();
}
