/*
 * Opens an SQLite file named from the given base name plus .Recovery.db, at schema version 1. On
 * first creation it makes two tables with identical columns, TableRecoverables and TableRecovered.
 * An upgrade to a higher version drops both tables and recreates them, so stored rows do not
 * survive it.
 */
package com.obradex.hexamobrecoverylite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class RecoveryDatabaseHelper extends SQLiteOpenHelper {
	private final Context context;

	public final String createRecoverablesSql =
		"CREATE TABLE IF NOT EXISTS TableRecoverables" +
		" (_id INTEGER PRIMARY KEY, " +
		"inode TEXT, " +
		"path TEXT, " +
		"pathtarget TEXT, " +
		"type TEXT, " +
		"whenwasdeleted TEXT, " +
		"minsector INTEGER, " +
		"maxsector INTEGER, " +
		"estatdelarxiu INTEGER, " +
		"size LONG, " +
		"selected INTEGER);";

	public final String createRecoveredSql =
		" CREATE TABLE IF NOT EXISTS TableRecovered" +
		" (_id INTEGER PRIMARY KEY, " +
		"inode TEXT, " +
		"path TEXT, " +
		"pathtarget TEXT, " +
		"type TEXT, " +
		"whenwasdeleted TEXT, " +
		"minsector INTEGER, " +
		"maxsector INTEGER, " +
		"estatdelarxiu INTEGER, " +
		"size LONG, " +
		"selected INTEGER);";

	/**
	 * Static, so it holds the base name of the most recently constructed helper, whichever
	 * instance reads it.
	 */
	public static String baseName = null;
	public static ArrayList<String> cachedNames = null;
	
	public String filter = null;
	public String orderBy = "type ASC";
	public String selection = null;

	public SQLiteDatabase database;

	public RecoveryDatabaseHelper(Context context, String baseName) {
		// Example: the base name card gives the database file card.Recovery.db.
		super(context, baseName + ".Recovery.db", null, 1);
		this.context = context;
		RecoveryDatabaseHelper.baseName = baseName;
	}

	@Override
	public synchronized void close() {
		// database is closed only if something assigned it; super.close then closes the helper's
		// own connection.
		if (database != null) {
			database.close();
		}
		super.close();
	}
		
 	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createRecoverablesSql);
		db.execSQL(createRecoveredSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(RecoveryDatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to " + 
				newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS TableRecoverables");
	    db.execSQL("DROP TABLE IF EXISTS TableRecovered");
	    onCreate(db);
	}

}
