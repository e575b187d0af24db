package br.com.fenrora.models;

/**
 * A checklist question, a row of questions. type is one of check, optional, essay or multi_check,
 * and mandatory is 1 for a required answer. Only the answer can change.
 */
public class Question {

    private final long id;
    private final long checklistId;
    private final String text;
    private String answer;
    private final String type;
    private final int mandatory;

    public Question(long id, long checklistId, String text, String answer, String type, int mandatory) {
        this.id = id;
        this.checklistId = checklistId;
        this.text = text;
        this.answer = answer;
        this.type = type;
        this.mandatory = mandatory;
    }

    public long getId() {
        return id;
    }

    public long getChecklistId() {
        return checklistId;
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

    public String getType() {
        return type;
    }

    public int getMandatory() {
        return mandatory;
    }
}
