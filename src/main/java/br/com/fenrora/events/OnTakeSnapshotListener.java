/*
 * Single no-argument callback for the snapshot event.
 */
package br.com.fenrora.events;

public interface OnTakeSnapshotListener {

    void onTakeSnapshot();
}
