package ro.daldalio.pieseauto.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.daldalio.pieseauto.database.DBTemplate;
import ro.daldalio.pieseauto.utils.SimpleListElement;

/**
 * Groups the currencies table helper, the Currency list element and the column names of the
 * currencies table.
 */
public class Currencies {

    public static class CurrenciesTable  extends DBTemplate {
        public CurrenciesTable(Context context){
            super(context);
            this.setTable(CurrenciesEntry.TABLE_NAME);
        }

        /**
         * Writes every currency in a JSON array in one transaction. INSERT OR REPLACE overwrites an
         * existing id instead of duplicating it. Elements that are not objects are skipped, and
         * the "code" key of the server has no column, so it is not stored. Errors go to
         * Crashlytics and are not thrown.
         */
        public void updateOrInsertAll(JSONArray currencies){
            // Compiled once and reused for every row.
            final SQLiteStatement sq = db.compileStatement("INSERT OR REPLACE INTO " + CurrenciesEntry.TABLE_NAME +
                    " (" + CurrenciesEntry.COLUMN_NAME_ID + ", " +
                    CurrenciesEntry.COLUMN_NAME_NAME + ", " +
                    CurrenciesEntry.COLUMN_NAME_STATUS + ") VALUES (?,?,?)"
            );
            // One transaction for the whole array, committed only when the loop finishes. It is
            // ended exactly once, in the finally block.
            db.beginTransaction();
            try {
                for (int i=0; i<currencies.length(); i++) {
                    JSONObject currency = currencies.optJSONObject(i);
                    if (currency != null) {
                        sq.clearBindings();
                        // Missing fields fall back to id -1 and name "-".
                        sq.bindLong(1,currency.optLong("id",-1));
                        sq.bindString(2,currency.optString("name","-"));
                        // A currency without a status is stored as active (1).
                        sq.bindLong(3,currency.optInt("status", Currency.STATUS_ACTIV));
                        sq.executeInsert();
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception err){
                FirebaseCrashlytics.getInstance().recordException(err);
            } finally {
                db.endTransaction();
                sq.close();
            }
        }

        /**
         * Looks up one currency by id. Returns null for ids of 0 or less, for unknown ids, or when
         * the id or name column is absent.
         */
        public Currency get(long currencyId) {
            Currency currency = null;
            if (currencyId > 0) {
                final String SQL_QUERY = "SELECT * FROM " +
                        CurrenciesEntry.TABLE_NAME +
                        " WHERE " + CurrenciesEntry.COLUMN_NAME_ID + "=?";
                final Cursor cursor = db.rawQuery(SQL_QUERY, new String[]{"" + currencyId});
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            final int columnIndexId = cursor
                                    .getColumnIndex(CurrenciesEntry.COLUMN_NAME_ID);
                            final int columnIndexName = cursor
                                    .getColumnIndex(CurrenciesEntry.COLUMN_NAME_NAME);

                            // getColumnIndex gives -1 for a missing column, so both indexes must
                            // be checked.
                            if (columnIndexId >=0 && columnIndexName >= 0) {
                                currency = new Currency(
                                        cursor.getLong(columnIndexId),
                                        cursor.getString(columnIndexName)
                                );
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return currency;
        }
    }

    /**
     * List element for one currency, such as RON or EUR.
     */
    public static class Currency extends SimpleListElement {
        static Integer STATUS_ACTIV = 1;

        Currency(long id, String name) {
            super(id, name);
        }
    }

    // Entry table
    public static abstract class CurrenciesEntry implements BaseColumns {
        public static final String TABLE_NAME = "currencies";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_STATUS = "status";
    }

}
