/*
 * Local SQLite store of the cars a user has added, each with brand, model, year, variant, engine
 * and series. insertCar avoids duplicates by first looking for an identical car of the same user;
 * the list and count queries filter by user id; getCar joins the brands and models tables to fill
 * names and build a display label; deleteUserCar clears all cars of a user. CarRequest carries the
 * values, and its string getters turn null into "" so they can be bound and compared.
 */
package ro.daldalio.pieseauto.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import ro.daldalio.pieseauto.database.DBTemplate;
import ro.daldalio.pieseauto.utils.ListElement;

public class CarRequests {

  /**
   * Unset string getters return "", which keeps null out of bindString in insertCar, where a null
   * argument would throw.
   */
  public static class CarRequest extends ListElement {
    private long id;
    private String name;
    private long brand_id;
    private String brand_name;
    private long model_id;
    private String model_name;
    private int year;
    private String variant;
    private String engine;
    private String serie;
    private long user_id;

    @Override
    public void setId(long id) { this.id = id; }
    @Override
    public long getId() { return this.id; }


    @Override
    public void setName(String name) { this.name = name.trim(); }
    @Override
    public String getName() { return this.name == null ? "" : this.name; }

    public void setBrandId(long brand_id) { this.brand_id = brand_id; }
    public long getBrandId() { return this.brand_id; }

    public void setBrandName(String brand_name) { this.brand_name = brand_name; }
    public String getBrandName() { return this.brand_name == null ? "" : this.brand_name; }

    public void setModelId(long model_id) { this.model_id = model_id; }
    public long getModelId() { return this.model_id; }

    public void setModelName(String model_name) { this.model_name = model_name; }
    public String getModelName() { return this.model_name == null ? "" : this.model_name; }

    public void setYear(int year) { this.year = year; }
    public int getYear() { return this.year; }

    public void setVariant(String variant) { this.variant = variant; }
    public String getVariant() { return this.variant == null ? "" : this.variant; }

    public void setEngine(String engine) { this.engine = engine; }
    public String getEngine() { return this.engine == null ? "" : this.engine; }

    public void setSerie(String serie) { this.serie = serie; }
    public String getSerie() { return this.serie == null ? "" : this.serie; }

    public void setUserId(long user_id) { this.user_id = user_id; }
    long getUserId() { return user_id; }
  }

  public static class CarRequestsTable extends DBTemplate {
    public CarRequestsTable(Context context) {
      super(context);

      setTable(CarRequests.CarRequestsEntry.TABLE_NAME);
    }

    /**
     * Returns the id of an identical car already stored for this user, otherwise the new row id,
     * and -1 on failure. The check compares every field except name, so two cars that differ only
     * in name count as the same: with row 7 matching, 7 is returned and nothing is inserted.
     */
    public long insertCar(CarRequest carRequest) {

      long result = -1;

      //Verificam daca mai exista aceeasi masina
      Cursor cursor = db.rawQuery( "SELECT " +
        CarRequestsEntry.COLUMN_NAME_ID +
        " FROM " + CarRequestsEntry.TABLE_NAME +
        " WHERE "+
        " " + CarRequestsEntry.COLUMN_NAME_BRAND_ID                                   + " = ? AND "+
        " " + CarRequestsEntry.COLUMN_NAME_MODEL_ID                                   + " = ? AND "+
        " " + CarRequestsEntry.COLUMN_NAME_YEAR                                       + " = ? AND "+
        " " + CarRequestsEntry.COLUMN_NAME_VARIANT                                    + " = ? AND "+
        " " + CarRequestsEntry.COLUMN_NAME_ENGINE                                     + " = ? AND "+
        " " + CarRequestsEntry.COLUMN_NAME_SERIE                                      + " = ? AND "+
        " " + CarRequestsEntry.COLUMN_NAME_USER_ID                                    + " = ?",
        new String[] {"" + carRequest.getBrandId(), "" + carRequest.getModelId(), "" + carRequest.getYear(), carRequest.getVariant(), carRequest.getEngine(), carRequest.getSerie(), "" +  carRequest.getUserId()});

      if(cursor != null && cursor.moveToFirst()){
        int columnId = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_ID);
        // A match whose id column cannot be found sets 0, which skips the insert and ends as -1
        // below.
        if(columnId < 0){
          result = 0;
        } else {
          result = cursor.getLong(columnId);
        }
      }
      if (cursor != null) cursor.close();

