/*
 * Three message kinds; MessageContainer pairs one of them with an id and a timestamp.
 */
package br.com.fenrora.models;

public enum MessageType {
    TEXT,
    AUDIO,
    IMAGE
}
