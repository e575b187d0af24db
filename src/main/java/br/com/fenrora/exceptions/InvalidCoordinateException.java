/*
 * Checked exception that carries only a message, for an invalid coordinate, with a fixed
 * serialization id.
 */
package br.com.fenrora.exceptions;

public class InvalidCoordinateException extends Exception {

    public InvalidCoordinateException(String msg) {
        super(msg);
    }

    private static final long serialVersionUID = -2653210828700145308L;

}
