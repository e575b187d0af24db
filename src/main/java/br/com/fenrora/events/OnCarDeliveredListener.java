/*
 * Single no-argument callback fired when a car has been delivered.
 */
package br.com.fenrora.events;

public interface OnCarDeliveredListener {

    void onCarDelivered();
}
