/*
 * Reads user-saved codes from a "my_nfc" table in the same ldnfc.db file that HistoryDbHelper
 * uses. onCreate and onUpgrade create the table, and getSharedCode re-runs the create statement
 * before querying. This matters because HistoryDbHelper may have created the file first, and its
 * onCreate only makes the history table. getSharedCode returns the code flagged isShare=1, which
 * NfcReader pushes as an NDEF text record.
 */
package com.obmeren.app.nfc.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obmeren.app.nfc.core.model.SavedCode;

public final class SavedCodeDbHelper extends SQLiteOpenHelper {
  public SavedCodeDbHelper(Context context) {
    super(context, "ldnfc.db", null, 1);
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    String query = "CREATE TABLE IF NOT EXISTS my_nfc (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT,name text,codetype text,value text,time integer, scanType_ch varchar,isShare integer,defaultShare integer);";
    db.execSQL(query);
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // An upgrade discards every saved code: the table is dropped and recreated empty.
    String query = "DROP TABLE IF EXISTS my_nfc";
    db.execSQL(query);

    query = "CREATE TABLE IF NOT EXISTS my_nfc (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT,name text,codetype text,value text,time integer, scanType_ch varchar,isShare integer,defaultShare integer);";
    db.execSQL(query);
  }

  /**
   * Returns null when no row matches or on any exception; if several rows match, the last one
   * visited wins, because each iteration replaces entity.
   */
  public final SavedCode getSharedCode() {
    SavedCode entity = null;

    try {
      SQLiteDatabase database = this.getReadableDatabase();
      String query = "CREATE TABLE IF NOT EXISTS my_nfc (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT,name text,codetype text,value text,time integer, scanType_ch varchar,isShare integer,defaultShare integer);";
      database.execSQL(query);

      // The argument is bound as the text "1", and the integer affinity of isShare converts it so
      // that rows storing 1 match.
      Cursor cursor = database.query("my_nfc", null, "isShare=?",
          new String[] { String.valueOf(1) }, null, null, null);
      while (cursor.moveToNext()) {
        entity = new SavedCode();
        cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.getLong(cursor.getColumnIndex("time"));
        cursor.getString(cursor.getColumnIndex("name"));
        cursor.getString(cursor.getColumnIndex("codetype"));
        // The returned object carries only the value column.
        entity.setValue(cursor.getString(cursor.getColumnIndex("value")));
        cursor.getString(cursor.getColumnIndex("scanType_ch"));
        cursor.getInt(cursor.getColumnIndex("isShare"));
        cursor.getInt(cursor.getColumnIndex("defaultShare"));
      }
      cursor.close();
      database.close();
    } catch (Exception e) {
      // ignore
    }

    return entity;
  }
}
