/*
 * Callbacks for accepting or rejecting an arriving task; AcceptTask's two buttons invoke them.
 */
package br.com.fenrora.events;

public interface OnTaskArrivedListener {

    void taskAccepted();
    void taskRejected();
}
