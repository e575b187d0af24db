/*
 * Defines the one SQLite file that every helper class opens and hands the schema work to per-table
 * classes. SQLiteOpenHelper calls onCreate when the file does not exist yet. It calls onUpgrade
 * when the stored version is lower than DATABASE_VERSION, on the first getReadableDatabase or
 * getWritableDatabase call. Both callbacks run the table classes in a fixed order against the same
 * connection. Each table class gets the same version numbers and decides on its own what to
 * change.
 */
package br.com.fenrora.database.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.fenrora.database.tables.AttributionTable;
import br.com.fenrora.database.tables.AudioMessagesTable;
import br.com.fenrora.database.tables.CarImagesTable;
import br.com.fenrora.database.tables.CheckTable;
import br.com.fenrora.database.tables.ChecklistPhotosTable;
import br.com.fenrora.database.tables.ChecklistsTable;
import br.com.fenrora.database.tables.ImagesTable;
import br.com.fenrora.database.tables.MessagesTable;
import br.com.fenrora.database.tables.MobilePagesTable;
import br.com.fenrora.database.tables.NotificationsTable;
import br.com.fenrora.database.tables.OptionsTable;
import br.com.fenrora.database.tables.PositionsTable;
import br.com.fenrora.database.tables.QuestionsTable;
import br.com.fenrora.database.tables.SignaturesTable;
import br.com.fenrora.database.tables.StatusTable;
import br.com.fenrora.database.tables.TaskTable;
import br.com.fenrora.database.tables.UtilityTable;

/**
 * Autem database helper
 *
 */
public class AutemDatabaseHelper extends SQLiteOpenHelper {

    private final String TAG = AutemDatabaseHelper.class.getName();

    private static final String DATABASE_NAME = "autem_mobile.db";
    /**
     * Raising this makes existing databases go through onUpgrade at their next open; setting it
     * below the stored version triggers onDowngrade, whose default implementation throws.
     */
    private static final int DATABASE_VERSION = 61;

    private Context context;

    /**
     * Each helper class builds its own instance, but all of them use the same file name and so
     * share one database.
     */
    public AutemDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs once per database file, so a table class called only here never reaches devices whose
     * file already exists; those go through onUpgrade instead.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        /**
         * On create database, all tables in the app must be created!
         */
        TaskTable.onCreate(database);
        MessagesTable.onCreate(database);
        UtilityTable.onCreate(database);
        PositionsTable.onCreate(database);
        ImagesTable.onCreate(database);
        ChecklistsTable.onCreate(database);
        QuestionsTable.onCreate(database);
        OptionsTable.onCreate(database);
        AudioMessagesTable.onCreate(database);
        SignaturesTable.onCreate(database);
        CarImagesTable.onCreate(database);
        MobilePagesTable.onCreate(database);
        NotificationsTable.onCreate(database);
        ChecklistPhotosTable.onCreate(database);
        AttributionTable.onCreate(database);
        StatusTable.onCreate(database);
        CheckTable.onCreate(database);
    }

    /**
     * Passes both versions unchanged to every table class. A jump from 58 to 61 arrives as a
     * single call, so each table's onUpgrade must itself handle every step in between.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        TaskTable.onUpgrade(database, oldVersion, newVersion);
        MessagesTable.onUpgrade(database, oldVersion, newVersion);
        UtilityTable.onUpgrade(database, oldVersion, newVersion);
        PositionsTable.onUpgrade(database, oldVersion, newVersion);
        ImagesTable.onUpgrade(database, oldVersion, newVersion);
        ChecklistsTable.onUpgrade(database, oldVersion, newVersion);
        QuestionsTable.onUpgrade(database, oldVersion, newVersion);
        OptionsTable.onUpgrade(database, oldVersion, newVersion);
        AudioMessagesTable.onUpgrade(database, oldVersion, newVersion);
        SignaturesTable.onUpgrade(database, oldVersion, newVersion);
        CarImagesTable.onUpgrade(database, oldVersion, newVersion);
        MobilePagesTable.onUpgrade(database, oldVersion, newVersion);
        NotificationsTable.onUpgrade(database, oldVersion, newVersion);
        ChecklistPhotosTable.onUpgrade(database, oldVersion, newVersion);
        AttributionTable.onUpgrade(database, oldVersion, newVersion);
        StatusTable.onUpgrade(database, oldVersion, newVersion);
        CheckTable.onUpgrade(database, oldVersion, newVersion);
    }

}
