package br.com.fenrora.models;

/**
 * Holds the id and type of a message together with its timestamp, so that messages of
 * different types can be sorted together in a single list.
 */
public class MessageContainer implements Comparable<MessageContainer>{

    private final long id;
    private final MessageType messageType;
    private final long timestamp;

    public MessageContainer(long id, MessageType messageType, long timestamp) {
        this.id = id;
        this.messageType = messageType;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public MessageType getMessageType() {
        return messageType;
    }


    /**
     * Orders by timestamp alone. Equal timestamps return 0 whatever the id or type, so a stable
     * sort keeps their input order. Explicit comparisons avoid the overflow a long subtraction
     * cast to int could cause.
     */
    @Override
    public int compareTo(MessageContainer messageContainer) {
        if(this.timestamp < messageContainer.timestamp){
            return -1;
        }else if(this.timestamp > messageContainer.timestamp){
            return 1;
        }
        return 0;
    }
}
