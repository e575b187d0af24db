/*
 * Declares the utility table, keyed by a text PassCode instead of an integer id, together with its
 * creation SQL and static create and upgrade steps for a caller-supplied SQLiteDatabase. onUpgrade
 * throws away all rows and rebuilds the table through onCreate.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UtilityTable {
	
	/** VARIAVEIS DA TABELA  */
	public static final String TABLE_UTILITY = "utility";
	/**
	 * As a text primary key, a second row with the same PassCode makes an insert fail with a
	 * constraint error. Because the column is not declared NOT NULL, SQLite still accepts NULL
	 * keys here.
	 */
	public static final String COLUMN_PASSCODE = "PassCode";
	/**
	 * The constant name and the stored name differ: COLUMN_PASSCODE_STATUS maps to the
	 * StatusMobile column.
	 */
	public static final String COLUMN_PASSCODE_STATUS = "StatusMobile";
	public static final String COLUMN_STATUS_GPS = "StatusGPS";
	public static final String COLUMN_CLIENTID = "ClientID";
	public static final String COLUMN_PASSCODE_ID = "PassCodeID";
	public static final String COLUMN_ACTIVATED = "Activated";
	public static final String COLUMN_BASE_LATITUDE = "BaseLatitude";
	public static final String COLUMN_BASE_LONGITUDE = "BaseLongitude";
	
	public static final String COLUMN_LABEL_TOP = "LabelTop";
	public static final String COLUMN_LABEL_BOTTOM = "LabelBottom";
	
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = 
			"create table "
		    + TABLE_UTILITY + " (" 
			+ COLUMN_PASSCODE + " text primary key, " 
			+ COLUMN_PASSCODE_STATUS + " integer, "
			+ COLUMN_STATUS_GPS + " integer, "
			+ COLUMN_CLIENTID + " text, "
			+ COLUMN_PASSCODE_ID + " integer, "
			+ COLUMN_ACTIVATED + " integer, "
			+ COLUMN_BASE_LATITUDE + " real, "
			+ COLUMN_BASE_LONGITUDE + " real, "			
			+ COLUMN_LABEL_TOP + " text, "
			+ COLUMN_LABEL_BOTTOM + " text"
		    + ");";
	
	  public static void onCreate(SQLiteDatabase database) {
		    // Has no IF NOT EXISTS, so it throws an SQLException when the table already exists.
		    database.execSQL(DATABASE_CREATE);
		  }

		  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		    Log.w(UtilityTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		    // Dropping first is what lets onCreate run again without error, and every stored
		    // PassCode row is lost.
		    database.execSQL("DROP TABLE IF EXISTS " + TABLE_UTILITY);
		    onCreate(database);
		  }

}
