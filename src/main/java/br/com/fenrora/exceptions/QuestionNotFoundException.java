/*
 * Checked throwable that carries only a message, for a question that is missing.
 */
package br.com.fenrora.exceptions;

public class QuestionNotFoundException extends Throwable {

    public QuestionNotFoundException(String message) {
        super(message);
    }
}
