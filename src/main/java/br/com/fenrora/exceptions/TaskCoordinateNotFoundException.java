/*
 * Checked exception that carries only a message, for a task coordinate that cannot be found, with
 * a fixed serialization id.
 */
package br.com.fenrora.exceptions;

public class TaskCoordinateNotFoundException extends Exception {

    public TaskCoordinateNotFoundException(String msg) {
        super(msg);
    }

    private static final long serialVersionUID = 543700487299945607L;

}
