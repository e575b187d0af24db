/*
 * Base for task list fragments; subclasses share its public TasksAdapter field.
 */
package br.com.fenrora.fragments;

import androidx.fragment.app.ListFragment;

import br.com.fenrora.adapters.TasksAdapter;

public abstract class AbstractTaskList extends ListFragment {

    public TasksAdapter adapter;
}
