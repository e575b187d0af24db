/*
 * Holds the schema of the signatures table as column-name constants and one CREATE TABLE
 * statement, with static create and upgrade steps that act on an open SQLiteDatabase and take the
 * same parameters as SQLiteOpenHelper's onCreate and onUpgrade.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SignaturesTable {
	
	/** VARIAVEIS DA TABELA  */
	public static final String TABLE_SIGNATURES = "signatures";
	/**
	 * AUTOINCREMENT makes SQLite hand out ids that are never reused, even after the highest row is
	 * deleted.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CHECKLIST_ID = "checklist_id";
	public static final String COLUMN_SIGNEE = "signee";
	/**
	 * The leading underscore keeps this column from clashing with the reserved SQL word ORDER,
	 * which would otherwise need quoting in every query.
	 */
	public static final String COLUMN_ORDER = "_order";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_EXTERNAL_URL = "external_url";
	public static final String COLUMN_SIGNED = "signed";
	public static final String COLUMN_UPLOADED = "uploaded";
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = 
			"create table "
		    + TABLE_SIGNATURES + " (" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
		    + COLUMN_CHECKLIST_ID + " integer, "
			+ COLUMN_SIGNEE + " text, "
			+ COLUMN_ORDER + " integer, "
			+ COLUMN_DESCRIPTION + " text, "
			+ COLUMN_PATH + " text, "
			+ COLUMN_EXTERNAL_URL + " text, "
			+ COLUMN_SIGNED + " integer, "
			+ COLUMN_UPLOADED + " integer"
		    + ");";
	
	  public static void onCreate(SQLiteDatabase database) {
		    // The statement has no IF NOT EXISTS, so it fails with an SQLException when the table
		    // is already there.
		    database.execSQL(DATABASE_CREATE);
		  }

		  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		    Log.w(SignaturesTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		    // The drop must come first so that onCreate can succeed, and every signature row is
		    // lost whatever the two version numbers are.
		    database.execSQL("DROP TABLE IF EXISTS " + TABLE_SIGNATURES);
		    onCreate(database);
		  }

}
