package br.com.fenrora.application;

import android.app.Application;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.fragments.ChecklistFragment;
import br.com.fenrora.fragments.ChecklistsFragment;
import br.com.fenrora.fragments.ListMessages;
import br.com.fenrora.fragments.PhotoGallery;
import br.com.fenrora.fragments.TaskDetails;

/**
 * Holds the screens currently alive so receivers and services can refresh them. Each screen sets
 * its own field; any of them may be null.
 */
public class AutemApplication extends Application {

    public MainActivity mainActivity;
    public TaskDetails taskDetails;
    public ListMessages listMessages;
    public ChecklistFragment checklistFragment;
    public ChecklistsFragment checklistsFragment;
    public PhotoGallery photoGallery;
}
