/*
 * Mutable holder for one mobile page row. It is built empty and filled through setters, so id is 0
 * and every string is null until it is set.
 */
package br.com.fenrora.models;

/**
 * A custom action page of the client, a row of mobile_pages. icon is a hexadecimal code
 * point of the icon font.
 */
public class MobilePage {

    private long id;
    private String url;
    private String title;
    private String clientId;
    /**
     * icon holds the code point as text, not as a char. It must be parsed as base 16 before it can
     * become a glyph.
     */
    private String icon;
    private String description;

    public MobilePage() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
