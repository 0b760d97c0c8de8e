/*
 * Keeps the local SQLite table of cities in sync with server JSON and reads it back for pickers.
 * CitiesTable writes a whole JSONArray in one transaction through a single reused prepared
 * statement, lists the cities of one county as City items sorted by name, and loads one City by
 * id. CitiesEntry supplies the table and column names that all the SQL is built from, and City is
 * the ListElement each read returns.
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

public class Cities {

    public static class CitiesTable extends DBTemplate {
        public CitiesTable(Context context){
            super(context);
            this.setTable(CitiesEntry.TABLE_NAME);
        }

        /**
         * Compiles one INSERT OR REPLACE statement and rebinds it for each element, so a row that
         * clashes with an existing one on a unique constraint is overwritten rather than making
         * the sync fail.
         */
        public void updateOrInsertAll(JSONArray cities){
            final SQLiteStatement sq = db.compileStatement("INSERT OR REPLACE INTO " + CitiesEntry.TABLE_NAME +
                    " (" + CitiesEntry.COLUMN_NAME_ID + ", " +
                    CitiesEntry.COLUMN_NAME_COUNTIES_ID + ", " +
                    CitiesEntry.COLUMN_NAME_NAME + ", " +
                    CitiesEntry.COLUMN_NAME_STATUS + ") VALUES (?,?,?,?)"
            );
            try {
                db.beginTransaction();
                for (int i=0; i<cities.length(); i++) {
                    JSONObject city = cities.optJSONObject(i);
                    // Array entries that are not JSON objects are skipped instead of failing the
                    // batch.
                    if (city != null) {
                        // clearBindings drops the previous element's values before the next four
                        // are bound.
                        sq.clearBindings();
                        // Missing fields fall back to -1 for the ids, "-" for the name and
                        // STATUS_ACTIV for the status; for example {"id":7,"name":"X"} is stored
                        // with county -1 and status 1.
                        sq.bindLong(1,city.optLong("id",-1));
                        sq.bindLong(2,city.optLong("county_id",-1));
                        sq.bindString(3,city.optString("name","-"));
                        sq.bindLong(4,city.optInt("status", City.STATUS_ACTIV));
                        sq.executeInsert();
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception err){
                // Any exception skips setTransactionSuccessful, so endTransaction in the finally
                // block rolls back every row of this call and the table keeps its earlier content;
                // the error is only reported to Crashlytics, not rethrown.
                FirebaseCrashlytics.getInstance().recordException(err);
            } finally {
                // endTransaction runs on both paths and commits only if setTransactionSuccessful
                // was reached; the statement is closed after it.
                db.endTransaction();
                sq.close();
            }
        }

        /**
         * Returns the cities whose counties_id equals county_id, ordered by name ignoring case; an
         * id with no rows gives an empty list, never null. The id is a long, so it is concatenated
         * into the SQL as a plain number.
         */
        public List<ListElement> getAllListElement(long county_id){
            final List<ListElement> cities = new ArrayList<>();
            final String SQL_QUERY = "SELECT " +
                    CitiesEntry.COLUMN_NAME_ID + ", " +
                    CitiesEntry.COLUMN_NAME_NAME + ", " +
                    CitiesEntry.COLUMN_NAME_COUNTIES_ID + " FROM " +
                    CitiesEntry.TABLE_NAME +
                    " WHERE " + CitiesEntry.COLUMN_NAME_COUNTIES_ID + " = " + county_id +
                    " ORDER BY " + CitiesEntry.COLUMN_NAME_NAME + " COLLATE NOCASE;";
            final Cursor cursor = db.rawQuery(SQL_QUERY, null);
            if (cursor != null) {
                try {
                    // moveToFirst is false on an empty result, which skips the loop; columns are
                    // read by position 0 to 2, matching the SELECT order id, name, counties_id.
                    if (cursor.moveToFirst()) {
                        do {
                            cities.add(new City(cursor.getLong(0), cursor.getString(1),
                                    cursor.getLong(2)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Closing in finally releases the cursor even if building a City throws.
                    cursor.close();
                }
            }
            return cities;
        }

        /**
         * Returns null for ids of zero or below without querying, and null when no row matches.
         */
        public City get(long cityId) {
            City city = null;
            if (cityId > 0) {
                final String SQL_QUERY = "SELECT * FROM " +
                        CitiesEntry.TABLE_NAME +
                        " WHERE " + CitiesEntry.COLUMN_NAME_ID + " = ? ";
                final Cursor cursor = db.rawQuery(SQL_QUERY, new String[]{"" + cityId});
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                // SELECT * returns columns in schema order, so indices are looked
                                // up by name; getColumnIndex gives -1 for a missing column, and
                                // the check below then leaves the result null.
                                final int columnIndexId = cursor
                                        .getColumnIndex(CitiesEntry.COLUMN_NAME_ID);
                                final int columnIndexName = cursor
                                        .getColumnIndex(CitiesEntry.COLUMN_NAME_NAME);
                                final int columnIndexCounty = cursor
                                        .getColumnIndex(CitiesEntry.COLUMN_NAME_COUNTIES_ID);

                                if (columnIndexId >=0 && columnIndexName >= 0
                                        && columnIndexCounty >= 0) {
                                    city = new City(
                                            cursor.getLong(columnIndexId),
                                            cursor.getString(columnIndexName),
                                            cursor.getLong(columnIndexCounty)
                                    );
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return city;
        }
    }

    /**
     * List item for one city; its status is always set to STATUS_ACTIV by the constructor rather
     * than read from the table.
     */
    public static class City extends ListElement {
        /**
         * Status value 1, used as the JSON default in updateOrInsertAll.
         */
        static Integer STATUS_ACTIV = 1;
        private long id;
        private String name;
        private int status;
        private long county_id;

        City(long id, String name, long county_id) {
            this.id = id;
            this.name = name;
            this.status = STATUS_ACTIV;
            this.county_id = county_id;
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

        public long getCountyId() {
            return this.county_id;
        }
    }

    // Entry table
    public static abstract class CitiesEntry implements BaseColumns {
        public static final String TABLE_NAME = "cities";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_COUNTIES_ID = "counties_id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_STATUS = "status";
    }
}
