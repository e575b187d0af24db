/*
 * Three no-argument callbacks for a checklist: send it, share it, sync it externally.
 */
package br.com.fenrora.events;

public interface OnChecklistActionListener {

    void sendChecklist();
    void shareChecklist();
    void syncChecklistWithExternalDb();
}
