/*
 * Stores car models per brand from server JSON and serves them to pickers as ListElements.
 * ModelsTable writes a JSONArray in one transaction, lists the active models of one brand ordered
 * by sort position then name, expands one model's year range into one Year item per year, and
 * loads a full Model by id. ModelsEntry names the table and columns used by all queries; Model and
 * Year are the items returned.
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

public class Models {

    public static class ModelsTable  extends DBTemplate {
        public ModelsTable(Context context){
            super(context);
            this.setTable(ModelsEntry.TABLE_NAME);
        }

        /**
         * Reuses one INSERT OR REPLACE statement for all seven columns; a row that clashes on a
         * unique constraint is replaced, so resending the full list refreshes stored models.
         */
        public void updateOrInsertAll(JSONArray models){
            final SQLiteStatement sq = db.compileStatement("INSERT OR REPLACE INTO " + ModelsEntry.TABLE_NAME +
                    " (" + ModelsEntry.COLUMN_NAME_ID + ", " +
                    ModelsEntry.COLUMN_NAME_BRANDS_ID + ", " +
                    ModelsEntry.COLUMN_NAME_NAME + ", " +
                    ModelsEntry.COLUMN_NAME_STATUS + ", " +
                    ModelsEntry.COLUMN_NAME_YEAR_START + ", " +
                    ModelsEntry.COLUMN_NAME_YEAR_END + ", " +
                    ModelsEntry.COLUMN_NAME_POSITION + ") VALUES (?,?,?,?,?,?,?)");
            try {
                db.beginTransaction();
                for (int i=0; i<models.length(); i++) {
                    JSONObject model = models.optJSONObject(i);
                    if (model != null) {
                        sq.clearBindings();
                        sq.bindLong(1,model.optLong("id",-1));
                        // The JSON keys differ from the column names: carmaker_id is stored in
                        // brands_id and sort_order in position.
                        sq.bindLong(2,model.optLong("carmaker_id",-1));
                        sq.bindString(3,model.optString("name","-"));
                        // Defaults: ids -1, name "-", status STATUS_ACTIV, and 0 for both years
                        // and the position; for example {"id":5,"carmaker_id":2} becomes (5, 2,
                        // "-", 1, 0, 0, 0).
                        sq.bindLong(4,model.optInt("status", Model.STATUS_ACTIV));
                        sq.bindLong(5,model.optInt("year_start", 0));
                        sq.bindLong(6,model.optInt("year_end", 0));
                        sq.bindLong(7,model.optInt("sort_order", 0));
                        sq.executeInsert();
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception err){
                // Any exception skips setTransactionSuccessful, so the finally block rolls back
                // every row of this call; the error is recorded, not rethrown.
                FirebaseCrashlytics.getInstance().recordException(err);
            } finally {
                db.endTransaction();
                sq.close();
            }
        }

        /**
         * Only rows whose status equals STATUS_ACTIV (1) are returned, so a model synced with
         * status 0 is hidden here while get still loads it. Ordering is by position ascending,
         * then by name ignoring case, so models sharing position 0 fall back to alphabetical
         * order.
         */
        public List<ListElement> getAllListElement(long brandId){
            final List<ListElement> items = new ArrayList<>();
            final String SQL_QUERY = "SELECT " +
                    ModelsEntry.COLUMN_NAME_ID + ", " +
                    ModelsEntry.COLUMN_NAME_NAME + ", " +
                    ModelsEntry.COLUMN_NAME_BRANDS_ID + " FROM " +
                    ModelsEntry.TABLE_NAME +
                    // select by brand ID
                    " WHERE "+ModelsEntry.COLUMN_NAME_BRANDS_ID + " = " + brandId +
                    // status is activ
                    " AND "+ModelsEntry.COLUMN_NAME_STATUS + " = "+Model.STATUS_ACTIV+
                    // order
                    " ORDER BY " + ModelsEntry.COLUMN_NAME_POSITION + " ASC," +
                    ModelsEntry.COLUMN_NAME_NAME + " COLLATE NOCASE ASC;";
            final Cursor cursor = db.rawQuery(SQL_QUERY, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // Columns are read by position in the SELECT order id, name,
                            // brands_id; the short constructor leaves years and position at 0 and
                            // status active.
                            items.add(new Model(cursor.getLong(0), cursor.getString(1),
                                    cursor.getLong(2)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return items;
        }

        /**
         * Builds one Year per integer from year_start to year_end inclusive, with the id equal to
         * the year and the name its text. For 2004 to 2007 this gives four items, 2004 through
         * 2007. A model stored with the JSON defaults 0 and 0 yields one item, 0; an end before
         * the start or an unknown id yields an empty list.
         */
        public List<ListElement> getAllYearListElement(long modelId){
            final List<ListElement> items = new ArrayList<>();
            final String SQL_QUERY = "SELECT " +
                    ModelsEntry.COLUMN_NAME_YEAR_START + ", " +
                    ModelsEntry.COLUMN_NAME_YEAR_END + " FROM " +
                    ModelsEntry.TABLE_NAME +
                    // select by model ID
                    " WHERE "+ModelsEntry.COLUMN_NAME_ID + " = " + modelId;
            final Cursor cursor = db.rawQuery(SQL_QUERY, null);
            if (cursor != null) {
                try {
                    // Only the first matching row is used.
                    if (cursor.moveToFirst()) {
                        int yearStart = cursor.getInt(0);
                        int yearEnd = cursor.getInt(1);
                        for (int i=yearStart; i<= yearEnd; i++){
                            items.add(new Year(i,""+i));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            return items;
        }

        /**
         * Returns null for ids of zero or below, for unknown ids, or if any of the seven columns
         * cannot be found by name.
         */
        public Model get(long modelId) {
            Model model = null;
            if (modelId > 0) {
                final String SQL_QUERY = "SELECT * FROM " +
                        ModelsEntry.TABLE_NAME +
                        " WHERE " + ModelsEntry.COLUMN_NAME_ID + "=?";
                final Cursor cursor = db.rawQuery(SQL_QUERY, new String[]{"" + modelId});
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                final int columnIndexId = cursor
                                        .getColumnIndex(ModelsEntry.COLUMN_NAME_ID);
                                final int columnIndexName = cursor
                                        .getColumnIndex(ModelsEntry.COLUMN_NAME_NAME);
                                final int columnIndexBrandId = cursor
                                        .getColumnIndex(ModelsEntry.COLUMN_NAME_BRANDS_ID);
                                final int columnIndexYearStart = cursor
                                        .getColumnIndex(ModelsEntry.COLUMN_NAME_YEAR_START);
                                final int columnIndexYearEnd = cursor
                                        .getColumnIndex(ModelsEntry.COLUMN_NAME_YEAR_END);
                                final int columnIndexStatus = cursor
                                        .getColumnIndex(ModelsEntry.COLUMN_NAME_STATUS);
                                final int columnIndexPosition = cursor
                                        .getColumnIndex(ModelsEntry.COLUMN_NAME_POSITION);

                                if (columnIndexId >=0 && columnIndexName >= 0
                                        && columnIndexBrandId >= 0 && columnIndexYearStart >= 0
                                        && columnIndexYearEnd >= 0 && columnIndexStatus >= 0
                                        && columnIndexPosition >= 0) {
                                    // This constructor keeps the stored status, years and
                                    // position, unlike the list query, which uses the short one.
                                    model = new Model(
                                            cursor.getLong(columnIndexId),
                                            cursor.getString(columnIndexName),
                                            cursor.getLong(columnIndexBrandId),
                                            cursor.getInt(columnIndexYearStart),
                                            cursor.getInt(columnIndexYearEnd),
                                            cursor.getInt(columnIndexStatus),
                                            cursor.getInt(columnIndexPosition)
                                    );
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return model;
        }
    }

    /**
     * List item for one model; fields not set by the short constructor stay at zero, with status
     * active.
     */
    public static class Model extends ListElement {
        /**
         * Status value 1, the JSON default and the only status the brand list returns.
         */
        static Integer STATUS_ACTIV = 1;
        private long id;
        private String name;
        private int status;
        private long brand_id;
        private int year_start;
        private int year_end;
        private int position;

        Model(long id, String name, long brand_id) {
            this.id = id;
            this.name = name;
            this.status = STATUS_ACTIV;
            this.brand_id = brand_id;
            this.year_start = 0;
            this.year_end = 0;
            this.position = 0;
        }

        /**
         * The Integer parameters are unboxed on assignment, so passing null for any of them throws
         * NullPointerException.
         */
        Model(long id, String name, long brand_id,Integer yearStart,Integer yearEnd,
              Integer status,Integer position) {
            this.id = id;
            this.name = name;
            this.status = status;
            this.brand_id = brand_id;
            this.year_start = yearStart;
            this.year_end = yearEnd;
            this.position = position;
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

        public long getBrandId() {
            return this.brand_id;
        }

        public void setPosition(Integer position){
            this.position = position;
        }

        public Integer getPosition(){
            return this.position;
        }
    }

    /**
     * List item for one calendar year; its id and its name carry the same number.
     */
    public static class Year extends ListElement {
        private long id;
        private String name;

        Year(long id, String name) {
            this.id = id;
            this.name = name;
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
    public static abstract class ModelsEntry implements BaseColumns {
        public static final String TABLE_NAME = "models";

        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_BRANDS_ID = "brands_id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_YEAR_START = "year_start";
        public static final String COLUMN_NAME_YEAR_END = "year_end";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_POSITION = "position";
    }
}
