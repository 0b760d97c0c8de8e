package ro.daldalio.pieseauto.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ro.daldalio.pieseauto.PieseAuto;

/**
 * Base of the table helpers. Every helper works on the one database connection owned by the
 * application's DBHelper, so open() only fetches that connection and close() only lets go of it.
 */
public abstract class DBTemplate {

    private final Context context;
    private String table;

    protected SQLiteDatabase db;

    public DBTemplate(Context context) {
        this.context = context;
    }

    protected void setTable(String table) {
        this.table = table;
    }

    public void open() {
        // The helper is shared by the whole app, so any context leads to the same connection.
        db = ((PieseAuto) context.getApplicationContext()).getDbHelper().getWritableDatabase();
    }

    public void close() {
        // The shared connection stays open, because other tables and threads may still use it.
        db = null;
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }
}
