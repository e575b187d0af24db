/*
 * Single no-argument callback for the origin checkpoint event.
 */
package br.com.fenrora.events;

public interface OnOriginCheckpointListener {

    void onOriginCheckpoint();
}
