/*
 * Checked throwable that carries only a message, for an image that is missing.
 */
package br.com.fenrora.exceptions;

public class ImageNotFoundException extends Throwable {

    public ImageNotFoundException(String message) {
        super(message);
    }
}
