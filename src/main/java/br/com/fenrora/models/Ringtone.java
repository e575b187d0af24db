package br.com.fenrora.models;

/**
 * A sound offered in the audio settings: its title and its URI as a string. This is not
 * android.media.Ringtone.
 */
public class Ringtone {

    private final String name;
    private final String path;

    public Ringtone(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
