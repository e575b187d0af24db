/*
 * Checked exception that carries only a message, for a utility that cannot be found, with a fixed
 * serialization id.
 */
package br.com.fenrora.exceptions;

public class UtilityNotFoundException extends Exception {

    public UtilityNotFoundException(String msg) {
        super(msg);
    }

    private static final long serialVersionUID = -722827413671986584L;

}
