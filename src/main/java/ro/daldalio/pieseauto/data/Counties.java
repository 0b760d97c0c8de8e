/*
 * Handles counties the same way as cities: CountiesTable stores a server JSONArray into the
 * counties table in one transaction, lists every county sorted by name and loads one County by id.
 * CountiesEntry holds the table and column names used to build the SQL, and County is the
 * ListElement produced by reads. The list query has no WHERE clause, so every stored county is
 * returned whatever its status.
 */
package ro.daldalio.pieseauto.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.daldalio.pieseauto.database.DBTemplate;
import ro.daldalio.pieseauto.utils.ListElement;

public class Counties {

    public static class CountiesTable  extends DBTemplate {
        public CountiesTable(Context context){
            super(context);
            this.setTable(CountiesEntry.TABLE_NAME);
        }

        /**
         * Binds id, name and status for each element into one reused INSERT OR REPLACE statement,
         * so resending a county that clashes on a unique constraint overwrites the stored row.
         */
        public void updateOrInsertAll(JSONArray counties){
            final SQLiteStatement sq = db.compileStatement("INSERT OR REPLACE INTO " + CountiesEntry.TABLE_NAME +
                    " (" + CountiesEntry.COLUMN_NAME_ID + ", " +
                    CountiesEntry.COLUMN_NAME_NAME + ", " +
                    CountiesEntry.COLUMN_NAME_STATUS + ") VALUES (?,?,?)"
            );
            try {
                db.beginTransaction();
                for (int i=0; i<counties.length(); i++) {
                    JSONObject county = counties.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (county != null) {
                        sq.clearBindings();
                        // Defaults when a key is absent: id -1, name "-", status STATUS_ACTIV; for
                        // example {"id":3} is stored as (3, "-", 1).
                        sq.bindLong(1,county.optLong("id",-1));
                        sq.bindString(2,county.optString("name","-"));
                        sq.bindLong(3,county.optInt("status", County.STATUS_ACTIV));
                        sq.executeInsert();
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception err){
                // An exception leaves the transaction unmarked, so endTransaction below rolls back
                // all rows of this call; the error is reported and swallowed, so the caller gets
                // no signal that the sync failed.
                FirebaseCrashlytics.getInstance().recordException(err);
            } finally {
                db.endTransaction();
                sq.close();
            }
        }

        /**
         * Reads id and name in that column order for positional access below; an empty table gives
         * an empty list, never null.
         */
        public List<ListElement> getAllListElement(){
            final List<ListElement> counties = new ArrayList<>();
            final String SQL_QUERY = "SELECT " +
                    CountiesEntry.COLUMN_NAME_ID + ", " +
                    CountiesEntry.COLUMN_NAME_NAME + " FROM " +
                    CountiesEntry.TABLE_NAME +
                    " ORDER BY " + CountiesEntry.COLUMN_NAME_NAME + " COLLATE NOCASE;";
            final Cursor cursor = db.rawQuery(SQL_QUERY, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            counties.add(new County(cursor.getLong(0), cursor.getString(1)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return counties;
        }

        /**
         * Returns null for ids of zero or below, for ids with no row, or when the id or name
         * column cannot be found in the SELECT * result.
         */
        public County get(long countyId) {
            County county = null;
            if (countyId > 0) {
                final String SQL_QUERY = "SELECT * FROM " +
                        CountiesEntry.TABLE_NAME +
                        " WHERE " + CountiesEntry.COLUMN_NAME_ID + "=?";
                // The id is passed as a bound string argument rather than concatenated.
                final Cursor cursor = db.rawQuery(SQL_QUERY, new String[]{"" + countyId});
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                final int columnIndexId = cursor
                                        .getColumnIndex(CountiesEntry.COLUMN_NAME_ID);
                                final int columnIndexName = cursor
                                        .getColumnIndex(CountiesEntry.COLUMN_NAME_NAME);

                                if (columnIndexId >=0 && columnIndexName >= 0) {
                                    county = new County(
                                            cursor.getLong(columnIndexId),
                                            cursor.getString(columnIndexName)
                                    );
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return county;
        }
    }

    /**
     * List item for one county; its status is always STATUS_ACTIV from the constructor and is not
     * loaded from the table.
     */
    public static class County extends ListElement {
        static Integer STATUS_ACTIV = 1;
        private long id;
        private String name;
        private int status;

        County(long id, String name) {
            this.id = id;
            this.name = name;
            this.status = STATUS_ACTIV;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // Entry table
    public static abstract class CountiesEntry implements BaseColumns {
        public static final String TABLE_NAME = "counties";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_STATUS = "status";
    }

}
