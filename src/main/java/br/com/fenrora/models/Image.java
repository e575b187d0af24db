/*
 * Record of one image tied to a service, with a fixed id, service, client and path, and mutable
 * upload, sending, sync and creation-time state. Nothing here keeps the flags consistent with one
 * another.
 */
package br.com.fenrora.models;

public class Image {

    private final int id;
    private final int serviceId;
    private boolean uploaded;
    private boolean sending;
    /**
     * Named with a leading underscore because synchronized is a Java keyword.
     */
    private boolean _synchronized;
    private final String path;
    private final String clientId;
    /**
     * createdAt is the only non-flag field that can change after construction.
     */
    private long createdAt;

    /**
     * Parameter order differs from field order: path comes before synchronizedItem and sending, so
     * callers must follow this signature.
     */
    public Image(int id, int serviceId, boolean uploaded, String path, boolean synchronizedItem, boolean sending, String clientId, long createdAt) {
        this.id = id;
        this.serviceId = serviceId;
        this.uploaded = uploaded;
        this.sending = sending;
        this._synchronized = synchronizedItem;
        this.path = path;
        this.clientId = clientId;
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isSynchronized() {
        return _synchronized;
    }

    public void setSynchronized(boolean synchronizedItem) {
        this._synchronized = synchronizedItem;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public String getPath() {
        return path;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
