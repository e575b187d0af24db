/*
 * Describes the task table with one constant per stored column, one CREATE TABLE string and static
 * create and upgrade steps on a database the caller passes in. The Java constant names often
 * differ from the stored names (COLUMN_ORIGIN_LATITUDE is stored as POLat), so query code should
 * take names from here rather than retype them. Several value columns have a companion *Sync
 * integer column, and onUpgrade discards the table and rebuilds it through onCreate.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TaskTable {
	
	/** VARIAVEIS DA TABELA  */
	public static final String TABLE_TASK = "task";
	/**
	 * Declared integer primary key without AUTOINCREMENT, so it aliases SQLite's rowid. A supplied
	 * value is kept as given; when none is supplied, SQLite picks one above the current largest,
	 * which can reuse the id of a deleted last row.
	 */
	public static final String COLUMN_ID = "_id";
	/**
	 * SQLite column names ignore case, so ClientID and clientid name the same column; the utility
	 * table uses the same stored name.
	 */
	public static final String COLUMN_CLIENTID = "ClientID";
	public static final String COLUMN_MOBILE_USER_ID = "mobile_user_id";		
	/**
	 * The CREATE statement lists columns in a different order from these declarations, and a
	 * select * cursor follows the CREATE order: _id is index 0, ClientID 1, mobile_user_id 2 and
	 * hour 3, while this time column comes right after timeF.
	 */
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_DEADLINE = "deadline";
	public static final String COLUMN_COMPANY = "company";
	public static final String COLUMN_PRODUCT = "product";
	public static final String COLUMN_TYPE = "type";	
	public static final String COLUMN_EMPLOYER = "employer";	
	public static final String COLUMN_UTILITY = "utility";
	public static final String COLUMN_NUMBER = "number";
	public static final String COLUMN_PNAME = "pName";
	public static final String COLUMN_PPHONE = "pPhone";
	public static final String COLUMN_PCELLPHONE = "pCellphone";
	public static final String COLUMN_PCPF = "pCPF";
	public static final String COLUMN_PDREF = "pDRef";
	public static final String COLUMN_PVEHICLE = "pVehicle";
	public static final String COLUMN_PCOLOR = "pColor";
	public static final String COLUMN_PLICENSE = "pLicense";
	public static final String COLUMN_PSTATUS = "pStatus";
	public static final String COLUMN_PSTATUSMOBILE = "pStatusMobile";
	public static final String COLUMN_POADDRESS = "pOAddress";
	public static final String COLUMN_POREF = "pORef";
	public static final String COLUMN_POBLOCK = "pOBlock";
	public static final String COLUMN_POCITY = "pOCity";
	/**
	 * Declared real in the table, as is the destination pair PDLat and PDLong, so coordinates keep
	 * their decimal fractions.
	 */
	public static final String COLUMN_ORIGIN_LATITUDE = "POLat"; //ORIGEM
	public static final String COLUMN_ORIGIN_LONGITUDE = "POLong";	
	public static final String COLUMN_HOUR = "hour";
	public static final String COLUMN_RESIDENTIAL = "residential";
	public static final String COLUMN_OBJECT = "_object";
	public static final String COLUMN_SERVICE_DESCRIPTION = "ServiceDescription";	
	public static final String COLUMN_PDADDRESS = "pDAddress";
	public static final String COLUMN_PDBLOCK = "pDBlock";
	public static final String COLUMN_PDCITY = "pDCity";
	public static final String COLUMN_DESTINY_LATITUDE = "PDLat"; //DESTINO
	public static final String COLUMN_DESTINY_LONGITUDE = "PDLong";	
	/**
	 * Declared text, so SQLite's text affinity stores an inserted number such as 1 as the text
	 * '1'.
	 */
	public static final String COLUMN_HAS_DESTINY = "has_destiny";
	public static final String COLUMN_POBS = "pObs";
	public static final String COLUMN_CHECKLIST_EXTERNAL_ID = "checklist_external_id";
	/**
	 * These time columns are all declared integer in the table.
	 */
	public static final String COLUMN_TIMEA = "timeA";
	public static final String COLUMN_TIMED = "timeD";
	public static final String COLUMN_TIMES = "timeS";
	public static final String COLUMN_TIMEO = "timeO";
	public static final String COLUMN_TIMEI = "timeI";
	public static final String COLUMN_TIME_ADE = "timeADE";
	public static final String COLUMN_TIMEF = "timeF";	
	public static final String COLUMN_KMI = "KMI";
	public static final String COLUMN_KMF = "KMF";
	public static final String COLUMN_KMT = "KMT";
	public static final String COLUMN_SWAP = "swap";
	public static final String COLUMN_ICON = "icon";
	
	public static final String COLUMN_MOBILE_AUTO_UPDATE = "mobile_auto_update";
	public static final String COLUMN_UPDATE_TIMESTAMP = "updateTimestamp";
	/**
	 * This is the only column with a DEFAULT: an insert that leaves it out stores 0, while any
	 * other column left out except _id stays NULL.
	 */
	public static final String COLUMN_MESSAGE_SENT_ON_FINISH_RANGE = "message_sent_on_finish_range";
	public static final String COLUMN_POLYLINE_SYNC = "polyline_sync";
	
	/**
	 * Sync partners exist only for pStatusMobile, pStatus, timeA, timeD, timeO, timeI, pLicense
	 * and timeF, and below for KMI, KMF and KMT; timeS, timeADE and time have none.
	 */
	public static final String COLUMN_PSTATUSMOBILE_SYNC = "pStatusMobileSync";
	public static final String COLUMN_PSTATUS_SYNC = "pStatusSync";
	public static final String COLUMN_TIMEA_SYNC = "timeASync";
	public static final String COLUMN_TIMED_SYNC = "timeDSync";
	public static final String COLUMN_TIMEO_SYNC = "timeOSync";
	public static final String COLUMN_TIMEI_SYNC = "timeISync";
	public static final String COLUMN_PLICENSE_SYNC = "pLicenseSync";
	public static final String COLUMN_TIMEF_SYNC = "timeFSync";
	
	//variáveis "sync" indicam se determinado campo já foi replicado na central
	public static final String COLUMN_KMI_SYNC = "KMISync";
	public static final String COLUMN_KMF_SYNC = "KMFSync";
	public static final String COLUMN_KMT_SYNC = "KMTSync";
	
	/**
	 * The schema keeps no rule linking has_checklist to checklist_quantity, so writers must set
	 * both together.
	 */
	public static final String COLUMN_HAS_CHECKLIST = "has_checklist";
	public static final String COLUMN_CHECKLIST_QUANTITY = "checklist_quantity";
	public static final String COLUMN_TEAM_ID = "team_id";
	
	/**
	 * No foreign key is declared, so SQLite checks neither utility_id, team_id nor mobile_user_id
	 * against any other table.
	 */
	public static final String COLUMN_UTILITY_ID = "utility_id";
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = 
			"create table "
		    + TABLE_TASK + " (" 
			+ COLUMN_ID + " integer primary key, " 
		    + COLUMN_CLIENTID + " text, "
			+ COLUMN_MOBILE_USER_ID + " integer, "
			+ COLUMN_HOUR + " text, "
			+ COLUMN_DEADLINE + " text, "
			+ COLUMN_COMPANY + " text, "
			+ COLUMN_PRODUCT + " text, "
			+ COLUMN_TYPE + " text, "
			+ COLUMN_EMPLOYER + " text, "
			+ COLUMN_UTILITY + " text, "
			+ COLUMN_NUMBER + " text, "
			
			+ COLUMN_PNAME + " text, "
			+ COLUMN_PPHONE + " text, "
			+ COLUMN_PCELLPHONE + " text, "
			+ COLUMN_PCPF + " text, "
			+ COLUMN_PVEHICLE + " text, "
			+ COLUMN_PCOLOR + " text, "
			+ COLUMN_PLICENSE + " text, "
			
			+ COLUMN_POADDRESS + " text, "
			+ COLUMN_POBLOCK + " text, "
			+ COLUMN_POCITY + " text, "			
			+ COLUMN_POREF + " text, "
			+ COLUMN_ORIGIN_LATITUDE + " real, "
			+ COLUMN_ORIGIN_LONGITUDE + " real, "
			
			+ COLUMN_HAS_DESTINY + " text, "
			+ COLUMN_ICON + " text, "
			+ COLUMN_RESIDENTIAL + " integer, "
			+ COLUMN_OBJECT + " text, "
			+ COLUMN_SERVICE_DESCRIPTION + " text, "
			
			+ COLUMN_DESTINY_LATITUDE + " real, "
			+ COLUMN_DESTINY_LONGITUDE + " real, "
			+ COLUMN_PDADDRESS + " text, "
			+ COLUMN_PDBLOCK + " text, "
			+ COLUMN_PDCITY + " text, "
			+ COLUMN_PDREF + " text, "
			
			+ COLUMN_PSTATUS + " text, "
			+ COLUMN_PSTATUSMOBILE + " text, "
			+ COLUMN_POBS + " text, "
			
			+ COLUMN_CHECKLIST_EXTERNAL_ID + " text, "
			
			+ COLUMN_TIMEA + " integer, "
			+ COLUMN_TIMEI + " integer, "
			+ COLUMN_TIMES + " integer, "
			+ COLUMN_TIMEO + " integer, "
			+ COLUMN_TIMED + " integer, "
			+ COLUMN_TIMEF + " integer, "
			+ COLUMN_TIME + " integer, "
			+ COLUMN_TIME_ADE + " integer, "			
			
			+ COLUMN_KMI + " integer, "
			+ COLUMN_KMF + " integer, "
			+ COLUMN_KMT + " integer, "
			
			+ COLUMN_SWAP + " integer, "
			+ COLUMN_MOBILE_AUTO_UPDATE + " integer, "
			+ COLUMN_MESSAGE_SENT_ON_FINISH_RANGE + " integer DEFAULT 0, "
			+ COLUMN_UPDATE_TIMESTAMP + " integer, "
			
			+ COLUMN_PSTATUSMOBILE_SYNC + " integer, "
			+ COLUMN_PSTATUS_SYNC + " integer, "
			+ COLUMN_TIMEA_SYNC + " integer, "
			+ COLUMN_TIMED_SYNC + " integer, "
			+ COLUMN_TIMEO_SYNC + " integer, "
			+ COLUMN_TIMEI_SYNC + " integer, "
			+ COLUMN_PLICENSE_SYNC + " integer, "
			+ COLUMN_TIMEF_SYNC + " integer, "			
			
			+ COLUMN_KMI_SYNC + " integer, "
			+ COLUMN_KMF_SYNC + " integer, "
			+ COLUMN_KMT_SYNC + " integer, "
			+ COLUMN_HAS_CHECKLIST + " integer, "
			+ COLUMN_CHECKLIST_QUANTITY + " integer, "
			+ COLUMN_TEAM_ID + " integer, "
			+ COLUMN_POLYLINE_SYNC + " integer, "
			+ COLUMN_UTILITY_ID + " integer "			
		    + ");";
	
	  public static void onCreate(SQLiteDatabase database) {
		  
		    // Logs the full generated SQL at debug level before it runs, so the exact statement
		    // can be read if execSQL rejects it.
		    Log.d(TaskTable.class.getName(), DATABASE_CREATE);
		    
		    // Has no IF NOT EXISTS, so it throws an SQLException when the task table already
		    // exists.
		    database.execSQL(DATABASE_CREATE);
		  }

		  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		    Log.w(TaskTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		    // Dropping first lets the plain CREATE in onCreate succeed. For any pair of versions,
		    // such as 5 to 6, all task rows are lost along with their sync columns.
		    database.execSQL("DROP TABLE IF EXISTS " + TABLE_TASK);
		    onCreate(database);
		  }

}
