package br.com.fenrora.models;

/**
 * A choice offered by an optional question, a row of options.
 */
public class Option {

    private final long id;
    private final long questionId;
    private final String text;

    public Option(long id, long questionId, String text) {
        this.id = id;
        this.questionId = questionId;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public long getQuestionId() {
        return questionId;
    }

    public String getText() {
        return text;
    }
}