      // Only inserts when the lookup found no row; an insert that fails leaves -1 from
      // executeInsert or from the caught exception.
      if( result == -1 ) {
        try{

          String DB_SQL_ADD_CAR_REQUEST = "INSERT INTO " +
            CarRequestsEntry.TABLE_NAME + " (" +
            CarRequestsEntry.COLUMN_NAME_NAME       + ", " +
            CarRequestsEntry.COLUMN_NAME_BRAND_ID   + ", " +
            CarRequestsEntry.COLUMN_NAME_MODEL_ID   + ", " +
            CarRequestsEntry.COLUMN_NAME_YEAR       + ", " +
            CarRequestsEntry.COLUMN_NAME_VARIANT    + ", " +
            CarRequestsEntry.COLUMN_NAME_ENGINE     + ", " +
            CarRequestsEntry.COLUMN_NAME_SERIE      + ", " +
            CarRequestsEntry.COLUMN_NAME_USER_ID    + ") VALUES" +
            " (?,?,?,?,?,?,?,?)";
          final SQLiteStatement insertStatement = db.compileStatement(DB_SQL_ADD_CAR_REQUEST);
          insertStatement.clearBindings();
          insertStatement.bindString(1, carRequest.getName());
          insertStatement.bindLong(2, carRequest.getBrandId());
          insertStatement.bindLong(3, carRequest.getModelId());
          insertStatement.bindLong(4, carRequest.getYear());
          insertStatement.bindString(5, carRequest.getVariant());
          insertStatement.bindString(6, carRequest.getEngine());
          insertStatement.bindString(7, carRequest.getSerie());
          insertStatement.bindLong(8, carRequest.getUserId());
          result = insertStatement.executeInsert();
          insertStatement.close();
        } catch (Exception e) {
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }

      // Folds 0 and every negative result into -1, so callers only need to test for a positive id.
      if( result > 0 ){
        return result;
      }

       return -1;
    }

    /**
     * Number of cars stored for the user, or 0 when the query gives no row or the "no" alias is
     * not found.
     */
    public int countAllListElement(long userId) {
      int count = 0;
      String query =  "SELECT count(*) as no FROM " + CarRequestsEntry.TABLE_NAME +
        " WHERE " + CarRequestsEntry.COLUMN_NAME_USER_ID + " = " + userId ;

      Cursor cursor = db.rawQuery(query, null);
      if (cursor != null) {
        try  {
          if (cursor.moveToFirst()) {
            int columnId = cursor.getColumnIndex("no");
            if(columnId >= 0){
              count = cursor.getInt(columnId);
            }
          }
        } finally {
          cursor.close();
        }
      }

      return count;
    }

