/*
 * Saves a part request to the local requests table together with its car and images.
 * RequestsTable.insertRequest first inserts the car through CarRequests.CarRequestsTable, then the
 * request row pointing to that car, then every image through Images.RequestImagesTable inside one
 * transaction; if the images fail, the request row is deleted again. Request is the in-memory form
 * carrying the written fields plus county and city names that are not stored here.
 */
package ro.daldalio.pieseauto.data;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import ro.daldalio.pieseauto.database.DBTemplate;
import ro.daldalio.pieseauto.utils.ListElement;

public class Requests {

    // Entry table
    public static abstract class RequestsEntry implements BaseColumns {
        public static final String TABLE_NAME = "requests";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_CAR_REQUEST_ID = "car_request_id";
        public static final String COLUMN_NAME_NEW            = "new";
        public static final String COLUMN_NAME_USED           = "used";
        public static final String COLUMN_NAME_COUNTY_ID      = "county_id";
        public static final String COLUMN_NAME_CITY_ID        = "city_id";
        public static final String COLUMN_NAME_USER_ID        = "user_id";
        public static final String COLUMN_NAME_STATUS         = "status";
        public static final String COLUMN_NAME_REMAKE_ID      = "remake_id";
    }

    public static class RequestsTable extends DBTemplate {
        /**
         * Kept so the helper tables for cars and images can be created with the same context.
         */
        Context myContext;
        public RequestsTable(Context context){
            super(context);
            myContext = context;
            this.setTable(RequestsEntry.TABLE_NAME);
        }

        /**
         * Returns true only when the request row and all its images were stored. A car is
         * required; a null car returns false at once.
         */
        public boolean insertRequest(Request request) {
            long insertedCarRequestId = -1;

            if (request.getCar() == null) {
                return false;
            }

            // The car is inserted only when its id is 0; for any other id insertedCarRequestId
            // stays -1 and the check below returns false, so no request row is written. The helper
            // table is opened before the insert and closed after it.
            if (request.getCar().getId() == 0) {
                CarRequests.CarRequestsTable carRequestsTable = new CarRequests.CarRequestsTable(myContext);
                carRequestsTable.open();
                insertedCarRequestId = carRequestsTable.insertCar(request.getCar());
                carRequestsTable.close();
            }
            // A -1 from insertCar is treated as failure, and nothing else has been written by this
            // method at that point.
            if (insertedCarRequestId == -1){
                return false;
            }
            SQLiteStatement sq = db.compileStatement("INSERT INTO " + Requests.RequestsEntry.TABLE_NAME
                    +" ("+RequestsEntry.COLUMN_NAME_ID+", "+
                    RequestsEntry.COLUMN_NAME_NAME+", "+
                    RequestsEntry.COLUMN_NAME_NEW+", "+
                    RequestsEntry.COLUMN_NAME_USED+", "+
                    RequestsEntry.COLUMN_NAME_COUNTY_ID+", "+
                    RequestsEntry.COLUMN_NAME_CITY_ID+", "+
                    RequestsEntry.COLUMN_NAME_CAR_REQUEST_ID+", "+
                    RequestsEntry.COLUMN_NAME_USER_ID+", "+
                    RequestsEntry.COLUMN_NAME_STATUS+", "+
                    RequestsEntry.COLUMN_NAME_REMAKE_ID+") VALUES (?,?,?,?,?,?,?,?,?,?)");
            sq.clearBindings();
            // The request's own id is bound explicitly, and the two booleans are stored as 1 or 0.
            sq.bindLong(1,request.getId());
            sq.bindString(2,request.getName());
            sq.bindLong(3,(request.getNew() ? 1 : 0));
            sq.bindLong(4,(request.getUsed() ? 1 : 0));
            sq.bindLong(5,request.getCountyId());
            sq.bindLong(6,request.getCityId());
            // The car row id just inserted, not the car object's id, links the request to its car.
            sq.bindLong(7,insertedCarRequestId);
            sq.bindLong(8,request.getUserId());
            sq.bindLong(9,request.getStatus());
            sq.bindLong(10,request.getRemakeId());

            long insertedRequestId  = -1;
            // executeInsert gives the new row id; a thrown exception is reported and leaves the id
            // at -1, which later makes the method return false.
            try {
                insertedRequestId = sq.executeInsert();
            } catch (Exception err){
                FirebaseCrashlytics.getInstance().recordException(err);
            }
            sq.close();

            boolean success = false;
            // With a null or empty image list, success stays true once the request row is in.
            if (insertedRequestId > 0) {
                success = true;
                if (request.getImages() != null && !request.getImages().isEmpty()) {
                    Images.RequestImagesTable imagesTable = new Images.RequestImagesTable(myContext);
                    imagesTable.open();
                    // All image inserts share one transaction, and the loop stops at the first
                    // false. Without setTransactionSuccessful, endTransaction rolls back the
                    // images already inserted: with three images where the second fails, the first
                    // is undone and none remain.
                    imagesTable.beginTransaction();
                    for (int i=0; i<request.getImages().size(); i++) {
                        success = imagesTable.insertImage(request.getImages().get(i), insertedRequestId);
                        if (!success) {
                            break;
                        }
                    }
                    if (success) {
                        imagesTable.setTransactionSuccessful();
                    }
                    imagesTable.endTransaction();
                    imagesTable.close();
                }

            }
            if (success) {
                return true;
            } else{
                // On image failure the request row just inserted is deleted by the same row id
                // that was used as request_id for its images.
                if (insertedRequestId > 0) {
                    db.delete(Requests.RequestsEntry.TABLE_NAME,
                            Requests.RequestsEntry.COLUMN_NAME_ID+" = "+insertedRequestId, null);
                }
            }
            return false;
        }
    }
    
