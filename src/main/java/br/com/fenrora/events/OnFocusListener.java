/*
 * Callback that receives whether the window gained or lost focus.
 */
package br.com.fenrora.events;

public interface OnFocusListener {

    void onWindowFocusChanged(boolean hasFocus);

}
