/*
 * Keeps a local SQLite store with two tables: userlogin, holding login rows, and discount, a work
 * table of amounts tagged with a VAT key and a management code. open() must run first, because it
 * builds the helper and the writable database that every other method uses; close() releases it.
 * Rows added through insert are read back by fetch1, summed per VAT key and code.
 */
package com.example.mobilewaitersl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;

// baza locala SQLite: utilizatorul retinut la login si tabela de lucru pentru discount
public class DBManager {

    private final Context context;
    private SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    public DBManager(Context c) {
        context = c;
    }

    public DBManager open() {
        // Database file name and schema version 1; onCreate builds both tables only when the file
        // does not exist yet.
        dbHelper = new SQLiteOpenHelper(context, "mobilewaitersl.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE userlogin (iduser TEXT, idacc TEXT, user TEXT, pass TEXT)");
                db.execSQL("CREATE TABLE discount (_id INTEGER PRIMARY KEY AUTOINCREMENT, cod TEXT, k_tva INTEGER, cod_gest TEXT, valoare REAL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    public void del_userlogin() {
        // Removes every saved login row; add_userlogin only appends, so without this call earlier
        // rows stay.
        database.delete("userlogin", null, null);
    }

    public void add_userlogin(String iduser, String idacc, String user, String pass) {
        ContentValues cv = new ContentValues();
        cv.put("iduser", iduser);
        cv.put("idacc", idacc);
        cv.put("user", user);
        cv.put("pass", pass);
        database.insert("userlogin", null, cv);
    }

    public Cursor getUserlogins() {
        // Returns iduser, idacc and pass in that column order; the user column is not selected.
        return database.query("userlogin", new String[]{"iduser", "idacc", "pass"}, null, null, null, null, null);
    }

    public void delete(long id) {
        // Empties the whole discount table.
        database.delete("discount", null, null);
    }

    public void insert(String cod, Integer k_tva, String cod_gest, BigDecimal valoare) {
        ContentValues cv = new ContentValues();
        cv.put("cod", cod);
        cv.put("k_tva", k_tva);
        cv.put("cod_gest", cod_gest);
        // Stored as a double in a REAL column, so digits beyond double precision are lost.
        cv.put("valoare", valoare.doubleValue());
        database.insert("discount", null, cv);
    }

    public Cursor fetch1() {
        // Example: rows (10.5, k_tva 1, A), (4.5, 1, A) and (3, 2, A) give two rows, 15.0|1|A and
        // 3.0|2|A. On an empty table moveToFirst returns false and the cursor has no row to read.
        Cursor cursor = database.rawQuery("SELECT SUM(valoare), k_tva, cod_gest FROM discount GROUP BY k_tva, cod_gest", null);
        cursor.moveToFirst();
        return cursor;
    }
}
