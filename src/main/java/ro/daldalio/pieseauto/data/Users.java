/*
 * Keeps the app's user record in a local SQLite table named "users" and reads it back. UsersEntry
 * names the table and its columns, User holds one row in memory, and UsersTable moves User objects
 * in and out through the db handle it inherits from DBTemplate. insertOrUpdate saves in two
 * passes: it first writes name, token, email and lang and settles the row id, then writes only the
 * other fields that carry a value. setLoggedUser marks one row as logged in by its token, and
 * getLoggedUser rebuilds a User from that row. Database exceptions are reported to Crashlytics and
 * turned into false, 0 or null results.
 */
package ro.daldalio.pieseauto.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ro.daldalio.pieseauto.database.DBTemplate;
import ro.daldalio.pieseauto.utils.ListElement;

/**
 * Holds no state of its own; it only groups the column names, the record type and the table
 * accessor.
 */
public class Users {

    public Users() {
    }

    /**
     * The code uses its own "id" column, not the "_id" that BaseColumns supplies. The phone
     * columns are written and read by adding the suffix 2, 3 or 4 to "phone", so those four names
     * must keep that pattern.
     */
    public static abstract class UsersEntry implements BaseColumns {
        public static final String TABLE_NAME = "users";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_NAME = "username";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_PHONE = "phone";
        public static final String COLUMN_NAME_PHONE2 = "phone2";
        public static final String COLUMN_NAME_PHONE3 = "phone3";
        public static final String COLUMN_NAME_PHONE4 = "phone4";
        public static final String COLUMN_NAME_LAST_UPDATE = "last_update";
        public static final String COLUMN_NAME_TOKEN = "token";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_LANG = "lang";
        public static final String COLUMN_NAME_SHOW_3_STEPS = "show_three_steps";
        public static final String COLUMN_NAME_SHOW_RATINGS_ALERT = "show_ratings_alert";
        public static final String COLUMN_NAME_FIRSTNAME = "firstname";
        public static final String COLUMN_NAME_LASTNAME = "lastname";
        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_NAME_COUNTY_ID = "county_id";
        public static final String COLUMN_NAME_CITY_ID = "city_id";
        public static final String COLUMN_NAME_POSTAL_CODE = "postal_code";
        public static final String COLUMN_NAME_NOTIFICATIONS_TYPE = "notification_type";
        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_GET_CAR_FROM_SERVER = "get_car_from_server";
    }


    /**
     * A zero number or a null string in a field means "not set" when the object is saved, so
     * insertOrUpdate skips that field.
     */
    public static class User extends ListElement {
        /**
         * Both values are nonzero so that insertOrUpdate writes either one, while 0 stays free to
         * mean "unset".
         */
        public static final int STATUS_LOGOUT = -1;
        public static final int STATUS_LOGIN = 1;

        /**
         * A value of 0 matches none of these constants and means "unset", so insertOrUpdate does
         * not save it.
         */
        public static final int NOTIFICATION_TYPE_IN_APP = 1;
        public static final int NOTIFICATION_TYPE_IN_EMAIL = 2;
        public static final int NOTIFICATION_TYPE_IN_BOTH = 3;

        private long id;
        private String name;
        private String email;
        private String token;
        private String phone;
        private String phone2;
        private String phone3;
        private String phone4;
        private int status;
        private long last_update;
        private String lang;
        private String password;
        /**
         * Holds three states: 0 means never set, 1 means on and -1 means off. The setter only
         * produces 1 or -1, so once it has been called the value is always saved.
         */
        private int show_three_steps = 0;
        private int show_ratings_alert = 0;
        private String firstname;
        private String lastname;
        private String address;
        private long county_id;
        private String county_name;
        private long city_id;
        private String city_name;
        private String postal_code;
        private int notification_type;
        /**
         * UsersTable neither stores nor loads this flag; it lives only on the object.
         */
        private boolean change = false;
        /**
         * Only positive values reach the database, so the default 0 leaves the stored column
         * untouched.
         */
        private long user_id = 0;
        /**
         * Defaults to true. insertOrUpdate never writes it; it is stored only through
         * UsersTable.setGetCarFromServer and filled in by getLoggedUser.
         */
        private boolean get_car_from_server = true;