    /**
     * Plain holder for one request; the county and city name getters return an empty string
     * instead of null.
     */
    public static class Request extends ListElement {
        /**
         * Status values: -1 inactive, 1 active, 2 solved.
         */
        public static int STATUS_INACTIVE = -1;
        public static int STATUS_ACTIVE = 1;
        public static int STATUS_SOLVE = 2;

        private long id;
        private String name;
        private CarRequests.CarRequest car;
        private boolean request_new;
        private boolean request_used;
        private String county_name;
        private long county_id;
        private String city_name;
        private long city_id;
        private List<Images.Image> images;
        private long user_id;
        private int status;
        private long remake_id;

        private int offers_new;
        private int offers_count;
        private long old_id;


        public void setId(long id){
            this.id = id;
        }
        public long getId(){
            return this.id;
        }

        public void setName(String name){
            this.name = name;
        }
        public String getName(){
            return this.name;
        }

        public void setCar(CarRequests.CarRequest car){
            this.car = car;
        }
        public CarRequests.CarRequest getCar(){
            return this.car;
        }

        public void setNew(boolean is_new){
            this.request_new = is_new;
        }
        public boolean getNew(){
            return this.request_new;
        }

        public void setUsed(boolean is_used){
            this.request_used = is_used;
        }
        public boolean getUsed(){
            return this.request_used;
        }

        public void setCountyId(long id){
            this.county_id = id;
        }
        public long getCountyId(){
            return this.county_id;
        }
        
        public void setCountyName(String name){
            this.county_name = name;
        }
        
        public String getCountyName(){
            return null ==county_name ? "":county_name;
        }

        public void setCityId(long id){
            this.city_id = id;
        }
        public long getCityId(){
            return this.city_id;
        }
        
        public void setCityName(String name){
            this.city_name = name;
        }
        
        public String getCityName(){
            return null ==city_name ? "":city_name;
        }

        public void setImages(List<Images.Image> images){
            this.images = images;
        }
        public List<Images.Image> getImages(){
            return this.images;
        }

        public void setUserId(long id) {
            user_id = id;
        }
        long getUserId(){
            return user_id;
        }

        public void setStatus(int status) {
            this.status = status;
        }
        int getStatus(){
            return this.status;
        }

        long getRemakeId(){
            return this.remake_id;
        }

        public void setOldId(long id) {
            this.old_id = id;
        }

        public long getOldId() {
            return old_id;
        }
    }
}
