/*
 * Describes the status table as column-name constants plus its CREATE TABLE string. It offers
 * static create and upgrade steps on a caller's SQLiteDatabase, shaped like SQLiteOpenHelper's
 * onCreate and onUpgrade callbacks.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StatusTable {
	
	/** VARIAVEIS DA TABELA  */
	public static final String TABLE_STATUS = "status";
	/**
	 * AUTOINCREMENT means SQLite assigns ids that are never reused for deleted rows.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TASK_ID = "task_id";
	public static final String COLUMN_COMMENTS = "comments";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_SYSTEM_ID = "system_id";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_SEND_MESSAGE = "send_message";
	public static final String COLUMN_MESSAGE = "message";
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = 
			"create table "
		    + TABLE_STATUS + " (" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
		    + COLUMN_TASK_ID + " integer, "
			+ COLUMN_COMMENTS + " text, "
			+ COLUMN_USER_ID + " integer, "
			+ COLUMN_STATUS + " text, "
			+ COLUMN_SYSTEM_ID + " integer, "
			+ COLUMN_TIMESTAMP + " integer, "
			+ COLUMN_SEND_MESSAGE + " integer, "
			+ COLUMN_MESSAGE + " text "			
		    + ");";
	
	  public static void onCreate(SQLiteDatabase database) {
		    // Plain CREATE TABLE, so running it twice on the same database throws an SQLException
		    // because the table already exists.
		    database.execSQL(DATABASE_CREATE);
		  }

		  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		    // Only the status table is rebuilt. For example, an upgrade from version 2 to 3 logs
		    // that message, drops every status row and leaves an empty table with the current
		    // columns.
		    Log.w(SignaturesTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		    database.execSQL("DROP TABLE IF EXISTS " + TABLE_STATUS);
		    onCreate(database);
		  }

}
