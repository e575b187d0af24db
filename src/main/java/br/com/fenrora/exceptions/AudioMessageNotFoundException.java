/*
 * Checked throwable that carries only a message, for an audio message that is missing.
 */
package br.com.fenrora.exceptions;

public class AudioMessageNotFoundException extends Throwable {

    public AudioMessageNotFoundException(String message) {
        super(message);
    }
}
