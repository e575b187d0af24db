/*
 * Checked throwable that carries only a message, for an option that is missing.
 */
package br.com.fenrora.exceptions;

public class OptionNotFoundException extends Throwable {

    public OptionNotFoundException(String message) {
        super(message);
    }
}
