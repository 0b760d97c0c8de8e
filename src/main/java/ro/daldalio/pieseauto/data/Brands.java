/*
 * Local SQLite store of car brands. BrandsTable writes a JSON array from the server in one
 * transaction and reads either all active brands as list elements in display order, or a single
 * brand by id. Brand is the row value, and BrandsEntry holds the table and column names shared by
 * these queries and by the car join in CarRequests. The db handle and table setup come from
 * DBTemplate.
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

public class Brands {

  public static class Brand extends ListElement {
    /**
     * Status that marks a brand active: the default when the JSON lacks "status" and the filter
     * for the list query.
     */
    static Integer STATUS_ACTIV = 1;

    private long id;
    private String name;

    Brand(long id, String name) {
      this.id   = id;
      this.name = name;
    }

    public void setId(long id) { this.id = id; }
    public long getId() { return this.id; }

    public void setName(String name) { this.name = name; }
    public String getName() { return this.name; }
  }

  public static class BrandsTable extends DBTemplate {
    public BrandsTable(Context context) {
      super(context);

      setTable(BrandsEntry.TABLE_NAME);
    }

    /**
     * Upserts each object of the array; entries that are not objects are skipped, and missing
     * fields become id -1, name "-", active status and position 0 from "sort_order". If any row
     * throws, the exception goes to Crashlytics and setTransactionSuccessful is never reached, so
     * endTransaction rolls back the whole batch.
     */
    public void updateOrInsertAll(JSONArray JSONBrands) {
      final SQLiteStatement updateOrInsert = db.compileStatement("INSERT OR REPLACE INTO " + BrandsEntry.TABLE_NAME + " (" +
        BrandsEntry.COLUMN_NAME_ID + ", " +
        BrandsEntry.COLUMN_NAME_NAME + ", " +
        BrandsEntry.COLUMN_NAME_STATUS + ", " +
        BrandsEntry.COLUMN_NAME_POSITION + ") VALUES (?,?,?,?)");

      try {
        // One transaction means the rows commit together instead of one disk write per row.
        db.beginTransaction();

        JSONObject JSONBrand;
        for (int i = 0; i < JSONBrands.length(); ++i) {
          if( (JSONBrand = JSONBrands.optJSONObject(i)) != null) {

            updateOrInsert.clearBindings();
            updateOrInsert.bindLong(1, JSONBrand.optLong("id", -1));
            updateOrInsert.bindString(2, JSONBrand.optString("name", "-"));
            updateOrInsert.bindLong(3, JSONBrand.optInt("status", Brand.STATUS_ACTIV));
            updateOrInsert.bindLong(4, JSONBrand.optInt("sort_order", 0));
            updateOrInsert.executeInsert();
          }
        }
        db.setTransactionSuccessful();

      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      } finally {
        // Runs on success and failure alike, so the transaction is always ended and the compiled
        // statement released.
        db.endTransaction();
        updateOrInsert.close();
      }
    }

    /**
     * Active brands sorted by position, then by name ignoring case; with two at position 0, "audi"
     * comes before "BMW". Columns are read by index, so 0 and 1 must follow the SELECT order.
     */
    public List<ListElement> getAllListElement() {
      List<ListElement> elements = new ArrayList<>();
      String query =  "SELECT " +
        BrandsEntry.COLUMN_NAME_ID + ", " +
        BrandsEntry.COLUMN_NAME_NAME +
        " FROM " + BrandsEntry.TABLE_NAME +
        " WHERE " + BrandsEntry.COLUMN_NAME_STATUS + " = " + Brand.STATUS_ACTIV +
        " ORDER BY " + BrandsEntry.COLUMN_NAME_POSITION + " ASC, " + BrandsEntry.COLUMN_NAME_NAME + " COLLATE NOCASE ASC;";

      Brand brand;

      Cursor cursor = db.rawQuery(query, null);
      if (cursor != null) {
        try  {
          if (cursor.moveToFirst()) {
            do {
              brand = new Brand(
                cursor.getLong(0),
                cursor.getString(1)
              );
              elements.add(brand);
            } while (cursor.moveToNext());
          }
        } finally {
          cursor.close();
        }
      }

      return elements;
    }

    /**
     * Returns null for an id of 0 or less, for no matching row, or when a column is missing from
     * the result.
     */
    public Brand get(long brandId) {
      Brand brand = null;

      if (brandId > 0) {
        String query =  "SELECT " +
          BrandsEntry.COLUMN_NAME_ID + ", " +
          BrandsEntry.COLUMN_NAME_NAME +
          " FROM " + BrandsEntry.TABLE_NAME +
          " WHERE " + BrandsEntry.COLUMN_NAME_ID + "=?";

        Cursor cursor = db.rawQuery(query, new String[] {""  + brandId});
        if (cursor != null) {
          try {
            if(cursor.getCount() > 0 && cursor.moveToFirst()){

              int columnIndexId = cursor.getColumnIndex(BrandsEntry.COLUMN_NAME_ID);
              int columnIndexName = cursor.getColumnIndex(BrandsEntry.COLUMN_NAME_NAME);
              if( columnIndexId >= 0  && columnIndexName >= 0){
                brand = new Brand(
                  cursor.getLong(columnIndexId),
                  cursor.getString(columnIndexName));
              }
            }
          } finally {
            cursor.close();
          }
        }
      }
      return brand;
    }
  }
  /**
   * Names used to build SQL; the key column is the custom "id" rather than BaseColumns' _ID.
   */
  public abstract static class BrandsEntry implements BaseColumns {
    public static final String TABLE_NAME = "brands";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_POSITION = "position";
  }
}
