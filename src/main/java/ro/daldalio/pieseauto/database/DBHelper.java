/*
 * Defines the app's local SQLite database. On a first install, onCreate builds the full version-2
 * schema of ten tables and one index. On an existing version-1 database, onUpgrade adds the
 * position columns to brands and models instead. SQLiteOpenHelper picks the path by comparing the
 * stored version with DATABASE_VERSION, so both paths must end at the same schema.
 */
package ro.daldalio.pieseauto.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "pieseauto.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, with the stored
     * version as oldVersion. onCreate runs only when the database file does not exist yet.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Kept only so onUpgrade can reach UtilsPreferences.
     */
    private Context context;

    private static final String SQL_CREATE_BRANDS = "CREATE TABLE brands ( id INTEGER PRIMARY KEY " +
            ", name TEXT " +
            ", status INTEGER " +
            ", position INTEGER " +
            " )";

    private static final String SQL_CREATE_MODELS = "CREATE TABLE models ( id INTEGER PRIMARY KEY " +
            ", brands_id INTEGER " +
            ", name TEXT " +
            ", status INTEGER " +
            ", year_start INTEGER " +
            ", year_end INTEGER " +
            ", position INTEGER " +
            " )";
    private static final String SQL_CREATE_COUNTIES = "CREATE TABLE counties ( id INTEGER PRIMARY KEY " +
            ", name TEXT " +
            ", status INTEGER " +
            " )";

    private static final String SQL_CREATE_CITIES = "CREATE TABLE cities ( id INTEGER PRIMARY KEY " +
            ", counties_id INTEGER " +
            ", name TEXT " +
            ", status INTEGER " +
            " )";

    /**
     * Unlike the lookup tables above, rows here get their ids from AUTOINCREMENT, so SQLite never
     * reuses the id of a deleted row.
     */
    private static final String SQL_CREATE_CAR_REQUESTS = "CREATE TABLE car_requests ( id INTEGER PRIMARY KEY AUTOINCREMENT " +
            ", name TEXT " +
            ", brand_id INTEGER " +
            ", model_id INTEGER " +
            ", year INTEGER " +
            ", variant TEXT " +
            ", engine TEXT " +
            ", serie TEXT " +
            ", user_id INTEGER " +
            " )";

    private static final String SQL_CREATE_CAR_REQUESTS_INDEX = "CREATE INDEX car_requests_idx ON car_requests(brand_id, model_id, year " +
            ")";


    private static final String SQL_CREATE_REQUEST_IMAGES = "CREATE TABLE request_images ( id INTEGER PRIMARY KEY AUTOINCREMENT " +
            ", name TEXT " +
            ", path TEXT " +
            ", path_thumb TEXT " +
            ", position INTEGER " +
            ", request_id INTEGER " +
            " )";


    /**
     * An insert that leaves out remake_id gets 0.
     */
    private static final String SQL_CREATE_REQUESTS = "CREATE TABLE requests ( id INTEGER PRIMARY KEY " +
            ", name TEXT " +
            ", new INTEGER " +
            ", used INTEGER " +
            ", county_id INTEGER " +
            ", city_id INTEGER " +
            ", car_request_id INTEGER " +
            ", user_id INTEGER " +
            ", status INTEGER " +
            ", remake_id INTEGER DEFAULT 0 " +
            ")";

    /**
     * Columns declared with DEFAULT, such as last_update, show_three_steps and notification_type,
     * take those values when an insert omits them.
     */
    private static final String SQL_CREATE_USERS = "CREATE TABLE users ( id INTEGER PRIMARY KEY " +
            ", username TEXT " +
            ", email TEXT " +
            ", token TEXT " +
            ", phone TEXT " +
            ", phone2 TEXT " +
            ", phone3 TEXT " +
            ", phone4 TEXT " +
            ", status INTEGER " +
            ", last_update INTEGER DEFAULT 0" +
            ", lang TEXT " +
            ", show_three_steps INTEGER DEFAULT 1" +
            ", show_ratings_alert INTEGER DEFAULT 1" +
            ", firstname TEXT" +
            ", lastname TEXT" +
            ", address TEXT" +
            ", county_id INTEGER " +
            ", city_id INTEGER " +
            ", postal_code TEXT" +
            ", notification_type INTEGER DEFAULT 3" +
            ", user_id INTEGER" +
            ", get_car_from_server INTEGER DEFAULT 1 " +
            ")";

    private static final String SQL_CREATE_CURRENCIES = "CREATE TABLE currencies ( id INTEGER PRIMARY KEY " +
            ", name TEXT " +
            ", status INTEGER " +
            " )";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The create statements already include position in brands and models, so a fresh database
     * never needs the version-2 ALTER statements.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_BRANDS);
        db.execSQL(SQL_CREATE_MODELS);
        db.execSQL(SQL_CREATE_COUNTIES);
        db.execSQL(SQL_CREATE_CITIES);
        db.execSQL(SQL_CREATE_CAR_REQUESTS);
        // The index must follow the car_requests table because it names that table. The other
        // tables declare no foreign keys, so their order does not matter.
        db.execSQL(SQL_CREATE_CAR_REQUESTS_INDEX);
        db.execSQL(SQL_CREATE_CURRENCIES);
        db.execSQL(SQL_CREATE_USERS);
        db.execSQL(SQL_CREATE_REQUESTS);
        db.execSQL(SQL_CREATE_REQUEST_IMAGES);
    }


    private static final String SQL_ALTER_BRANDS_ADD_POSITION = "ALTER TABLE brands ADD COLUMN position INTEGER";
    private static final String SQL_ALTER_MODELS_ADD_POSITION = "ALTER TABLE models ADD COLUMN position INTEGER";

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 file lacks the position columns. Running these ALTERs on a database built by
        // onCreate would fail with a duplicate column error, which is why they sit behind this
        // check.
        if (oldVersion < 2) {
            //Adaugat campul position in tabelele brands si models
            db.execSQL(SQL_ALTER_BRANDS_ADD_POSITION);
            db.execSQL(SQL_ALTER_MODELS_ADD_POSITION);

            // Resets the stored last-update value to 0 after the schema change.
            UtilsPreferences.setLastUpdate(context, 0L);
        }
    }
}
