/*
 * Stores NFC scan results in a "history" table of the ldnfc.db SQLite file. onCreate builds the
 * table when this helper is the first to open the file. insertRecord re-issues the same CREATE
 * TABLE IF NOT EXISTS before every insert. This is needed because SavedCodeDbHelper uses the same
 * file name and version, so if it opened the file first, this onCreate never runs.
 */
package com.obmeren.app.nfc.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obmeren.app.nfc.core.model.ScanEntry;

public final class HistoryDbHelper extends SQLiteOpenHelper {
  public HistoryDbHelper(Context context) {
    // Same name and version 1 as SavedCodeDbHelper, so only the first helper to open the file gets
    // its onCreate called.
    super(context, "ldnfc.db", null, 1);
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    String createTableQuery = "CREATE TABLE IF NOT EXISTS " + "history" + " ("
        + "id" + " INTEGER PRIMARY KEY  NOT NULL" + " ,"
        + "scanType" + " TEXT" + ","
        + "scanTime" + " timestamp DEFAULT (CURRENT_TIMESTAMP)" + " ,"
        + "scanCode" + " TEXT" + ","
        + "scanDate" + " date DEFAULT (CURRENT_DATE)"
        + " , summary varchar, scanType_ch varchar, codeType varchar" + ");";
    db.execSQL(createTableQuery);
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
  
  /**
   * Returns the new row id, -1 if SQLite rejects the insert, or 0 if an exception is thrown, for
   * example when the database cannot be opened.
   */
  public final long insertRecord(ScanEntry scanEntry) {
    long insertedRow = 0;

    try {
      SQLiteDatabase database = this.getWritableDatabase();
      
      String createTableQuery = "CREATE TABLE IF NOT EXISTS " + "history" + " (" + "id"
          + " INTEGER PRIMARY KEY  NOT NULL" + " ," + "scanType" + " TEXT" + ","
          + "scanTime" + " timestamp DEFAULT (CURRENT_TIMESTAMP)" + " ,"
          + "scanCode" + " TEXT" + "," + "scanDate" + " date DEFAULT (CURRENT_DATE)"
          + " , summary varchar, scanType_ch varchar, codeType varchar"
          + ");";
      database.execSQL(createTableQuery);

      ContentValues contentValues = new ContentValues();
      contentValues.put("scanCode", scanEntry.getCode());
      contentValues.put("scanType", scanEntry.getType());
      // scanTime receives epoch milliseconds rather than its CURRENT_TIMESTAMP default, while
      // scanDate is left to its CURRENT_DATE default.
      contentValues.put("scanTime", System.currentTimeMillis());
      contentValues.put("scanType_ch", (String) null);
      contentValues.put("summary", (String) null);
      insertedRow = database.insert("history", null, contentValues);
      // Closed after each insert, so every call opens the database again.
      database.close();
    } catch (Exception e) {
      // ignore
    }
    return insertedRow;
  }
}
