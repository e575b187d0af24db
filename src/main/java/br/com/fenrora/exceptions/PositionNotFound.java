/*
 * Checked exception with no message or fields; only its type tells callers what went wrong.
 */
package br.com.fenrora.exceptions;

public class PositionNotFound extends Exception {
}
