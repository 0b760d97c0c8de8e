/*
 * Describes images attached to a part request and writes them to the request_images table. Image
 * holds a path marked as local or external, with the name set to that same path, plus a thumbnail
 * path and a position. RequestImagesTable.insertImage stores one Image under a request id and
 * opens no transaction itself, so Requests.insertRequest wraps a series of calls in one and rolls
 * them back together if any fails.
 */
package ro.daldalio.pieseauto.data;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ro.daldalio.pieseauto.database.DBTemplate;
import ro.daldalio.pieseauto.utils.ListElement;

public class Images {

    // Entry table
    public static abstract class RequestImagesEntry implements BaseColumns {
        public static final String TABLE_NAME            = "request_images";
        public static final String COLUMN_NAME_ID        = "id";
        public static final String COLUMN_NAME_NAME      = "name";
        public static final String COLUMN_NAME_PATH      = "path";
        public static final String COLUMN_NAME_PATH_THUMB = "path_thumb";
        public static final String COLUMN_NAME_POSITION   = "position";
        public static final String COLUMN_NAME_REQUEST_ID = "request_id";
        public static final String COLUMN_NAME_EXTERNAL_ID = "external_id";
    }
    
    static class RequestImagesTable extends DBTemplate {
        RequestImagesTable(Context context){
            super(context);
            this.setTable(RequestImagesEntry.TABLE_NAME);
        }
        
        /**
         * Returns true only when executeInsert gives a positive row id. Only the name, path,
         * thumbnail path, position and the given request id are written. Android's bindString
         * throws on a null value, so an image with no thumbnail path fails here; the exception is
         * reported to Crashlytics and false is returned.
         */
        boolean insertImage(Image image, long requestId) {
            try {
                SQLiteStatement sq = 
                        db.compileStatement("INSERT INTO "
                                +RequestImagesEntry.TABLE_NAME+" ("
                                +RequestImagesEntry.COLUMN_NAME_NAME+", "
                                +RequestImagesEntry.COLUMN_NAME_PATH+", "
                                +RequestImagesEntry.COLUMN_NAME_PATH_THUMB+", "
                                +RequestImagesEntry.COLUMN_NAME_POSITION+", "
                                +RequestImagesEntry.COLUMN_NAME_REQUEST_ID
                                +") VALUES (?,?,?,?,?)");
                sq.clearBindings();
                sq.bindString(1,image.getName());
                sq.bindString(2,image.getPath());
                sq.bindString(3,image.getThumbPath());
                sq.bindLong(4, image.getPosition());
                sq.bindLong(5, requestId);
                long res = sq.executeInsert();
                sq.close();
                return res > 0;
            } catch (Exception err) {
                FirebaseCrashlytics.getInstance().recordException(err);
            }
            return false;
        }
    }
    
    /**
     * A path passed to the constructor is treated as a local file, and the position orders the
     * image within its request.
     */
    public static class Image extends ListElement {
        long id;
        String name;
        boolean is_local;
        String path;
        String external_id;
        String thumb_path;
        int position;

        public Image(String path, int position) {
            this.setLocalPath(path);
            this.setPosition(position);
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getId(){
            return this.id;
        }

        public void setName(String name){
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        private void setIsLocal(boolean isLocal) {
            this.is_local = isLocal;
        }

        public boolean getIsLocal(){
            return this.is_local;
        }

        /**
         * Setting a path also overwrites the name with it and sets is_local, so whichever of
         * setLocalPath or setExternalPath ran last decides both the name and the flag.
         */
        void setLocalPath(String path) {
            this.path = path;
            this.setIsLocal(true);
            this.setName(path);
        }

        public void setExternalPath(String path) {
            this.path = path;
            this.setIsLocal(false);
            this.setName(path);
        }

        public String getPath() {
            return this.path;
        }

        public void setThumbPath(String path) {
            this.thumb_path = path;
        }

        public String getThumbPath() {
            return this.thumb_path;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public void setExternalId(String id) {
            this.external_id = id;
        }

        public String getExternalId() {
            return external_id;
        }
    }
}
