/*
 * Single no-argument callback signalling that a task has finished.
 */
package br.com.fenrora.events;

public interface OnFinishTaskListener {

    void onTaskFinished();
}
