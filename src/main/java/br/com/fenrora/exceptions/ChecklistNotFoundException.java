/*
 * Checked throwable that carries only a message, for a checklist that is missing.
 */
package br.com.fenrora.exceptions;

public class ChecklistNotFoundException extends Throwable {

    public ChecklistNotFoundException(String message) {
        super(message);
    }
}