        @Override
        public void setId(long id) {
            this.id = id;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return this.name;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getEmail() {
            return this.email;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }

        /**
         * Slots 2, 3 and 4 go to their own fields. Slot 1 and any other number, such as 0 or 5,
         * overwrite the primary phone.
         */
        public void setPhone(String phone, int slot) {
            switch (slot) {
                case 2:
                    this.phone2 = phone;
                    break;
                case 3:
                    this.phone3 = phone;
                    break;
                case 4:
                    this.phone4 = phone;
                    break;
                case 1:
                default: {
                    this.phone = phone;
                }
            }
        }

        /**
         * Uses the same slot mapping as setPhone. UsersTable only passes slots 1 to 4.
         */
        public String getPhone(int slot) {
            switch (slot) {
                case 2:
                    return this.phone2;
                case 3:
                    return this.phone3;
                case 4:
                    return this.phone4;
                case 1:
                default:
                    return this.phone;
            }
        }

        public void setStatus(int status) {
            this.status = status;
        }

        /**
         * Package-private and widened to long; insertOrUpdate uses it to skip a status of 0.
         */
        long getStatus() {
            return this.status;
        }

        void setLastUpdate(long last_update) {
            this.last_update = last_update;
        }

        long getLastUpdate() {
            return last_update;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public String getLang() {
            return this.lang;
        }

        /**
         * Maps the flag to 1 or -1 and never to 0, so a flag that has been set is always saved.
         */
        public void setShow3Steps(boolean set) {
            this.show_three_steps = (set ? 1 : -1);
        }

        public int getShow3Steps() {
            return show_three_steps;
        }

        public void setShowRatingsAlert(boolean set) {
            this.show_ratings_alert = (set ? 1 : -1);
        }

        public int getShowRatingsAlert() {
            return show_ratings_alert;
        }

        public void setFirstName(String firstname) {
            this.firstname = firstname;
        }

        public String getFirstName() {
            return this.firstname;
        }

        public void setLastName(String lastname) {
            this.lastname = lastname;
        }

        public String getLastName() {
            return this.lastname;
        }

        /**
         * Null parts become empty strings, and trim drops the leftover space. For example, "Ana"
         * with a null last name gives "Ana " and then "Ana"; two null names give "".
         */
        public String getFullName() {
            return ((firstname == null ? "" : firstname) + " " + (lastname == null ? "" : lastname)).trim();
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return this.address;
        }

        public void setCountyId(long county_id) {
            this.county_id = county_id;
        }

        public long getCountyId() {
            return county_id;
        }

        public void setCountyName(String county_name) {
            this.county_name = county_name;
        }

        public String getCountyName() {
            return county_name;
        }

        public void setCityId(long city_id) {
            this.city_id = city_id;
        }

        public long getCityId() {
            return city_id;
        }

        public void setCityName(String city_name) {
            this.city_name = city_name;
        }

        public String getCityName() {
            return city_name;
        }

        public void setPostalCode(String postal_code) {
            this.postal_code = postal_code;
        }

        public String getPostalCode() {
            return postal_code;
        }

        /**
         * Each non-null city or county name is added after ", ". Address "Str. Mare 1", city
         * "Deva" and county "Hunedoara" give "Str. Mare 1, Deva, Hunedoara". With every part null
         * the result is "".
         */
        public String getFullAddress() {
            return (address == null ? "" : address) +
                    (city_name == null ? "" : ", " + city_name) +
                    (county_name == null ? "" : ", " + county_name);
        }

        public void setNotificationType(int notification_type) {
            this.notification_type = notification_type;
        }

        public int getNotificationType() {
            return notification_type;
        }

        public void setChange(boolean change) {
            this.change = change;
        }

        public boolean getChange() {
            return change;
        }

        /**
         * No UsersTable method writes or reads a password column; this value stays on the object.
         */
        public void setPassword(String password) {
            this.password = password;
        }

        public String getPassword() {
            return password;
        }

        public void setUserId(long user_id) {
            this.user_id = user_id;
        }

        public long getUserId() {
            return user_id;
        }

        /**
         * Package-private; getLoggedUser calls it with the stored column compared to 1.
         */
        void setGetCarFromServer(boolean get_car_from_server) {
            this.get_car_from_server = get_car_from_server;
        }

        public boolean getGetCarFromServer() {
            return get_car_from_server;
        }
    }

    /**
     * setTable binds this accessor to the users table. Every method below goes through the
     * inherited db handle.
     */
    public static class UsersTable extends DBTemplate {
        public UsersTable(Context context) {
            super(context);
            setTable(UsersEntry.TABLE_NAME);
        }

        /**
         * Runs in two phases. Phase one chooses a statement: an id of 0 gets a four-column INSERT
         * OR REPLACE, and SQLite assigns the id. A nonzero id whose row exists gets an UPDATE by
         * id. A nonzero id with no row gets an INSERT OR REPLACE that also writes that id. Phase
         * two runs only when phase one produced a positive id, and it writes the optional fields.
         */
        public User insertOrUpdate(User item) {
            // Stays 0 when the statement throws or the UPDATE matches no row; either case skips
            // phase two.
            long id = 0;
            // 0 means the statement runs through executeInsert and 1 means it runs through
            // executeUpdateDelete. Only the UPDATE branch sets 1.
            int action = 0;

            String query;
            if (item.getId() == 0) {
                query = "INSERT OR REPLACE INTO " + UsersEntry.TABLE_NAME + " (" + UsersEntry.COLUMN_NAME_NAME +
                        ", " + UsersEntry.COLUMN_NAME_TOKEN + ", " + UsersEntry.COLUMN_NAME_EMAIL + ", " + UsersEntry.COLUMN_NAME_LANG +
                        ") VALUES (?,?,?,?)";

            } else {
                // Only the existence of a row matters here; the cursor is closed as soon as the
                // branch has been chosen.
                Cursor cursor = db.rawQuery("SELECT " + UsersEntry.TABLE_NAME + ".* FROM " + UsersEntry.TABLE_NAME +
                        " WHERE " + UsersEntry.TABLE_NAME + "." + UsersEntry.COLUMN_NAME_ID + "=?", new String[]{item.getId() + ""});

                if (cursor != null && cursor.moveToFirst()) {
                    query = "UPDATE " + UsersEntry.TABLE_NAME + " SET " + UsersEntry.COLUMN_NAME_NAME + " = ? , " +
                            UsersEntry.COLUMN_NAME_TOKEN + " = ? , " + UsersEntry.COLUMN_NAME_EMAIL + " = ? , " +
                            UsersEntry.COLUMN_NAME_LANG + " = ? " +
                            " WHERE " + UsersEntry.COLUMN_NAME_ID + " = ? ";

                    action = 1;
                } else {
                    query = "INSERT OR REPLACE INTO " + UsersEntry.TABLE_NAME + " (" + UsersEntry.COLUMN_NAME_NAME +
                            ", " + UsersEntry.COLUMN_NAME_TOKEN + ", " + UsersEntry.COLUMN_NAME_EMAIL + ", " + UsersEntry.COLUMN_NAME_LANG +
                            ", " + UsersEntry.COLUMN_NAME_ID + ") VALUES (?,?,?,?,?)";
                }
                if (cursor != null)
                    cursor.close();
            }

            try {
                // All three statement shapes list name, token, email and lang at placeholders 1 to
                // 4 in the same order. Placeholder 5 is the id both in the UPDATE's WHERE clause
                // and in the five-column INSERT.
                SQLiteStatement stmt = db.compileStatement(query);
                stmt.clearBindings();

                // bindObjectToProgram binds a null value as SQL NULL. Unlike the fields in phase
                // two, these four columns are always written, so a null name clears the stored
                // one.
                DatabaseUtils.bindObjectToProgram(stmt, 1, item.getName());
                DatabaseUtils.bindObjectToProgram(stmt, 2, item.getToken());
                DatabaseUtils.bindObjectToProgram(stmt, 3, item.getEmail());
                DatabaseUtils.bindObjectToProgram(stmt, 4, item.getLang());

                // The four-column INSERT used for id 0 has no fifth placeholder, so the id is
                // bound only when it is positive.
                if (item.getId() > 0)
                    stmt.bindLong(5, item.getId());

                if (action == 0) {
                    // executeInsert returns the new row id, or -1 on failure. Because -1 fails the
                    // id > 0 check below, phase two is skipped on failure.
                    id = stmt.executeInsert();
                } else {
                    // An UPDATE that changes no row leaves id at 0, so the item's id is not
                    // confirmed and phase two does not run.
                    if (stmt.executeUpdateDelete() > 0) {
                        id = item.getId();
                    }
                }
                stmt.close();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // From here on, id is the row's key. It is copied onto the item, so a newly inserted
            // User learns its database id.
            if (id > 0) {
                item.setId(id);

                // Only values that are set go into cv: strings that are not null and numbers that
                // are not 0. A null address or a county id of 0 therefore leaves the stored value
                // as it was, and this method cannot clear those columns.
                ContentValues cv = new ContentValues();
                boolean hasData = false;
                //for phone
                for (int i = 1; i < 5; i++) {
                    if (item.getPhone(i) != null) {
                        cv.put(UsersEntry.COLUMN_NAME_PHONE + (i == 1 ? "" : i), item.getPhone(i));
                        hasData = true;
                    }
                }
                // A status of 0 is skipped. STATUS_LOGOUT (-1) and STATUS_LOGIN (1) are both
                // written.
                if (item.getStatus() != 0) {
                    cv.put(UsersEntry.COLUMN_NAME_STATUS, item.getStatus());
                    hasData = true;
                }
                if (item.getLastUpdate() != 0) {
                    cv.put(UsersEntry.COLUMN_NAME_LAST_UPDATE, item.getLastUpdate());
                    hasData = true;
                }
                // getShow3Steps is 0 only if setShow3Steps was never called. A stored 0 therefore
                // survives until the flag is set on the object.
                if (item.getShow3Steps() != 0) {
                    cv.put(UsersEntry.COLUMN_NAME_SHOW_3_STEPS, item.getShow3Steps());
                    hasData = true;
                }
                if (item.getShowRatingsAlert() != 0) {
                    cv.put(UsersEntry.COLUMN_NAME_SHOW_RATINGS_ALERT, item.getShowRatingsAlert());
                    hasData = true;
                }
                if (item.getFirstName() != null) {
                    cv.put(UsersEntry.COLUMN_NAME_FIRSTNAME, item.getFirstName());
                    hasData = true;
                }
                if (item.getLastName() != null) {
                    cv.put(UsersEntry.COLUMN_NAME_LASTNAME, item.getLastName());
                    hasData = true;
                }
                if (item.getAddress() != null) {
                    cv.put(UsersEntry.COLUMN_NAME_ADDRESS, item.getAddress());
                    hasData = true;
                }
                if (item.getCountyId() != 0) {
                    cv.put(UsersEntry.COLUMN_NAME_COUNTY_ID, item.getCountyId());
                    hasData = true;
                }
                if (item.getCityId() != 0) {
                    cv.put(UsersEntry.COLUMN_NAME_CITY_ID, item.getCityId());
                    hasData = true;
                }
                if (item.getPostalCode() != null) {
                    cv.put(UsersEntry.COLUMN_NAME_POSTAL_CODE, item.getPostalCode());
                    hasData = true;
                }
                if (item.getNotificationType() != 0) {
                    cv.put(UsersEntry.COLUMN_NAME_NOTIFICATIONS_TYPE, item.getNotificationType());
                    hasData = true;
                }

                // Only a positive user id is written; zero and negative values are skipped.
                if (item.getUserId() > 0) {
                    cv.put(UsersEntry.COLUMN_NAME_USER_ID, item.getUserId());
                    hasData = true;
                }

                // SQLiteDatabase.update throws on empty ContentValues, so the second update runs
                // only when at least one field was added.
                if (hasData) {
                    try {
                        db.update(UsersEntry.TABLE_NAME, cv, UsersEntry.COLUMN_NAME_ID + " = ?", new String[]{id + ""});
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            // Returns the same object it was given. A new item whose insert failed still has id 0,
            // so callers can detect the failure by checking getId().
            return item;
        }


        //UPDATE FUNCTIONS
        public boolean setUserStatus(long id, int status) {
            // Changes one column by id. It returns true only when exactly one row changed; no
            // matching row, or an exception, gives false.
            ContentValues content = new ContentValues();
            content.put(UsersEntry.COLUMN_NAME_STATUS, status);
            try {
                if (db.update(UsersEntry.TABLE_NAME, content, UsersEntry.COLUMN_NAME_ID + " = ?", new String[]{id + ""}) == 1) {
                    return true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return false;
        }

        /**
         * Stores the int exactly as given. getLoggedUser treats only 1 as on, so 0, -1 or any
         * other value reads back as off.
         */
        public boolean setUserShow3Steps(long id, int status) {
            ContentValues content = new ContentValues();
            content.put(UsersEntry.COLUMN_NAME_SHOW_3_STEPS, status);
            try {
                if (db.update(UsersEntry.TABLE_NAME, content, UsersEntry.COLUMN_NAME_ID + " = ?", new String[]{id + ""}) == 1) {
                    return true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return false;
        }

        /**
         * Stores 1 or -1, matching the way getLoggedUser reads the column: only 1 is taken as
         * true.
         */
        public boolean setGetCarFromServer(long id, boolean getcar) {
            ContentValues content = new ContentValues();
            content.put(UsersEntry.COLUMN_NAME_GET_CAR_FROM_SERVER, getcar ? 1 : -1);
            try {
                if (db.update(UsersEntry.TABLE_NAME, content, UsersEntry.COLUMN_NAME_ID + " = ?", new String[]{id + ""}) == 1) {
                    return true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return false;
        }

        public boolean setUserShowRatingsAlert(long id, int status) {
            ContentValues content = new ContentValues();
            content.put(UsersEntry.COLUMN_NAME_SHOW_RATINGS_ALERT, status);
            try {
                if (db.update(UsersEntry.TABLE_NAME, content, UsersEntry.COLUMN_NAME_ID + " = ?", new String[]{id + ""}) == 1) {
                    return true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return false;
        }

        /**
         * setLoggedUser looks rows up by this token, so a row must have the right token before it
         * can be marked as logged in.
         */
        public boolean setUserToken(long id, String token) {
            ContentValues content = new ContentValues();
            content.put(UsersEntry.COLUMN_NAME_TOKEN, token);
            try {
                if (db.update(UsersEntry.TABLE_NAME, content, UsersEntry.COLUMN_NAME_ID + " = ?", new String[]{id + ""}) == 1) {
                    return true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return false;
        }

        /**
         * First marks every row as logged out, then marks as logged in the row whose token
         * matches. Clearing first means getLoggedUser, which reads only the first row with status
         * 1, finds the new user. The two updates are not wrapped together, so when no row has the
         * token, every user is left logged out and false is returned. Exactly one matching row
         * gives true.
         */
        public boolean setLoggedUser(String token) {
            ContentValues content = new ContentValues();
            content.put(UsersEntry.COLUMN_NAME_STATUS, User.STATUS_LOGOUT);
            try {
                db.update(UsersEntry.TABLE_NAME, content, null, null);

                content.clear();
                content.put(UsersEntry.COLUMN_NAME_STATUS, User.STATUS_LOGIN);
                if (db.update(UsersEntry.TABLE_NAME, content, UsersEntry.COLUMN_NAME_TOKEN + " = ?", new String[]{token}) == 1) {
                    return true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return false;
        }

        /**
         * The LEFT JOINs add the county and city names under aliases. A user whose county or city
         * id matches no row still comes back, with that name null. Returns null when no row has
         * status 1; when several rows do, only the first is read.
         */
        public User getLoggedUser() {
            User result = null;
            Cursor cursor = db.rawQuery("SELECT " + UsersEntry.TABLE_NAME + ".* , counties.name as county_name , " +
                    "cities.name as city_name " +
                    " FROM " + UsersEntry.TABLE_NAME +
                    " LEFT JOIN counties ON " + UsersEntry.TABLE_NAME + "." + UsersEntry.COLUMN_NAME_COUNTY_ID +
                    " = counties.id " +
                    " LEFT JOIN cities ON " + UsersEntry.TABLE_NAME + "." + UsersEntry.COLUMN_NAME_CITY_ID +
                    " = cities.id " +
                    " WHERE " + UsersEntry.TABLE_NAME + "." + UsersEntry.COLUMN_NAME_STATUS + "=?", new String[]{"" + User.STATUS_LOGIN});


            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = new User();

                        // getColumnIndex returns -1 for a column the result does not contain. Each
                        // field is then skipped and keeps its default, so a missing column does
                        // not stop the read.
                        int column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_ID);
                        if (column >= 0)
                            result.setId(cursor.getLong(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_NAME);
                        if (column >= 0)
                            result.setName(cursor.getString(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_EMAIL);
                        if (column >= 0)
                            result.setEmail(cursor.getString(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_TOKEN);
                        if (column >= 0)
                            result.setToken(cursor.getString(column));
                        // Reads the four phone columns with the same suffix pattern insertOrUpdate
                        // uses to write them.
                        for (int i = 1; i < 5; i++) {
                            column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_PHONE + (i == 1 ? "" : i));
                            if (column >= 0)
                                result.setPhone(cursor.getString(column), i);
                        }
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_STATUS);
                        if (column >= 0)
                            result.setStatus(cursor.getInt(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_LAST_UPDATE);
                        if (column >= 0)
                            result.setLastUpdate(cursor.getLong(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_LANG);
                        if (column >= 0)
                            result.setLang(cursor.getString(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_SHOW_3_STEPS);
                        // A stored 1 becomes true, which the setter stores as 1. Any other value
                        // becomes false and is stored as -1. So a row holding 0 comes back as -1,
                        // and the next insertOrUpdate of this object writes -1 into the column.
                        if (column >= 0)
                            result.setShow3Steps(cursor.getInt(column) == 1);
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_SHOW_RATINGS_ALERT);
                        if (column >= 0)
                            result.setShowRatingsAlert(cursor.getInt(column) == 1);
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_FIRSTNAME);
                        if (column >= 0)
                            result.setFirstName(cursor.getString(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_LASTNAME);
                        if (column >= 0)
                            result.setLastName(cursor.getString(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_ADDRESS);
                        if (column >= 0)
                            result.setAddress(cursor.getString(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_COUNTY_ID);
                        // The id is read with getInt and widened to long when stored on the
                        // object. The same is done for the city id below.
                        if (column >= 0)
                            result.setCountyId(cursor.getInt(column));
                        // "county_name" is the alias given in the SELECT above, not a column of
                        // the users table. The same holds for "city_name".
                        column = cursor.getColumnIndex("county_name");
                        if (column >= 0)
                            result.setCountyName(cursor.getString(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_CITY_ID);
                        if (column >= 0)
                            result.setCityId(cursor.getInt(column));
                        column = cursor.getColumnIndex("city_name");
                        if (column >= 0)
                            result.setCityName(cursor.getString(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_POSTAL_CODE);
                        if (column >= 0)
                            result.setPostalCode(cursor.getString(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_NOTIFICATIONS_TYPE);
                        if (column >= 0)
                            result.setNotificationType(cursor.getInt(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_USER_ID);
                        if (column >= 0)
                            result.setUserId(cursor.getLong(column));
                        column = cursor.getColumnIndex(UsersEntry.COLUMN_NAME_GET_CAR_FROM_SERVER);
                        // The stored column holds 1 or -1, as written by setGetCarFromServer(long,
                        // boolean). When this column is absent, the field keeps its default of
                        // true.
                        if (column >= 0)
                            result.setGetCarFromServer(cursor.getInt(column) == 1);
                    }
                } finally {
                    // Runs even if a getter throws, so the cursor is closed on every path after
                    // the query returns one.
                    cursor.close();
                }
            }
            // null means no user is logged in, or the query returned no cursor.
            return result;
        }
    }
}