    /**
     * Only id, name and user id are filled; the other fields keep their defaults, so the string
     * getters return "" and the numeric ones 0. Rows come in ascending id order.
     */
    public List<ListElement> getAllListElement(long userId) {
      List<ListElement> elements = new ArrayList<>();
      String query =  "SELECT " +
        CarRequestsEntry.COLUMN_NAME_ID + ", " +
        CarRequestsEntry.COLUMN_NAME_NAME + ", " +
        CarRequestsEntry.COLUMN_NAME_USER_ID +
                " FROM " + CarRequestsEntry.TABLE_NAME +
        " WHERE " + CarRequestsEntry.COLUMN_NAME_USER_ID + " = " + userId + " " +
        " ORDER BY " +  CarRequestsEntry.COLUMN_NAME_ID + " ;";
      Cursor cursor = db.rawQuery(query, null);
      if(cursor != null && cursor.moveToFirst()){
        CarRequest carRequest;
        do{
          carRequest = new CarRequest();
          int columnId = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_ID);
          if(columnId >= 0){
            carRequest.setId(cursor.getLong(columnId));
          }
          columnId = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_NAME);
          if(columnId >= 0){
            carRequest.setName(cursor.getString(columnId));
          }
          columnId = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_USER_ID);
          if(columnId >= 0){
            carRequest.setUserId(cursor.getLong(columnId));
          }
          elements.add(carRequest);
        } while(cursor.moveToNext());
      }
      if (cursor != null) cursor.close();


      return elements;
    }

    /**
     * Returns null when the id matches no row. Because both joins are INNER, a car whose brand or
     * model row is absent also gives null. The models join reuses the brands "name" constant, so
     * the models table must also call that column "name".
     */
    public CarRequest getCar(long car_request_id) {

      CarRequest carRequest = null;
        String query =  "SELECT " +
          CarRequestsEntry.TABLE_NAME + ".*, " +
          Brands.BrandsEntry.TABLE_NAME + "." + Brands.BrandsEntry.COLUMN_NAME_NAME + " as brand_name, " +
          "models." + Brands.BrandsEntry.COLUMN_NAME_NAME + " as model_name " +
          " FROM " + CarRequestsEntry.TABLE_NAME +
          " INNER JOIN " + Brands.BrandsEntry.TABLE_NAME + " ON " + CarRequestsEntry.TABLE_NAME + "." + CarRequestsEntry.COLUMN_NAME_BRAND_ID + " = " + Brands.BrandsEntry.TABLE_NAME + "." + Brands.BrandsEntry.COLUMN_NAME_ID +
          " INNER JOIN models ON " + CarRequestsEntry.TABLE_NAME + "." + CarRequestsEntry.COLUMN_NAME_MODEL_ID + " = models.id" +
          " WHERE "+ CarRequestsEntry.TABLE_NAME + "." + CarRequestsEntry.COLUMN_NAME_ID + "=?";


        Cursor cursor = db.rawQuery(query, new String[] {""  + car_request_id});
        if (cursor != null) {
          try {
            if(cursor.getCount() > 0 && cursor.moveToFirst()){
              int columnIndex;

              carRequest = new CarRequest();

              // The joined names are aliased as brand_name and model_name so getColumnIndex finds
              // them apart from car_requests.name.
              if((columnIndex = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_ID)) >= 0){
                carRequest.setId(cursor.getLong(columnIndex));
              }
              if((columnIndex = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_NAME)) >= 0){
                carRequest.setName(cursor.getString(columnIndex));
              }
              if((columnIndex = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_BRAND_ID)) >= 0){
                carRequest.setBrandId(cursor.getLong(columnIndex));
              }
              if((columnIndex = cursor.getColumnIndex("brand_name")) >= 0){
                carRequest.setBrandName(cursor.getString(columnIndex));
              }
              if((columnIndex = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_MODEL_ID)) >= 0){
                carRequest.setModelId(cursor.getLong(columnIndex));
              }
              if((columnIndex = cursor.getColumnIndex("model_name")) >= 0){
                carRequest.setModelName(cursor.getString(columnIndex));
              }
              if((columnIndex = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_ENGINE)) >= 0){
                carRequest.setEngine(cursor.getString(columnIndex));
              }
              if((columnIndex = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_SERIE)) >= 0){
                carRequest.setSerie(cursor.getString(columnIndex));
              }
              if((columnIndex = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_USER_ID)) >= 0){
                carRequest.setUserId(cursor.getLong(columnIndex));
              }
              if((columnIndex = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_VARIANT)) >= 0){
                carRequest.setVariant(cursor.getString(columnIndex));
              }
              if((columnIndex = cursor.getColumnIndex(CarRequestsEntry.COLUMN_NAME_YEAR)) >= 0){
                carRequest.setYear(cursor.getInt(columnIndex));
              }
              // The stored name is replaced by brand, model, year, variant and engine; for
              // "BrandX", "ModelY", 2010, an empty variant and "1.4" the label is "BrandX ModelY
              // 2010  1.4", with a double space where the variant is empty.
              carRequest.setName(carRequest.getBrandName() + " " + carRequest.getModelName() + " " + carRequest.getYear() + " " + carRequest.getVariant() + " " + carRequest.getEngine());
            }
          } finally {
            cursor.close();
          }
        }

      return carRequest;
    }

    /**
     * Removes every car of the user; a failure is reported to Crashlytics and not thrown.
     */
    public void deleteUserCar(long userId) {
      try {
        db.delete(CarRequestsEntry.TABLE_NAME, CarRequestsEntry.COLUMN_NAME_USER_ID + " = " + userId, null);
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }
  }

  /**
   * Column names shared by the dedup lookup, the insert and the join in getCar.
   */
  public abstract static class CarRequestsEntry implements BaseColumns {
    public static final String TABLE_NAME = "car_requests";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_BRAND_ID = "brand_id";
    public static final String COLUMN_NAME_MODEL_ID = "model_id";
    public static final String COLUMN_NAME_YEAR = "year";
    public static final String COLUMN_NAME_VARIANT = "variant";
    public static final String COLUMN_NAME_ENGINE = "engine";
    public static final String COLUMN_NAME_SERIE = "serie";
    public static final String COLUMN_NAME_USER_ID = "user_id";
  }
}
