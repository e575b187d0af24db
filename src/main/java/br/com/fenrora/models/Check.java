package br.com.fenrora.models;

/**
 * One box of a multi_check question, a row of _check. Only the answer can change.
 */
public class Check {

    private final long id;
    private final long questionId;
    private final String text;
    private String answer;

    public Check(long id, long questionId, String text, String answer) {
        this.id = id;
        this.questionId = questionId;
        this.text = text;
        this.answer = answer;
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

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
