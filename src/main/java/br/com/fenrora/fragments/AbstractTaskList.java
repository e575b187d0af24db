package br.com.fenrora.fragments;

import androidx.fragment.app.ListFragment;

import br.com.fenrora.adapters.TaskListCursorAdapter;

public abstract class AbstractTaskList extends ListFragment {

    public TaskListCursorAdapter adapter;
}
