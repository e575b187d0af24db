/*
 * Single no-argument callback invoked when a task is initialised.
 */
package br.com.fenrora.events;

public interface OnInitTaskListener {

    void onInitTask();
}
