/*
 * Wraps a SQLite database from RecoveryDatabaseHelper and reads and writes two tables,
 * TableRecoverables and TableRecovered, whose rows carry a path, size, type, deletion time and an
 * int selected flag. open() fetches the writable database and must run before the query and update
 * methods, though the two insert methods also fetch it themselves. The list-returning queries map
 * each row through toRecord, which depends on the column order of allColumns. The Cursor-returning
 * queries hand an open cursor to the caller, who must close it. The static where and sortOrder
 * fields are shared by every instance: queryRecoverablesSelected overwrites where, and
 * queryRecoveredSelection then filters with it.
 */
package com.obradex.hexamobrecoverylite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RecoverableStore {
	
	public RecoveryDatabaseHelper dbHelper;
	public SQLiteDatabase database;
	SharedPreferences prefs = null;
	Context context = null;
	SimpleDateFormat formatData = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        /**
         * Static, so it is shared by all instances; only queryRecoverablesSelected and
         * queryRecoveredSelection read these two fields, because the other query methods take
         * parameters of the same names that shadow them.
         */
        static String sortOrder = "type ASC";
        static String where = null;
        
    /**
     * Order matters because toRecord reads by index from cursors built with this projection, for
     * example index 9 is size and index 10 is selected.
     */
    private String[] allColumns = {
        	"_id", 
                "inode", 
                "path", 
                "pathtarget",
                "type",
                "whenwasdeleted",
                "minsector",
                "maxsector",
                "estatdelarxiu",
                "size",
            "selected"};
		
	public RecoverableStore(Context context, String storagePath) {
        dbHelper = new RecoveryDatabaseHelper(context, storagePath);
        this.context = context;
	}

	/**
	 * Copies _id, path, size, type, whenwasdeleted and selected from the cursor's current row by
	 * position, so the cursor must use the allColumns order. If a getter throws, the stack trace
	 * is printed and the record is returned with only the fields set up to that point.
	 */
	public RecoverableFile toRecord(Cursor cursor) {
		RecoverableFile record = null;
		try {
			record = new RecoverableFile();
			record.setId(cursor.getLong(0));
			record.setPath(cursor.getString(2));
			record.setSize(cursor.getLong(9));
			record.setType(cursor.getString(4));
			record.setWhenWasDeleted(cursor.getString(5));
			record.setSelected(cursor.getInt(10));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return record;
	}

	/**
	 * Returns the TableRecoverables rows matching the raw SQL where clause (null means all rows)
	 * in the given sortOrder. On any exception, including a database that has not been opened yet,
	 * it returns the rows gathered so far, which may be an empty list.
	 */
	public List<RecoverableFile> queryRecoverables(String where, String sortOrder) {
		List<RecoverableFile> list = new ArrayList<RecoverableFile>();		
		try {
                    Cursor cursor = database.query("TableRecoverables", allColumns, where, null, null, null, sortOrder);
                    // On an empty result moveToFirst fails and isAfterLast is already true, so the
                    // loop adds nothing.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                            list.add(toRecord(cursor));
                            cursor.moveToNext();
                    }
                    // Make sure to close the cursor
                    if(!cursor.isClosed()) {
                        cursor.close();
                    }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}
        
        /**
         * The query and update methods use the database field directly, so this must be called
         * before them.
         */
        public void open() {
            this.database = dbHelper.getWritableDatabase(); 
        }
        
        public void selectAll(int sel) {
          try {
            ContentValues values = new ContentValues();
            values.put("selected", sel);
            // A null where clause updates every row of TableRecoverables.
            database.update("TableRecoverables", values, null, null);
          } catch (Exception ex) {
              ex.printStackTrace();
          }
        }

	public void updateSelected(long id, int selected) {
          try {
            ContentValues values = new ContentValues();
            values.put("selected", selected);
            // The id is passed as a bound argument rather than concatenated into the clause.
            database.update("TableRecoverables", values, "_id=?",
                new String[] {Long.toString(id)});
          } catch (Exception ex) {
              ex.printStackTrace();
          }
	}
	
	/**
	 * Adds a row to TableRecovered; columns not given here, such as inode, are not set by this
	 * call.
	 */
	public void insertRecovered(String path, long size, String type, String whenwasdeleted, int selected) {
          try {
            ContentValues values = new ContentValues();
            values.put("path", path);
            values.put("size", size);
            values.put("type", type);
            values.put("whenwasdeleted", whenwasdeleted);
            values.put("selected", selected);
            database = dbHelper.getWritableDatabase();
            // SQLiteDatabase.insert returns -1 on failure, in which case the follow-up query
            // matches no row.
            long insertId = database.insert("TableRecovered", null, values);
            // Re-reads the new row by its id, and the cursor is closed right after moving to that
            // row.
            Cursor cursor = database.query("TableRecovered", allColumns,
                "_id = " + insertId, null, null, null, null, null);
            cursor.moveToFirst();
            if(!cursor.isClosed()) {
                cursor.close();
            }
          } catch (Exception ex) {
              ex.printStackTrace();
          }
	}
        
        /**
         * Same steps as insertRecovered, but it also stores inode and writes to TableRecoverables.
         */
        public void insertRecoverable(String inode, String path, long size, String type, String whenwasdeleted, int selected) {
          try {
            ContentValues values = new ContentValues();
            values.put("inode", inode);
            values.put("path", path);
            values.put("size", size);
            values.put("type", type);
            values.put("whenwasdeleted", whenwasdeleted);
            values.put("selected", selected);
            database = dbHelper.getWritableDatabase();
            long insertId = database.insert("TableRecoverables", null, values);
            Cursor cursor = database.query("TableRecoverables", allColumns,
                "_id = " + insertId, null, null, null, null, null);
            cursor.moveToFirst();
            if(!cursor.isClosed()) {
                cursor.close();
            }
          } catch (Exception ex) {
              ex.printStackTrace();
          }
        }
        
        /**
         * Counts TableRecoverables rows with selected = 1 by fetching them and taking the cursor's
         * row count. It returns -1 if the query throws SQLiteException. The database field must
         * already be set.
         */
        public int countSelected() {
          int value = -1;
          try {
              /* Specify the table to query */
              SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
              sqLiteQueryBuilder.setTables("TableRecoverables");
              /* Specify the columns to return */
              String[] projectionIn = {
                "_id",
                "inode", 
                "path", 
                "pathtarget", 
                "type",
                "size",
                "selected"
              };
              /* only select records where selected = 1 */
              String selectionStatement = "selected = 1";
              Cursor cursor = database.query("TableRecoverables", projectionIn, selectionStatement, null, null, null, null);
              value = cursor.getCount();
              if(cursor != null) {
                  cursor.close();
              }
          } catch (SQLiteException ex) {
          }
          return value;          
        }
 
        /**
         * The caller owns the returned cursor and must close it; the result is null if the query
         * throws.
         */
        public Cursor queryRecoverableCursor(String where, String sortOrder) {
          Cursor cursor = null;
          try {
            cursor = database.query("TableRecoverables", allColumns, where, null, null,
                null, sortOrder);
          } catch (Exception ex) {
              ex.printStackTrace();
          }
          return cursor;
        }

        /**
         * Queries TableRecovered with the static where and sortOrder, so the filter is null (all
         * rows) until queryRecoverablesSelected has set where to selected = 1. It returns null on
         * SQLiteException.
         */
        public Cursor queryRecoveredSelection() {
          Cursor cursor = null;
          try {
            /* Specify the columns to return */
            String[] projectionIn = {
                "_id",
                "inode",
                "path",
                "pathtarget",
                "type",
                "whenwasdeleted",
                "size",
                "selected"
            };
            
            cursor = database.query("TableRecovered", projectionIn, where, null, null,
                null, sortOrder);
          } catch (SQLiteException ex) {
          }
          return cursor;
        }
        
        /**
         * Uses the same traversal as queryRecoverables, but over TableRecovered.
         */
        public List<RecoverableFile> queryRecovered(String where, String sortOrder) {
		List<RecoverableFile> list = new ArrayList<RecoverableFile>();		
		try {
                    Cursor cursor = database.query("TableRecovered", allColumns, where, null, null, null, sortOrder);
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                            list.add(toRecord(cursor));
                            cursor.moveToNext();
                    }
                    // Make sure to close the cursor
                    if(!cursor.isClosed()) {
                        cursor.close();
                    }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}
        
        /**
         * Sets the static where to selected = 1 before querying, which also changes what later
         * queryRecoveredSelection calls return. Rows are sorted by the static sortOrder, type ASC
         * unless it is changed elsewhere.
         */
        public Cursor queryRecoverablesSelected() {
          Cursor cursor = null;
          try {
            /* Specify the columns to return */
            String[] projectionIn = {
                "_id", 
                "inode", 
                "path", 
                "pathtarget", 
                "type", 
                "whenwasdeleted", 
                "size",
                "minsector",
                "maxsector",
                "estatdelarxiu",
                "selected"
            };
            where = "selected = 1";
            cursor = database.query("TableRecoverables", projectionIn, where, null, null, null, sortOrder);
          } catch (SQLiteException ex) {
          }
          return cursor;
        }
        
        /**
         * TableRecovered counterpart of queryRecoverableCursor; the caller closes the returned
         * cursor, which is null if the query throws.
         */
        public Cursor queryRecoveredCursor(String where, String sortOrder) {
          Cursor cursor = null;
          try {
            cursor = database.query("TableRecovered", allColumns, where, null, null,
                null, sortOrder);
          } catch (Exception ex) {
              ex.printStackTrace();
          }
          return cursor;
        }
        

}
