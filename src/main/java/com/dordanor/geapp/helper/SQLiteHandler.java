/*
 * Keeps a local SQLite copy of a five-level hierarchy of cities, routes, points, contents and
 * comic vignettes, where each child row carries the id of its parent. Writes go downward:
 * inserting or updating a parent also stores the child arrays it carries, and the array-based
 * update methods sync one level against an incoming list by deleting local rows missing from it
 * and inserting or updating the rest. Reads go the same way, filling each object's children with
 * further queries, and deletes walk the children first and also remove offline files through the
 * Context. Most methods open their own database handle, close it in finally, log and swallow
 * exceptions, and report the outcome as a boolean, a null object or -1.
 */
package com.dordanor.geapp.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.model.City;
import com.dordanor.geapp.model.Content;
import com.dordanor.geapp.model.Point;
import com.dordanor.geapp.model.Route;
import com.dordanor.geapp.model.Vignette;

import org.joda.time.DateTime;

/**
 * Because it extends SQLiteOpenHelper, the framework calls onCreate when the database file is
 * first created and onUpgrade when DATABASE_VERSION is higher than the version stored in the file.
 */
public class SQLiteHandler extends SQLiteOpenHelper {

    /**
     * Log tag used by every error and debug message in this class, taken from the simple class
     * name.
     */
    private static final String TAG = SQLiteHandler.class.getSimpleName();

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "GEApp";

    // Cities table name
    private static final String TABLE_CITIES = "cities";

    // Cities Table Columns names
    private static final String KEY_CITY_ID = "id";
    private static final String KEY_CITY_NAME = "name";
    private static final String KEY_CITY_LATITUDE = "latitude";
    private static final String KEY_CITY_LONGITUDE = "longitude";
    private static final String KEY_CITY_RADIUS = "radius";
    private static final String KEY_CITY_MESSAGE = "welcome_message";
    /**
     * Holds the city's updated_at time as epoch milliseconds; update(City[]) compares it with the
     * incoming value to decide whether a stored city is rewritten.
     */
    private static final String KEY_CITY_UPDATED_AT = "updated_at";

    // Routes table name
    private static final String TABLE_ROUTES = "routes";

    // Routes Table Columns names
    private static final String KEY_ROUTE_ID = "id";
    /**
     * Parent city id of a route; getAllRoutes(int, boolean) and deleteAllRoutes(int) select rows
     * by this column.
     */
    private static final String KEY_ROUTE_CITY = "city";
    private static final String KEY_ROUTE_NAME = "name";
    private static final String KEY_ROUTE_DESCRIPTION = "description";
    private static final String KEY_ROUTE_PRICE = "price";
    /**
     * Boolean flags such as this one are stored as INTEGER 1 or 0 and read back by comparing the
     * column with 1, so any other stored value reads as false.
     */
    private static final String KEY_ROUTE_ORDERED = "ordered";
    private static final String KEY_ROUTE_DISTANCE = "distance";
    private static final String KEY_ROUTE_TIME = "time";
    private static final String KEY_ROUTE_TYPE = "type";
    private static final String KEY_ROUTE_IMAGE_ONLINE = "image_online";
    private static final String KEY_ROUTE_IMAGE_OFFLINE = "image_offline";
    private static final String KEY_ROUTE_IMAGE_BIG = "image_big";
    /**
     * Set to 1 by updateRouteImage together with the local image path; delete(Route) removes the
     * file named in image_offline only when the Route object has this flag set.
     */
    private static final String KEY_ROUTE_IS_IMAGE_OFFLINE = "is_image_offline";
    /**
     * Written by setRouteOffline and copied from the Route object by insert and update.
     */
    private static final String KEY_ROUTE_IS_ROUTE_OFFLINE = "is_route_offline";
    private static final String KEY_ROUTE_UPDATED_AT = "updated_at";

    // Points table name
    private static final String TABLE_POINTS = "points";

    // Points Table Columns names
    private static final String KEY_POINT_ID = "id";
    /**
     * Parent route id of a point, read back on its own by getRouteId(Point).
     */
    private static final String KEY_POINT_ROUTE = "route";
    private static final String KEY_POINT_NAME = "name";
    private static final String KEY_POINT_LATITUDE = "latitude";
    private static final String KEY_POINT_LONGITUDE = "longitude";
    /**
     * Position of the point within its route; sort(Point[]) uses this value as the target array
     * slot.
     */
    private static final String KEY_POINT_INDEX = "indx";
    private static final String KEY_POINT_INVISIBLE = "invisible";
    private static final String KEY_POINT_DIRECTIONS_FORWARD = "directions_forward";
    private static final String KEY_POINT_DIRECTIONS_BACKWARD = "directions_backward";

    // Contents table name
    private static final String TABLE_CONTENTS = "contents";

    // Contents Table Columns names
    private static final String KEY_CONTENT_ID = "id";
    /**
     * Parent point id of a content row, read back on its own by getPointId.
     */
    private static final String KEY_CONTENT_POINT = "point";
    private static final String KEY_CONTENT_NAME = "name";
    private static final String KEY_CONTENT_TYPE = "type";
    private static final String KEY_CONTENT_DATA_ONLINE = "data_online";
    private static final String KEY_CONTENT_DATA_OFFLINE = "data_offline";
    /**
     * When the Content object has this flag set and its type is not Config.CONTENT_TYPE_TEXT,
     * delete(Content) removes the file named in data_offline.
     */
    private static final String KEY_CONTENT_IS_DATA_OFFLINE = "is_data_offline";
    private static final String KEY_CONTENT_EXTRA_ONLINE = "extra_online";
    private static final String KEY_CONTENT_EXTRA_OFFLINE = "extra_offline";
    /**
     * When the Content object has this flag set, delete(Content) may remove the file named in
     * extra_offline, but only if the data file branch did not apply.
     */
    private static final String KEY_CONTENT_IS_EXTRA_OFFLINE = "is_extra_offline";

    // Vignettes table name
    private static final String TABLE_VIGNETTES = "vignettes";

    // Vignettes Table Columns names
    private static final String KEY_VIGNETTE_ID = "id";
    /**
     * Id of the parent content row; vignettes are read back for a content only when its type
     * equals Config.CONTENT_TYPE_COMIC.
     */
    private static final String KEY_VIGNETTE_COMIC = "comic";
    private static final String KEY_VIGNETTE_NAME = "name";
    /**
     * Position of the vignette within its comic, used directly as the target array slot by
     * sort(Vignette[]).
     */
    private static final String KEY_VIGNETTE_INDEX = "indx";
    private static final String KEY_VIGNETTE_LOCUTION_ONLINE = "locution_online";
    private static final String KEY_VIGNETTE_LOCUTION_OFFLINE = "locution_offline";
    private static final String KEY_VIGNETTE_IS_LOCUTION_OFFLINE = "is_locution_offline";
    private static final String KEY_VIGNETTE_IMAGE_ONLINE = "image_online";
    private static final String KEY_VIGNETTE_IMAGE_OFFLINE = "image_offline";
    /**
     * Both image and locution offline flags are checked by delete(Vignette), image first, before
     * the row is removed.
     */
    private static final String KEY_VIGNETTE_IS_IMAGE_OFFLINE = "is_image_offline";

    /**
     * Kept for file work in the app's private storage: deleting offline files in the delete
     * methods and removing the database file when table creation fails.
     */
    private Context _context;

    /**
     * A null cursor factory means the default cursor is used; nothing is opened here, the file is
     * created or opened on the first get...Database call.
     */
    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        _context = context;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created parent first, so each FOREIGN KEY clause names a table that already
        // exists: cities, routes, points, contents, then vignettes.
        try {
            // IF NOT EXISTS makes each statement do nothing for a table that is already present,
            // which is what lets onUpgrade call this method on an existing file; an existing table
            // keeps its old columns.
            String CREATE_CITIES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CITIES + "("
                    + KEY_CITY_ID + " INTEGER PRIMARY KEY, "
                    + KEY_CITY_NAME + " TEXT, "
                    + KEY_CITY_LATITUDE + " REAL, "
                    + KEY_CITY_LONGITUDE + " REAL, "
                    + KEY_CITY_RADIUS + " INTEGER, "
                    + KEY_CITY_UPDATED_AT + " INTEGER, "
                    + KEY_CITY_MESSAGE + " TEXT" + ")";
            db.execSQL(CREATE_CITIES_TABLE);
            // A route is tied to its city through the city column; although ON DELETE CASCADE is
            // declared, the delete methods in this class still remove children row by row before
            // the parent.
            String CREATE_ROUTES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_ROUTES + "("
                    + KEY_ROUTE_ID + " INTEGER PRIMARY KEY, "
                    + KEY_ROUTE_CITY + " INTEGER, "
                    + KEY_ROUTE_PRICE + " REAL, "
                    + KEY_ROUTE_ORDERED + " INTEGER, "
                    + KEY_ROUTE_NAME + " TEXT, "
                    + KEY_ROUTE_DESCRIPTION + " TEXT, "
                    + KEY_ROUTE_DISTANCE + " REAL, "
                    + KEY_ROUTE_TIME + " INTEGER, "
                    + KEY_ROUTE_TYPE + " INTEGER, "
                    + KEY_ROUTE_IMAGE_ONLINE + " TEXT, "
                    + KEY_ROUTE_IMAGE_OFFLINE + " TEXT, "
                    + KEY_ROUTE_IS_IMAGE_OFFLINE + " INTEGER, "
                    + KEY_ROUTE_IS_ROUTE_OFFLINE + " INTEGER, "
                    + KEY_ROUTE_UPDATED_AT + " INTEGER, "
                    + KEY_ROUTE_IMAGE_BIG + " TEXT, "
                    + "FOREIGN KEY (" + KEY_ROUTE_CITY + ") REFERENCES " + TABLE_CITIES + "(" + KEY_CITY_ID + ") ON DELETE CASCADE" + ");";

            db.execSQL(CREATE_ROUTES_TABLE);
            // Points hang off routes through the route column, with the same cascade clause as the
            // routes table.
            String CREATE_POINTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_POINTS + "("
                    + KEY_POINT_ID + " INTEGER PRIMARY KEY, "
                    + KEY_POINT_ROUTE + " INTEGER, "
                    + KEY_POINT_NAME + " TEXT, "
                    + KEY_POINT_LATITUDE + " REAL, "
                    + KEY_POINT_LONGITUDE + " REAL, "
                    + KEY_POINT_INDEX + " INTEGER, "
                    + KEY_POINT_INVISIBLE + " INTEGER, "
                    + KEY_POINT_DIRECTIONS_FORWARD + " TEXT, "
                    + KEY_POINT_DIRECTIONS_BACKWARD + " TEXT, "
                    + "FOREIGN KEY (" + KEY_POINT_ROUTE + ") REFERENCES " + TABLE_ROUTES + "(" + KEY_ROUTE_ID + ") ON DELETE CASCADE" + ");";

            db.execSQL(CREATE_POINTS_TABLE);
            // Contents hang off points through the point column; type decides later whether
            // vignettes are read or written for a row.
            String CREATE_CONTENTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTENTS + "("
                    + KEY_CONTENT_ID + " INTEGER PRIMARY KEY, "
                    + KEY_CONTENT_POINT + " INTEGER, "
                    + KEY_CONTENT_NAME + " TEXT, "
                    + KEY_CONTENT_TYPE + " INTEGER, "
                    + KEY_CONTENT_DATA_ONLINE + " TEXT, "
                    + KEY_CONTENT_DATA_OFFLINE + " TEXT, "
                    + KEY_CONTENT_IS_DATA_OFFLINE + " INTEGER, "
                    + KEY_CONTENT_EXTRA_ONLINE + " TEXT, "
                    + KEY_CONTENT_EXTRA_OFFLINE + " TEXT, "
                    + KEY_CONTENT_IS_EXTRA_OFFLINE + " INTEGER, "
                    + "FOREIGN KEY (" + KEY_CONTENT_POINT + ") REFERENCES " + TABLE_POINTS + "(" + KEY_POINT_ID + ") ON DELETE CASCADE" + ");";

            db.execSQL(CREATE_CONTENTS_TABLE);
            // Vignettes reference the contents table through the comic column rather than a
            // separate comics table.
            String CREATE_VIGNETTES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_VIGNETTES + "("
                    + KEY_VIGNETTE_ID + " INTEGER PRIMARY KEY, "
                    + KEY_VIGNETTE_COMIC + " INTEGER, "
                    + KEY_VIGNETTE_NAME + " TEXT, "
                    + KEY_VIGNETTE_INDEX + " INTEGER, "
                    + KEY_VIGNETTE_LOCUTION_ONLINE + " TEXT, "
                    + KEY_VIGNETTE_LOCUTION_OFFLINE + " TEXT, "
                    + KEY_VIGNETTE_IS_LOCUTION_OFFLINE + " INTEGER, "
                    + KEY_VIGNETTE_IMAGE_ONLINE + " TEXT, "
                    + KEY_VIGNETTE_IMAGE_OFFLINE + " TEXT, "
                    + KEY_VIGNETTE_IS_IMAGE_OFFLINE + " INTEGER, "
                    + "FOREIGN KEY (" + KEY_VIGNETTE_COMIC + ") REFERENCES " + TABLE_CONTENTS + "(" + KEY_CONTENT_ID + ") ON DELETE CASCADE" + ");";

            db.execSQL(CREATE_VIGNETTES_TABLE);

            // Reached only when all five statements ran without throwing.
            Log.d(TAG, "Database tables created");
        } catch (Exception ex) {
            Log.e(TAG, "Database tables creation exception: " + ex.getMessage());
             // On any failure the whole database file is removed by name.
             _context.deleteDatabase(DATABASE_NAME);
        }
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recreating tables if needed
        onCreate(db);
    }

    /**
     * Storing city details in database
     * */
    public boolean insert(City c) {
        // Declared outside the try so finally can close whatever handle was opened, even when an
        // exception is thrown midway.
        SQLiteDatabase db = null;
        // Stays false unless the row insert returns a new row id.
        boolean status = false;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The city's own id is written as the primary key, so local ids match the ids of the
            // incoming objects and later lookups by id work.
            values.put(KEY_CITY_ID, c.getId());
            values.put(KEY_CITY_NAME, c.getName());
            values.put(KEY_CITY_LATITUDE, c.getLatitude());
            values.put(KEY_CITY_LONGITUDE, c.getLongitude());
            values.put(KEY_CITY_RADIUS, c.getRadius());
            // Stored as epoch milliseconds; a null updated_at makes this line throw, sending
            // control to the catch and its exists check.
            values.put(KEY_CITY_UPDATED_AT, c.getUpdated_at().getMillis());
            values.put(KEY_CITY_MESSAGE, c.getWelcome_message());

            // Inserting Row
            long id = db.insert(TABLE_CITIES, null, values);
            // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written,
            // for example on a duplicate id, so a duplicate city ends here with false and no
            // update.
            if (id != -1)
                status = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            // Only an exception reaches this fallback: when a row with this id already exists it
            // is overwritten by update(City), otherwise false is returned at once while finally
            // still closes the handle.
            if (exists(c))
                status = update(c);
            else
                return false;
        } finally {
            // The isOpen check keeps a second close away from a handle already closed by a nested
            // call.
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Storing route details in database
     * */
    public boolean insert(Route r, int city) {
        // Starts true so the point loop below can run; each failed step sets it false and stops
        // further work.
        boolean status = true;
        SQLiteDatabase db = null;
        try {
            // The parent city must already be stored; otherwise nothing is written and false is
            // returned. getCity opens and closes its own handle before the write handle is taken
            // here.
            if (getCity(city) != null) {
                db = this.getWritableDatabase();

                ContentValues values = new ContentValues();
                // The route's own id becomes the primary key and is also the parent id passed to
                // each point insert.
                values.put(KEY_ROUTE_ID, r.getId());
                // The city id comes from the caller, not from the Route object.
                values.put(KEY_ROUTE_CITY, city);
                values.put(KEY_ROUTE_NAME, r.getName());
                values.put(KEY_ROUTE_DESCRIPTION, r.getDescription());
                values.put(KEY_ROUTE_PRICE, r.getPrice());
                // Booleans are converted to 1 or 0 for the INTEGER columns; the same pattern
                // follows for both offline flags.
                if (r.isOrdered())
                    values.put(KEY_ROUTE_ORDERED, 1);
                else
                    values.put(KEY_ROUTE_ORDERED, 0);
                values.put(KEY_ROUTE_DISTANCE, r.getDistance());
                values.put(KEY_ROUTE_TIME, r.getTime());
                values.put(KEY_ROUTE_TYPE, r.getType());
                values.put(KEY_ROUTE_IMAGE_ONLINE, r.getImageOnline());
                values.put(KEY_ROUTE_IMAGE_OFFLINE, r.getImageOffline());
                values.put(KEY_ROUTE_IMAGE_BIG, r.getImageBig());

                if (r.isImageOffline())
                    values.put(KEY_ROUTE_IS_IMAGE_OFFLINE, 1);
                else
                    values.put(KEY_ROUTE_IS_IMAGE_OFFLINE, 0);
                if (r.isRouteOffline())
                    values.put(KEY_ROUTE_IS_ROUTE_OFFLINE, 1);
                else
                    values.put(KEY_ROUTE_IS_ROUTE_OFFLINE, 0);

                // Saved as epoch milliseconds so update(Route[], int) can later compare it with an
                // incoming route.
                values.put(KEY_ROUTE_UPDATED_AT, r.getUpdated_at().getMillis());

                // Inserting Row
                long id = db.insert(TABLE_ROUTES, null, values);
                // A -1 row id marks a failed insert, such as an existing id; the points are then
                // skipped because the loop below requires status to be true.
                if (id == -1)
                    status = false;

                // Points are stored under this route's id and the loop stops at the first point
                // that fails. Example: with three points where the second fails, the first stays
                // stored, the third is never tried and false is returned.
                if (r.getPoints() != null) {
                    int i = 0;
                    while ((i < r.getPoints().length) && status) {
                        status = insert(r.getPoints()[i], r.getId());
                        i++;
                    }
                }

            } else {
                // No city row with this id was found, so nothing is written.
                status = false;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            // Reached only on an exception: an existing route is rewritten by update(Route), which
            // also syncs its points; an unknown id gives false.
            if (exists(r))
                status = update(r);
            else
                return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Storing point details in database
     * */
    public boolean insert(Point p, int route) {
        // Starts true so the contents loop can run after a successful insert.
        boolean status = true;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_POINT_ID, p.getId());
            // The route id comes from the caller, not from the Point object.
            values.put(KEY_POINT_ROUTE, route);
            values.put(KEY_POINT_NAME, p.getName());
            values.put(KEY_POINT_LATITUDE, p.getLatitude());
            values.put(KEY_POINT_LONGITUDE, p.getLongitude());
            values.put(KEY_POINT_INDEX, p.getIndex());
            if (p.isInvisible())
                values.put(KEY_POINT_INVISIBLE, 1);
            else
                values.put(KEY_POINT_INVISIBLE, 0);
            values.put(KEY_POINT_DIRECTIONS_FORWARD, p.getDirectionsForward());
            values.put(KEY_POINT_DIRECTIONS_BACKWARD, p.getDirectionsBackward());

            // Inserting Row
            long id = db.insert(TABLE_POINTS, null, values);
            // A -1 row id means the point row was not written.
            if (id == -1)
                status = false;

            // When the row was inserted, or when it failed and no row with this id exists, the
            // contents branch runs; in the failed case its loop does not start because status is
            // already false. Only a failed insert of an id already present falls to update(Point).
            if (status || !exists(p)) {
                if (p.getContents() != null) {
                    int i = 0;
                    // Contents are stored under this point's id and the loop stops at the first
                    // content that fails.
                    while ((i < p.getContents().length) && status) {
                        status = insert(p.getContents()[i], p.getId());
                        i++;
                    }
                }
            } else {
                // Rewrites the existing row and syncs its contents through update(Content[], int).
                status = update(p);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            // An exception gives false here without the update fallback that the city and route
            // inserts use.
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Storing content details in database
     * */
    public boolean insert(Content c, int point) {
        // Starts true; any false result at the end triggers the cleanup below.
        boolean status = true;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_CONTENT_ID, c.getId());
            // The point id comes from the caller, not from the Content object.
            values.put(KEY_CONTENT_POINT, point);
            values.put(KEY_CONTENT_NAME, c.getName());
            values.put(KEY_CONTENT_TYPE, c.getType());
            values.put(KEY_CONTENT_DATA_ONLINE, c.getDataOnline());
            values.put(KEY_CONTENT_DATA_OFFLINE, c.getDataOffline());
            if (c.isDataOffline())
                values.put(KEY_CONTENT_IS_DATA_OFFLINE, 1);
            else
                values.put(KEY_CONTENT_IS_DATA_OFFLINE, 0);
            values.put(KEY_CONTENT_EXTRA_ONLINE, c.getExtraOnline());
            values.put(KEY_CONTENT_EXTRA_OFFLINE, c.getExtraOffline());
            if (c.isExtraOffline())
                values.put(KEY_CONTENT_IS_EXTRA_OFFLINE, 1);
            else
                values.put(KEY_CONTENT_IS_EXTRA_OFFLINE, 0);

            // Inserting Row
            long id = db.insert(TABLE_CONTENTS, null, values);
            // A -1 row id means the content row was not written.
            if (id == -1)
                status = false;

            // Same choice as in insert(Point): a new row or an unknown id stays on this branch,
            // and only a failed insert of an id already present goes to update(Content).
            if (status || !exists(c)) {
                // Vignettes are stored only for a newly inserted content whose type equals
                // Config.CONTENT_TYPE_COMIC; the loop stops at the first vignette that fails.
                if ((status) && (c.getType() == Config.CONTENT_TYPE_COMIC)) {
                    if (c.getVignettes() != null) {
                        int i = 0;
                        while ((i < c.getVignettes().length) && status) {
                            status = insert(c.getVignettes()[i], c.getId());
                            i++;
                        }
                    }
                }
            } else {
                // The handle is closed before update(Content) opens its own; the isOpen check in
                // finally then skips a second close.
                db.close();
                status = update(c);
            }
        } catch (Exception ex) {
            // An exception counts as failure so the cleanup below still runs.
            status = false;
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        // Any false result leads to cleanup: for a comic its vignettes are removed first, then the
        // content row and its offline file through delete(Content). This also covers a failed
        // update of a row that already existed, which removes that row as well.
        if (!status) {
            if (c.getType() == Config.CONTENT_TYPE_COMIC)
                deleteAllVignettes(c.getId());
            delete(c);
        }
        return status;
    }

    /**
     * Storing vignette details in database
     * */
    public boolean insert(Vignette v, int comic) {
        // Starts true and turns false only on a failed insert that is not recovered by an update.
        boolean status = true;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_VIGNETTE_ID, v.getId());
            // The comic id comes from the caller, not from the Vignette object.
            values.put(KEY_VIGNETTE_COMIC, comic);
            values.put(KEY_VIGNETTE_NAME, v.getName());
            values.put(KEY_VIGNETTE_INDEX, v.getIndex());
            values.put(KEY_VIGNETTE_LOCUTION_ONLINE, v.getLocutionOnline());
            values.put(KEY_VIGNETTE_LOCUTION_OFFLINE, v.getLocutionOffline());
            if (v.isLocutionOffline())
                values.put(KEY_VIGNETTE_IS_LOCUTION_OFFLINE, 1);
            else
                values.put(KEY_VIGNETTE_IS_LOCUTION_OFFLINE, 0);
            values.put(KEY_VIGNETTE_IMAGE_ONLINE, v.getImageOnline());
            values.put(KEY_VIGNETTE_IMAGE_OFFLINE, v.getImageOffline());
            if (v.isImageOffline())
                values.put(KEY_VIGNETTE_IS_IMAGE_OFFLINE, 1);
            else
                values.put(KEY_VIGNETTE_IS_IMAGE_OFFLINE, 0);

            // Inserting Row
            long id = db.insert(TABLE_VIGNETTES, null, values);
            // A -1 row id means the vignette row was not written.
            if (id == -1)
                status = false;

            // A failed insert of an id already present is turned into an update; a failed insert
            // of an unknown id stays false. The handle is closed first so update opens its own.
            if (!status && exists(v)) {
                db.close();
                status = update(v);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            // An exception gives false with no update fallback.
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Getting all cities
     * */
    public City[] getAllCities() {
        SQLiteDatabase db = null;
        // Stays null if the read throws; an empty table gives a zero-length array instead.
        City[] cities = null;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT * FROM " + TABLE_CITIES;
            Cursor cursor = db.rawQuery(query, null);
            // The array is sized from the cursor's row count, so each row fills one slot in the
            // order the query returns them.
            cities = new City[cursor.getCount()];
            int i = 0;
            // moveToFirst is false on an empty result, leaving the zero-length array as it is.
            if (cursor.moveToFirst()) {
                do {
                    cities[i] = new City();
                    // Columns are looked up by name, so the column order in the CREATE statement
                    // does not matter to the readers.
                    cities[i].setId(cursor.getInt(cursor.getColumnIndex(KEY_CITY_ID)));
                    cities[i].setName(cursor.getString(cursor.getColumnIndex(KEY_CITY_NAME)));
                    cities[i].setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_CITY_LATITUDE)));
                    cities[i].setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_CITY_LONGITUDE)));
                    cities[i].setRadius(cursor.getInt(cursor.getColumnIndex(KEY_CITY_RADIUS)));
                    // Rebuilds the Joda DateTime from the stored milliseconds.
                    cities[i].setUpdated_at(new DateTime(cursor.getLong(cursor.getColumnIndex(KEY_CITY_UPDATED_AT))));
                    cities[i].setWelcome_message(cursor.getString(cursor.getColumnIndex(KEY_CITY_MESSAGE)));
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return cities;
    }

    /**
     * Get all routes by city
     * */
    public Route[] getAllRoutes(int city, boolean includePoints) {
        SQLiteDatabase db = null;
        Route[] routes = null;
        try {
            db = this.getReadableDatabase();
            // The city id is appended to the SQL as an int, so only rows whose city column equals
            // it are read.
            String query = "SELECT * FROM " + TABLE_ROUTES + " WHERE " + KEY_ROUTE_CITY + "=" + Integer.toString(city);
            Cursor cursor = db.rawQuery(query, null);
            // Stays null if the read throws; a city with no routes gives a zero-length array.
            routes = new Route[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    routes[i] = new Route();
                    routes[i].setId(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_ID)));
                    routes[i].setName(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_NAME)));
                    routes[i].setDescription(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_DESCRIPTION)));
                    routes[i].setPrice(cursor.getFloat(cursor.getColumnIndex(KEY_ROUTE_PRICE)));
                    // Distance and time are read only for ordered routes; for others this method
                    // leaves those fields as the new Route holds them.
                    if (cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_ORDERED)) == 1) {
                        routes[i].setOrdered(true);
                        routes[i].setDistance(cursor.getFloat(cursor.getColumnIndex(KEY_ROUTE_DISTANCE)));
                        routes[i].setTime(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_TIME)));
                    } else {
                        routes[i].setOrdered(false);
                    }
                    routes[i].setType(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_TYPE)));
                    routes[i].setImageOffline(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_IMAGE_OFFLINE)));
                    routes[i].setImageOnline(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_IMAGE_ONLINE)));
                    routes[i].setImageBig(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_IMAGE_BIG)));
                    if (cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_IS_IMAGE_OFFLINE)) == 1) {
                        routes[i].setIsImageOffline(true);
                    } else {
                        routes[i].setIsImageOffline(false);
                    }
                    if (cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_IS_ROUTE_OFFLINE)) == 1) {
                        routes[i].setIsRouteOffline(true);
                    } else {
                        routes[i].setIsRouteOffline(false);
                    }
                    routes[i].setUpdated_at(new DateTime(cursor.getLong(cursor.getColumnIndex(KEY_ROUTE_UPDATED_AT))));
                    // With includePoints each route triggers getAllPoints, which opens its own
                    // handle and loads every point's contents and comic vignettes, points sorted
                    // by index.
                    if (includePoints)
                        routes[i].setPoints(getAllPoints(routes[i].getId(), true));
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return routes;
    }

    /**
     * Get all routes
     * */
    public Route[] getAllRoutes() {
        SQLiteDatabase db = null;
        Route[] routes = null;
        try {
            db = this.getReadableDatabase();
            // No city filter: every stored route is read, whatever its parent.
            String query = "SELECT * FROM " + TABLE_ROUTES;
            Cursor cursor = db.rawQuery(query, null);
            routes = new Route[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    routes[i] = new Route();
                    routes[i].setId(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_ID)));
                    routes[i].setName(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_NAME)));
                    routes[i].setDescription(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_DESCRIPTION)));
                    routes[i].setPrice(cursor.getFloat(cursor.getColumnIndex(KEY_ROUTE_PRICE)));
                    // Unlike the per-city read, distance and time are read here for each route
                    // whatever the ordered flag.
                    routes[i].setOrdered(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_ORDERED)) == 1);
                    routes[i].setDistance(cursor.getFloat(cursor.getColumnIndex(KEY_ROUTE_DISTANCE)));
                    routes[i].setTime(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_TIME)));
                    routes[i].setType(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_TYPE)));
                    routes[i].setImageOffline(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_IMAGE_OFFLINE)));
                    routes[i].setImageOnline(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_IMAGE_ONLINE)));
                    routes[i].setImageBig(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_IMAGE_BIG)));
                    routes[i].setIsImageOffline(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_IS_IMAGE_OFFLINE)) == 1);
                    routes[i].setIsRouteOffline(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_IS_ROUTE_OFFLINE))  == 1);
                    routes[i].setUpdated_at(new DateTime(cursor.getLong(cursor.getColumnIndex(KEY_ROUTE_UPDATED_AT))));
                    // Points are loaded for each route here, sorted by index and with their
                    // contents, one nested query per route.
                    routes[i].setPoints(getAllPoints(routes[i].getId(), true));
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return routes;
    }

    /**
     * Get all points by route
     * */
    public Point[] getAllPoints(int route, boolean sorted) {
        SQLiteDatabase db = null;
        Point[] points = null;
        try {
            db = this.getReadableDatabase();
            // Only points whose route column equals the given id are read.
            String query = "SELECT * FROM " + TABLE_POINTS + " WHERE " + KEY_POINT_ROUTE + "=" + Integer.toString(route);
            Cursor cursor = db.rawQuery(query, null);
            // Stays null if the read throws; a route with no points gives a zero-length array.
            points = new Point[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    points[i] = new Point();
                    points[i].setId(cursor.getInt(cursor.getColumnIndex(KEY_POINT_ID)));
                    points[i].setName(cursor.getString(cursor.getColumnIndex(KEY_POINT_NAME)));
                    points[i].setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_POINT_LATITUDE)));
                    points[i].setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_POINT_LONGITUDE)));
                    points[i].setIndex(cursor.getInt(cursor.getColumnIndex(KEY_POINT_INDEX)));
                    points[i].setInvisible(cursor.getInt(cursor.getColumnIndex(KEY_POINT_INVISIBLE))  == 1);
                    points[i].setDirectionsForward(cursor.getString(cursor.getColumnIndex(KEY_POINT_DIRECTIONS_FORWARD)));
                    points[i].setDirectionsBackward(cursor.getString(cursor.getColumnIndex(KEY_POINT_DIRECTIONS_BACKWARD)));
                    // Each point's contents are loaded with a nested query, and comic contents
                    // bring their vignettes with another.
                    points[i].setContents(getAllContents(points[i].getId()));
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        // Sorting runs after the handle is closed; a null array from a failed read passes through
        // sort unchanged.
        if (sorted)
            points = sort(points);
        return points;
    }

    /**
     * Get all contents by point
     * */
    public Content[] getAllContents(int point) {
        SQLiteDatabase db = null;
        Content[] contents = null;
        try {
            db = this.getReadableDatabase();
            // Only contents whose point column equals the given id are read.
            String query = "SELECT * FROM " + TABLE_CONTENTS + " WHERE " + KEY_CONTENT_POINT + "=" + Integer.toString(point);
            Cursor cursor = db.rawQuery(query, null);
            contents = new Content[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    contents[i] = new Content();
                    // Type is set first because the comic check further down reads it back from
                    // the object.
                    contents[i].setType(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_TYPE)));
                    contents[i].setId(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_ID)));
                    contents[i].setName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_NAME)));
                    contents[i].setDataOffline(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_DATA_OFFLINE)));
                    contents[i].setDataOnline(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_DATA_ONLINE)));
                    // Stored flag 1 means the data is available locally at the data_offline path;
                    // any other value reads as false.
                    int isOffline = cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_IS_DATA_OFFLINE));
                    if (isOffline == 1) {
                        contents[i].setIsDataOffline(true);
                    } else {
                        contents[i].setIsDataOffline(false);
                    }
                    contents[i].setExtraOffline(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_EXTRA_OFFLINE)));
                    contents[i].setExtraOnline(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_EXTRA_ONLINE)));
                    if (cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_IS_EXTRA_OFFLINE)) == 1) {
                        contents[i].setIsExtraOffline(true);
                    } else {
                        contents[i].setIsExtraOffline(false);
                    }
                    // Only comic contents get a vignette query; other types are returned without
                    // vignettes set by this method.
                    if (contents[i].getType() == Config.CONTENT_TYPE_COMIC)
                        contents[i].setVignettes(getAllVignettes(contents[i].getId()));
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return contents;
    }

    /**
     * Get all vignettes by comic
     * */
    public Vignette[] getAllVignettes(int comic) {
        SQLiteDatabase db = null;
        Vignette[] vignettes = null;
        try {
            db = this.getReadableDatabase();
            // Only vignettes whose comic column equals the given content id are read.
            String query = "SELECT * FROM " + TABLE_VIGNETTES + " WHERE " + KEY_VIGNETTE_COMIC + "=" + Integer.toString(comic);
            Cursor cursor = db.rawQuery(query, null);
            vignettes = new Vignette[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    vignettes[i] = new Vignette();
                    vignettes[i].setId(cursor.getInt(cursor.getColumnIndex(KEY_VIGNETTE_ID)));
                    vignettes[i].setName(cursor.getString(cursor.getColumnIndex(KEY_VIGNETTE_NAME)));
                    vignettes[i].setIndex(cursor.getInt(cursor.getColumnIndex(KEY_VIGNETTE_INDEX)));
                    vignettes[i].setLocutionOnline(cursor.getString(cursor.getColumnIndex(KEY_VIGNETTE_LOCUTION_ONLINE)));
                    vignettes[i].setLocutionOffline(cursor.getString(cursor.getColumnIndex(KEY_VIGNETTE_LOCUTION_OFFLINE)));
                    vignettes[i].setIsLocutionOffline(cursor.getInt(cursor.getColumnIndex(KEY_VIGNETTE_IS_LOCUTION_OFFLINE)) == 1);
                    vignettes[i].setImageOnline(cursor.getString(cursor.getColumnIndex(KEY_VIGNETTE_IMAGE_ONLINE)));
                    vignettes[i].setImageOffline(cursor.getString(cursor.getColumnIndex(KEY_VIGNETTE_IMAGE_OFFLINE)));
                    vignettes[i].setIsImageOffline(cursor.getInt(cursor.getColumnIndex(KEY_VIGNETTE_IS_IMAGE_OFFLINE)) == 1);
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        // Vignettes are returned sorted by index; a null array from a failed read is returned as
        // null.
        return sort(vignettes);
    }

    /**
     * Getting city by id
     * */
    public City getCity(int id) {
        SQLiteDatabase db = null;
        City c = null;
        try {
            db = this.getReadableDatabase();
            // The id is the primary key, so at most one row matches and only the first is read.
            String query = "SELECT * FROM " + TABLE_CITIES + " WHERE " + KEY_CITY_ID + "=" + Integer.toString(id);
            Cursor cursor = db.rawQuery(query, null);
            // With no matching row c stays null, which insert(Route, int) and update(City[]) treat
            // as a missing city.
            if (cursor.moveToFirst()) {
                c = new City();
                c.setId(cursor.getInt(cursor.getColumnIndex(KEY_CITY_ID)));
                c.setName(cursor.getString(cursor.getColumnIndex(KEY_CITY_NAME)));
                c.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_CITY_LATITUDE)));
                c.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_CITY_LONGITUDE)));
                c.setRadius(cursor.getInt(cursor.getColumnIndex(KEY_CITY_RADIUS)));
                c.setUpdated_at(new DateTime(cursor.getLong(cursor.getColumnIndex(KEY_CITY_UPDATED_AT))));
                c.setWelcome_message(cursor.getString(cursor.getColumnIndex(KEY_CITY_MESSAGE)));
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return c;
    }

    /**
     * Get route by id
     * */
    public Route getRoute(int id, boolean pointsIncluded) {
        SQLiteDatabase db = null;
        Route r = null;
        try {
            db = this.getReadableDatabase();
            // Primary-key lookup, so at most one route row matches.
            String query = "SELECT * FROM " + TABLE_ROUTES + " WHERE " + KEY_ROUTE_ID + "=" + Integer.toString(id);
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                r = new Route();
                r.setId(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_ID)));
                r.setName(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_NAME)));
                r.setDescription(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_DESCRIPTION)));
                r.setPrice(cursor.getFloat(cursor.getColumnIndex(KEY_ROUTE_PRICE)));
                // Stored value 1 means ordered; any other value reads as false.
                int ordered = cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_ORDERED));
                if (ordered == 1) {
                    r.setOrdered(true);
                } else {
                    r.setOrdered(false);
                }
                // Here distance and time are read whatever the ordered flag, unlike
                // getAllRoutes(int, boolean).
                r.setDistance(cursor.getFloat(cursor.getColumnIndex(KEY_ROUTE_DISTANCE)));
                r.setTime(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_TIME)));
                r.setType(cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_TYPE)));
                r.setImageOffline(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_IMAGE_OFFLINE)));
                r.setImageOnline(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_IMAGE_ONLINE)));
                r.setImageBig(cursor.getString(cursor.getColumnIndex(KEY_ROUTE_IMAGE_BIG)));
                int imageOffline = cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_IS_IMAGE_OFFLINE));
                if (imageOffline == 1) {
                    r.setIsImageOffline(true);
                } else {
                    r.setIsImageOffline(false);
                }
                int routeOffline = cursor.getInt(cursor.getColumnIndex(KEY_ROUTE_IS_ROUTE_OFFLINE));
                if (routeOffline == 1) {
                    r.setIsRouteOffline(true);
                } else {
                    r.setIsRouteOffline(false);
                }
                r.setUpdated_at(new DateTime(cursor.getLong(cursor.getColumnIndex(KEY_ROUTE_UPDATED_AT))));
                // update(Route[], int) passes false, since it only needs the stored updated_at for
                // its comparison.
                if (pointsIncluded)
                    r.setPoints(getAllPoints(r.getId(), true));
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return r;
    }

    /**
     * Get point by id
     * */
    public Point getPoint(int id) {
        SQLiteDatabase db = null;
        Point p = null;
        try {
            db = this.getReadableDatabase();
            // Primary-key lookup, so at most one point row matches.
            String query = "SELECT * FROM " + TABLE_POINTS + " WHERE " + KEY_POINT_ID + "=" + Integer.toString(id);
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                p = new Point();
                p.setId(cursor.getInt(cursor.getColumnIndex(KEY_POINT_ID)));
                p.setName(cursor.getString(cursor.getColumnIndex(KEY_POINT_NAME)));
                p.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_POINT_LATITUDE)));
                p.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_POINT_LONGITUDE)));
                p.setIndex(cursor.getInt(cursor.getColumnIndex(KEY_POINT_INDEX)));
                p.setInvisible(cursor.getInt(cursor.getColumnIndex(KEY_POINT_INVISIBLE)) == 1);
                p.setDirectionsForward(cursor.getString(cursor.getColumnIndex(KEY_POINT_DIRECTIONS_FORWARD)));
                p.setDirectionsBackward(cursor.getString(cursor.getColumnIndex(KEY_POINT_DIRECTIONS_BACKWARD)));
                // Contents are loaded for the point here, comic contents with vignettes, even when
                // a caller such as update(Point[], int) only tests the result for null.
                p.setContents(getAllContents(p.getId()));
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return p;
    }

    /**
     * Get content by id
     * */
    public Content getContent(int id) {
        SQLiteDatabase db = null;
        Content c = null;
        try {
            db = this.getReadableDatabase();
            // Primary-key lookup, so at most one content row matches.
            String query = "SELECT * FROM " + TABLE_CONTENTS + " WHERE " + KEY_CONTENT_ID + "=" + Integer.toString(id);
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                c = new Content();
                c.setType(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_TYPE)));
                c.setId(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_ID)));
                c.setName(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_NAME)));
                c.setDataOffline(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_DATA_OFFLINE)));
                c.setDataOnline(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_DATA_ONLINE)));
                int isOffline = cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_IS_DATA_OFFLINE));
                if (isOffline == 1) {
                    c.setIsDataOffline(true);
                } else {
                    c.setIsDataOffline(false);
                }
                c.setExtraOffline(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_EXTRA_OFFLINE)));
                c.setExtraOnline(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_EXTRA_ONLINE)));
                if (cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_IS_EXTRA_OFFLINE)) == 1) {
                    c.setIsExtraOffline(true);
                } else {
                    c.setIsExtraOffline(false);
                }
                // Only a comic content gets its vignettes, sorted by index.
                if (c.getType() == Config.CONTENT_TYPE_COMIC)
                    c.setVignettes(getAllVignettes(c.getId()));
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return c;
    }

    /**
     * Get vignette by id
     * */
    public Vignette getVignette(int id) {
        SQLiteDatabase db = null;
        Vignette v = null;
        try {
            db = this.getReadableDatabase();
            // Primary-key lookup, so at most one vignette row matches; no child data is loaded.
            String query = "SELECT * FROM " + TABLE_VIGNETTES + " WHERE " + KEY_VIGNETTE_ID + "=" + Integer.toString(id);
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                v = new Vignette();
                v.setId(cursor.getInt(cursor.getColumnIndex(KEY_VIGNETTE_ID)));
                v.setName(cursor.getString(cursor.getColumnIndex(KEY_VIGNETTE_NAME)));
                v.setIndex(cursor.getInt(cursor.getColumnIndex(KEY_VIGNETTE_INDEX)));
                v.setLocutionOnline(cursor.getString(cursor.getColumnIndex(KEY_VIGNETTE_LOCUTION_ONLINE)));
                v.setLocutionOffline(cursor.getString(cursor.getColumnIndex(KEY_VIGNETTE_LOCUTION_OFFLINE)));
                v.setIsLocutionOffline(cursor.getInt(cursor.getColumnIndex(KEY_VIGNETTE_IS_LOCUTION_OFFLINE)) == 1);
                v.setImageOnline(cursor.getString(cursor.getColumnIndex(KEY_VIGNETTE_IMAGE_ONLINE)));
                v.setImageOffline(cursor.getString(cursor.getColumnIndex(KEY_VIGNETTE_IMAGE_OFFLINE)));
                v.setIsImageOffline(cursor.getInt(cursor.getColumnIndex(KEY_VIGNETTE_IS_IMAGE_OFFLINE)) == 1);
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return v;
    }

    /**
     * Update cities
     * */
    public boolean update(City[] cities) {
        // Starts false, becomes true inside the try, and goes back to false on any failure.
        boolean status = false;
        try {
            status = true;
            //  Delete old cities
            City[] localCities = getAllCities();
            // A null result means the local read failed; the delete phase is skipped and the
            // insert/update phase still runs. Example: local ids 1,2,3 and incoming 2,4 delete
            // cities 1 and 3, insert 4, and rewrite 2 only if its incoming updated_at is later.
            if (localCities != null) {
                int i = 0;
                // Phase one deletes each local city whose id is missing from the incoming array,
                // with its whole subtree; the first failed delete stops this loop and skips phase
                // two.
                while ((i < localCities.length) && status) {
                    int j = 0;
                    boolean found = false;
                    // Linear search by id; found ends the scan at the first match, so the cost is
                    // local count times incoming count.
                    while ((j < cities.length) && !found) {
                        if (cities[j].getId() == localCities[i].getId())
                            found = true;
                        else
                            found = false;
                        j++;
                    }
                    if (!found)
                        status = delete(localCities[i]);
                    i++;
                }
            }
            // Insert or update cities
            if (status) {
                int i = 0;
                while ((i < cities.length) && status) {
                    // getCity decides between insert and update, with one query per incoming city.
                    City c = getCity(cities[i].getId());
                    if (c == null) {
                        status = insert(cities[i]);
                    } else {
                        // An equal or older timestamp leaves the stored city untouched and status
                        // unchanged.
                        if (cities[i].getUpdated_at().getMillis() > c.getUpdated_at().getMillis())
                            status = update(cities[i]);
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
            // A null incoming array, or a null updated_at on a city that already exists, ends here
            // as false.
            Log.e(TAG, ex.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * Update routes
     * */
    public boolean update(Route[] routes, int city) {
        boolean status;
        SQLiteDatabase db = null;
        try {
            // Starts true so both phases can run; each step's result replaces it.
            status = true;
            //  Delete old routes
            Route[] localRoutes = getAllRoutes(city, false);
            // A null result means the local read failed; the delete phase is skipped.
            if (localRoutes != null) {
                int i = 0;
                while ((i < localRoutes.length) && status) {
                    int j = 0;
                    boolean found = false;
                    while ((j < routes.length) && !found) {
                        if (routes[j].getId() == localRoutes[i].getId())
                            found = true;
                        else
                            found = false;
                        j++;
                    }
                    // A route missing from the incoming list is deleted with its points, contents,
                    // vignettes and offline files.
                    if (!found)
                        status = delete(localRoutes[i]);
                    i++;
                }
            }
            // Insert or update routes
            if (status) {
                int i = 0;
                while ((i < routes.length) && status) {
                    // Existing routes are read without points, since only updated_at is compared.
                    Route r = getRoute(routes[i].getId(), false);
                    if (r == null) {
                        // New routes go through insert(Route, int), which needs the city row and
                        // stores the route's points.
                        status = insert(routes[i], city);
                    } else {
                        // A newer route is rewritten by update(Route), which also syncs its
                        // points; an equal or older one is left alone with its points as stored.
                        if (routes[i].getUpdated_at().getMillis() > r.getUpdated_at().getMillis())
                            status = update(routes[i]);
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Update points
     * */
    public boolean update(Point[] points, int route) {
        boolean status;
        SQLiteDatabase db = null;
        try {
            status = true;
            //  Delete old points
            Point[] localPoints = getAllPoints(route, false);
            if (localPoints != null) {
                int i = 0;
                while ((i < localPoints.length) && status) {
                    int j = 0;
                    boolean found = false;
                    while ((j < points.length) && !found) {
                        if (points[j].getId() == localPoints[i].getId())
                            found = true;
                        else
                            found = false;
                        j++;
                    }
                    // A point missing from the incoming list is deleted with its contents and
                    // their offline files.
                    if (!found)
                        status = delete(localPoints[i]);
                    i++;
                }
            }
            // Insert or update points
            if (status) {
                int i = 0;
                while ((i < points.length) && status) {
                    // Points carry no timestamp check here: each incoming point that already
                    // exists is rewritten, and its contents synced.
                    Point p = getPoint(points[i].getId());
                    if (p == null) {
                        // New points are stored under the given route id with their contents.
                        status = insert(points[i], route);
                    } else {
                        status = update(points[i]);
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Update contents
     * */
    public boolean update(Content[] contents, int point) {
        boolean status;
        SQLiteDatabase db = null;
        try {
            status = true;
            //  Delete old contents
            Content[] localContents = getAllContents(point);
            if (localContents != null) {
                int i = 0;
                while ((i < localContents.length) && status) {
                    int j = 0;
                    boolean found = false;
                    // Contents are matched by id only; a content moved from another point keeps
                    // its stored parent because update(Content) does not write the point column.
                    while ((j < contents.length) && !found) {
                        if (contents[j].getId() == localContents[i].getId())
                            found = true;
                        else
                            found = false;
                        j++;
                    }
                    // A content missing from the incoming list is deleted with its vignettes and
                    // offline file.
                    if (!found)
                        status = delete(localContents[i]);
                    i++;
                }
            }
            // Insert or update contents
            if (status) {
                int i = 0;
                while ((i < contents.length) && status) {
                    // Existing contents are rewritten unconditionally; getContent also loads
                    // vignettes for comics, though only the null test is used.
                    Content c = getContent(contents[i].getId());
                    if (c == null) {
                        status = insert(contents[i], point);
                    } else {
                        status = update(contents[i]);
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Update vignettes
     * */
    public boolean update(Vignette[] vignettes, int comic) {
        boolean status;
        SQLiteDatabase db = null;
        try {
            status = true;
            //  Delete old vignettes
            Vignette[] localVignettes = getAllVignettes(comic);
            if (localVignettes != null) {
                int i = 0;
                while ((i < localVignettes.length) && status) {
                    int j = 0;
                    boolean found = false;
                    while ((j < vignettes.length) && !found) {
                        if (vignettes[j].getId() == localVignettes[i].getId())
                            found = true;
                        else
                            found = false;
                        j++;
                    }
                    // A vignette missing from the incoming list is deleted along with its offline
                    // files.
                    if (!found)
                        status = delete(localVignettes[i]);
                    i++;
                }
            }
            // Insert or update vignettes
            if (status) {
                int i = 0;
                while ((i < vignettes.length) && status) {
                    // Existing vignettes are rewritten unconditionally; new ones are stored under
                    // the given comic id.
                    Vignette v = getVignette(vignettes[i].getId());
                    if (v == null) {
                        status = insert(vignettes[i], comic);
                    } else {
                        status = update(vignettes[i]);
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Update route image
     * */
    public boolean updateRouteImage(int routeId, String imagePath) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Records the local image path and sets the route's image offline flag in a single row
            // update.
            values.put(KEY_ROUTE_IMAGE_OFFLINE, imagePath);
            values.put(KEY_ROUTE_IS_IMAGE_OFFLINE, 1);

            // Updating Row
            db.update(TABLE_ROUTES, values, KEY_ROUTE_ID + " = ?",
                    new String[]{String.valueOf(routeId)});
            // The number of rows changed is not read, so an unknown route id still yields true.
            status = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Updating a city details in database
     * */
    public boolean update(City c) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The id is used only in the WHERE clause; all other city columns are overwritten from
            // the object.
            values.put(KEY_CITY_NAME, c.getName());
            values.put(KEY_CITY_LATITUDE, c.getLatitude());
            values.put(KEY_CITY_LONGITUDE, c.getLongitude());
            values.put(KEY_CITY_RADIUS, c.getRadius());
            values.put(KEY_CITY_UPDATED_AT, c.getUpdated_at().getMillis());
            values.put(KEY_CITY_MESSAGE, c.getWelcome_message());

            // Updating Row
            db.update(TABLE_CITIES, values, KEY_CITY_ID + " = ?",
                    new String[]{String.valueOf(c.getId())});

            // The number of rows changed is not read, so an unknown city id still yields true.
            status = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Updating a route details in database
     * */
    public boolean update(Route r) {
        boolean status;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The route id is rewritten with its own value; the city column is not part of the
            // update, so the route keeps its stored parent.
            values.put(KEY_ROUTE_ID, r.getId());
            values.put(KEY_ROUTE_NAME, r.getName());
            values.put(KEY_ROUTE_DESCRIPTION, r.getDescription());
            values.put(KEY_ROUTE_PRICE, r.getPrice());
            if (r.isOrdered())
                values.put(KEY_ROUTE_ORDERED, 1);
            else
                values.put(KEY_ROUTE_ORDERED, 0);
            values.put(KEY_ROUTE_DISTANCE, r.getDistance());
            values.put(KEY_ROUTE_TIME, r.getTime());
            values.put(KEY_ROUTE_TYPE, r.getType());
            values.put(KEY_ROUTE_IMAGE_ONLINE, r.getImageOnline());
            values.put(KEY_ROUTE_IMAGE_OFFLINE, r.getImageOffline());
            values.put(KEY_ROUTE_IMAGE_BIG, r.getImageBig());
            // Both offline flags are copied from the object, so a stale object can clear flags set
            // earlier by updateRouteImage or setRouteOffline.
            if (r.isImageOffline())
                values.put(KEY_ROUTE_IS_IMAGE_OFFLINE, 1);
            else
                values.put(KEY_ROUTE_IS_IMAGE_OFFLINE, 0);
            if (r.isRouteOffline())
                values.put(KEY_ROUTE_IS_ROUTE_OFFLINE, 1);
            else
                values.put(KEY_ROUTE_IS_ROUTE_OFFLINE, 0);
            values.put(KEY_ROUTE_UPDATED_AT, r.getUpdated_at().getMillis());

            // Updating Row
            db.update(TABLE_ROUTES, values, KEY_ROUTE_ID + " = ?",
                    new String[]{String.valueOf(r.getId())});

            status = true;
            // With a points array, the stored points are synced against it, deleting those it
            // lacks; a null array leaves stored points as they are.
            if (r.getPoints() != null) {
                if (status)
                    status = update(r.getPoints(), r.getId());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Updating a point details in database
     * */
    public boolean update(Point p) {
        boolean status;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The route column is not written, so the point keeps its stored parent.
            values.put(KEY_POINT_ID, p.getId());
            values.put(KEY_POINT_NAME, p.getName());
            values.put(KEY_POINT_LATITUDE, p.getLatitude());
            values.put(KEY_POINT_LONGITUDE, p.getLongitude());
            values.put(KEY_POINT_INDEX, p.getIndex());
            if (p.isInvisible())
                values.put(KEY_POINT_INVISIBLE, 1);
            else
                values.put(KEY_POINT_INVISIBLE, 0);
            values.put(KEY_POINT_DIRECTIONS_FORWARD, p.getDirectionsForward());
            values.put(KEY_POINT_DIRECTIONS_BACKWARD, p.getDirectionsBackward());

            // Updating Row
            db.update(TABLE_POINTS, values, KEY_POINT_ID + " = ?",
                    new String[]{String.valueOf(p.getId())});

            status = true;
            // With a contents array, the stored contents of this point are synced against it; a
            // null array leaves them as they are.
            if (p.getContents() != null) {
                if (status)
                    status = update(p.getContents(), p.getId());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Updating a content details in database
     * */
    public boolean update(Content c) {
        boolean status;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The point column is not written, so the content keeps its stored parent.
            values.put(KEY_CONTENT_ID, c.getId());
            values.put(KEY_CONTENT_NAME, c.getName());
            values.put(KEY_CONTENT_TYPE, c.getType());
            values.put(KEY_CONTENT_DATA_ONLINE, c.getDataOnline());
            values.put(KEY_CONTENT_DATA_OFFLINE, c.getDataOffline());
            // Offline flags and paths are copied from the object, so they replace values set
            // earlier by setContentOffline or setExtraOffline.
            if (c.isDataOffline())
                values.put(KEY_CONTENT_IS_DATA_OFFLINE, 1);
            else
                values.put(KEY_CONTENT_IS_DATA_OFFLINE, 0);
            values.put(KEY_CONTENT_EXTRA_ONLINE, c.getExtraOnline());
            values.put(KEY_CONTENT_EXTRA_OFFLINE, c.getExtraOffline());
            if (c.isExtraOffline())
                values.put(KEY_CONTENT_IS_EXTRA_OFFLINE, 1);
            else
                values.put(KEY_CONTENT_IS_EXTRA_OFFLINE, 0);

            // Updating Row
            db.update(TABLE_CONTENTS, values, KEY_CONTENT_ID + " = ?",
                    new String[]{String.valueOf(c.getId())});

            status = true;
            // Vignettes are synced only for comic contents that carry a vignette array; other
            // types return true once the row update has run.
            if (c.getType() == Config.CONTENT_TYPE_COMIC) {
                // A failed vignette sync makes the update fail too.
                if (status)
                    if (c.getVignettes() != null)
                        status = update(c.getVignettes(), c.getId());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Updating a vignette details in database
     * */
    public boolean update(Vignette v) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The comic column is not written, so the vignette keeps its stored parent.
            values.put(KEY_VIGNETTE_ID, v.getId());
            values.put(KEY_VIGNETTE_NAME, v.getName());
            values.put(KEY_VIGNETTE_INDEX, v.getIndex());
            values.put(KEY_VIGNETTE_LOCUTION_ONLINE, v.getLocutionOnline());
            values.put(KEY_VIGNETTE_LOCUTION_OFFLINE, v.getLocutionOffline());
            // Offline flags and paths are copied from the object, replacing values set by the
            // vignette offline setters.
            if (v.isLocutionOffline())
                values.put(KEY_VIGNETTE_IS_LOCUTION_OFFLINE, 1);
            else
                values.put(KEY_VIGNETTE_IS_LOCUTION_OFFLINE, 0);
            values.put(KEY_VIGNETTE_IMAGE_ONLINE, v.getImageOnline());
            values.put(KEY_VIGNETTE_IMAGE_OFFLINE, v.getImageOffline());
            if (v.isImageOffline())
                values.put(KEY_VIGNETTE_IS_IMAGE_OFFLINE, 1);
            else
                values.put(KEY_VIGNETTE_IS_IMAGE_OFFLINE, 0);

            // Updating Row
            db.update(TABLE_VIGNETTES, values, KEY_VIGNETTE_ID + " = ?",
                    new String[]{String.valueOf(v.getId())});

            // The number of rows changed is not read, so an unknown vignette id still yields true.
            status = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Delete all cities
     * */
    public boolean deleteAllCities() {
        boolean success = true;
        // Each city is deleted with its whole subtree, and the loop stops at the first failure.
        City[] cities = getAllCities();
        int i = 0;
        while ((i < cities.length) && success) {
            success = delete(cities[i]);
            i++;
        }
        return success;
    }

    /**
     * Delete all routes
     * */
    public boolean deleteAllRoutes() {
        boolean success = true;
        // Removes every route of every city, each with its points, contents, vignettes and offline
        // files; city rows stay.
        Route[] routes = getAllRoutes();
        int i = 0;
        while ((i < routes.length) && success) {
            success = delete(routes[i]);
            i++;
        }
        return success;
    }

    /**
     * Delete all routes by city
     * */
    public boolean deleteAllRoutes(int city) {
        boolean success = true;
        // Only routes of the given city are read, without points, since delete(Route) fetches the
        // points again itself.
        Route[] routes = getAllRoutes(city, false);
        int i = 0;
        while ((i < routes.length) && success) {
            success = delete(routes[i]);
            i++;
        }
        return success;
    }

    /**
     * Delete all points by route
     * */
    public boolean deleteAllPoints(int route) {
        boolean success = true;
        SQLiteDatabase db = null;
        // Read unsorted, as order does not matter for deletion; a failed read gives null, the loop
        // is skipped and true is returned.
        Point[] points = getAllPoints(route, false);
        try {
            if (points != null) {
                int i = 0;
                while ((i < points.length) && success) {
                    success = delete(points[i]);
                    i++;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            success = false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return success;
    }

    /**
     * Delete all contents by point
     * */
    public boolean deleteAllContents(int point) {
        boolean success = true;
        SQLiteDatabase db = null;
        // A failed read gives null, so the loop is skipped and true is returned.
        Content[] contents = getAllContents(point);
        try {
            if (contents != null) {
                int i = 0;
                while ((i < contents.length) && success) {
                    success = delete(contents[i]);
                    i++;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            success = false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return success;
    }

    /**
     * Delete all vignettes by comic
     * */
    public boolean deleteAllVignettes(int comic) {
        boolean success = true;
        SQLiteDatabase db = null;
        // Vignettes arrive sorted by getAllVignettes; a failed read gives null and true is
        // returned.
        Vignette[] vignettes = getAllVignettes(comic);
        try {
            if (vignettes != null) {
                int i = 0;
                while ((i < vignettes.length) && success) {
                    success = delete(vignettes[i]);
                    i++;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            success = false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return success;
    }

    /**
     * Delete one city
     * */
    public boolean delete(City c) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            // Routes are removed first; if any of them fails, the city row is kept and false is
            // returned.
            if (deleteAllRoutes(c.getId())) {
                db = this.getWritableDatabase();
                db.delete(TABLE_CITIES, KEY_CITY_ID + " = ?",
                        new String[]{String.valueOf(c.getId())});
                // Closed here as soon as the row is gone; the isOpen check in finally then skips a
                // second close.
                db.close(); // Closing database connection
                status = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Delete one route
     * */
    public boolean delete(Route r) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            // Points go first, then the route's local image file, whose deletion result is not
            // checked, then the route row.
            if (deleteAllPoints(r.getId())) {
                if (r.isImageOffline())
                    _context.deleteFile(r.getImageOffline());
                db = this.getWritableDatabase();
                db.delete(TABLE_ROUTES, KEY_ROUTE_ID + " = ?",
                        new String[]{String.valueOf(r.getId())});
                db.close(); // Closing database connection
                status = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Delete one point
     * */
    public boolean delete(Point p) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            // Contents and their files go first; if that fails the point row is kept and false is
            // returned.
            if (deleteAllContents(p.getId())) {
                db = this.getWritableDatabase();
                db.delete(TABLE_POINTS, KEY_POINT_ID + " = ?",
                        new String[]{String.valueOf(p.getId())});
                db.close(); // Closing database connection
                status = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Delete one content
     * */
    public boolean delete(Content c) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            status = true;
            // Comic vignettes and their files go first; a failure keeps the content row and
            // returns false.
            if (c.getType() == Config.CONTENT_TYPE_COMIC)
                status = deleteAllVignettes(c.getId());
            if (status) {
                // The two file checks are exclusive: a non-text content with offline data has only
                // its data file removed, and the extra file is tried only when that first case
                // does not apply. Example: a non-text content with both data and extra offline
                // loses only data_offline.
                if ((c.getType() != Config.CONTENT_TYPE_TEXT) && c.isDataOffline()) {
                    // deleteFile returns false when no file was removed, which keeps the row and
                    // makes the whole delete return false.
                    status = _context.deleteFile(c.getDataOffline());
                } else if (c.isExtraOffline()) {
                    status = _context.deleteFile(c.getExtraOffline());
                }
                if (status) {
                    // Reached only when no file step failed, so the row is never dropped while its
                    // file removal reported failure.
                    db = this.getWritableDatabase();
                    db.delete(TABLE_CONTENTS, KEY_CONTENT_ID + " = ?",
                            new String[]{String.valueOf(c.getId())});
                    db.close(); // Closing database connection
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Delete one vignette
     * */
    public boolean delete(Vignette v) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            status = true;
            // Image file first, then the locution file; a failed file removal skips the remaining
            // steps, including the row delete.
            if (v.isImageOffline())
                status = _context.deleteFile(v.getImageOffline());
            if (status) {
                if (v.isLocutionOffline())
                    status = _context.deleteFile(v.getLocutionOffline());
                if (status) {
                    db = this.getWritableDatabase();
                    db.delete(TABLE_VIGNETTES, KEY_VIGNETTE_ID + " = ?",
                            new String[]{String.valueOf(v.getId())});
                    db.close(); // Closing database connection
                }
            }
            // Reported as done even when a file could not be removed
            status = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Check if a city exists or not by id
     * */
    public boolean exists(City c) {
        SQLiteDatabase db = null;
        boolean found = false;
        try {
            db = this.getReadableDatabase();
            // Any matching row counts; the id is the primary key so there is at most one. A read
            // error is logged and reported as not found.
            String query = "SELECT * FROM " + TABLE_CITIES + " WHERE " + KEY_CITY_ID + "=" + c.getId();
            Cursor cursor = db.rawQuery(query, null);
            found = cursor.moveToFirst();
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return found;
    }

    /**
     * Check if a route exists or not by id
     * */
    public boolean exists(Route r) {
        SQLiteDatabase db = null;
        boolean found = false;
        try {
            db = this.getReadableDatabase();
            // Same check on the routes table: true only when a row with this id is present.
            String query = "SELECT * FROM " + TABLE_ROUTES + " WHERE " + KEY_ROUTE_ID + "=" + r.getId();
            Cursor cursor = db.rawQuery(query, null);
            found = cursor.moveToFirst();
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return found;
    }

    /**
     * Check if a point exists or not by id
     * */
    public boolean exists(Point p) {
        SQLiteDatabase db = null;
        boolean found = false;
        try {
            db = this.getReadableDatabase();
            // Same check on the points table, used by insert(Point) to choose between update and
            // failure.
            String query = "SELECT * FROM " + TABLE_POINTS + " WHERE " + KEY_POINT_ID + "=" + p.getId();
            Cursor cursor = db.rawQuery(query, null);
            found = cursor.moveToFirst();
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return found;
    }

    /**
     * Check if a content exists or not by id
     * */
    public boolean exists(Content c) {
        SQLiteDatabase db = null;
        boolean found = false;
        try {
            db = this.getReadableDatabase();
            // Same check on the contents table, used by insert(Content) after a failed insert.
            String query = "SELECT * FROM " + TABLE_CONTENTS + " WHERE " + KEY_CONTENT_ID + "=" + c.getId();
            Cursor cursor = db.rawQuery(query, null);
            found = cursor.moveToFirst();
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return found;
    }

    /**
     * Check if a vignette exists or not by id
     * */
    public boolean exists(Vignette v) {
        SQLiteDatabase db = null;
        boolean found = false;
        try {
            db = this.getReadableDatabase();
            // Same check on the vignettes table, used by insert(Vignette) after a failed insert.
            String query = "SELECT * FROM " + TABLE_VIGNETTES + " WHERE " + KEY_VIGNETTE_ID + "=" + v.getId();
            Cursor cursor = db.rawQuery(query, null);
            found = cursor.moveToFirst();
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return found;
    }

    /**
     * Delete all user data
     * */
    public boolean deleteUserData() {
        // Delete downloaded data
        return deleteAllRoutes();
    }

    /**
     * Sort points by index
     * */
    private Point[] sort(Point[] points) {
        // Null arrays and arrays of zero or one element are returned as they are.
        if ((points != null) && (points.length > 1)) {
            Point buf;
            int index, i = 0;
            // Cycle placement: each point is swapped into the slot equal to its index and i steps
            // back so the point that arrived in slot i is checked again. Example with indexes
            // 2,0,1: slot 0 swaps with slot 2 giving 1,0,2, then with slot 1 giving 0,1,2, and the
            // other slots already match.
            while (i < points.length) {
                index = points[i].getIndex();
                if (index != i) {
                    // An index at or past the array length is left in place and the scan moves on
                    // to the next slot.
                    if (points.length > index) {
                        buf = points[i];
                        points[i] = points[index];
                        points[index] = buf;
                        // Cancels the i++ below so slot i is examined again; each index is
                        // expected to appear once, so every swap puts one point in its final slot.
                        i--;
                    }
                }
                i++;
            }
        }
        return points;
    }

    /**
     * Sort vignettes by index
     * */
    private Vignette[] sort(Vignette[] vignettes) {
        // As in the point sort, a slot is re-examined after its swap until it holds its own
        // index. Example with indexes 1,2,3,0: slot 0 swaps until it holds 0, giving 0,1,2,3.
        if ((vignettes != null) && (vignettes.length > 1)) {
            Vignette buf;
            int index, i = 0;
            while (i < vignettes.length) {
                // Each vignette index must lie between 0 and length-1 and appear once, since it is
                // used directly as an array slot.
                index = vignettes[i].getIndex();
                if (index != i) {
                    buf = vignettes[i];
                    vignettes[i] = vignettes[index];
                    vignettes[index] = buf;
                    i--;
                }
                i++;
            }
        }
        return vignettes;
    }

    /**
     * Set a route offline by id
     * */
    public boolean setRouteOffline(int routeId) {
        // Shorthand that marks the route offline.
        return setRouteOffline(routeId, true);
    }

    /**
     * Set a route as offline by id
     * */
    public boolean setRouteOffline(int routeId, boolean offline) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Only the route offline flag is written; every other column of the row stays as
            // stored.
            if (offline)
                values.put(KEY_ROUTE_IS_ROUTE_OFFLINE, 1);
            else
                values.put(KEY_ROUTE_IS_ROUTE_OFFLINE, 0);

            // Updating Row
            db.update(TABLE_ROUTES, values, KEY_ROUTE_ID + " = ?",
                    new String[]{String.valueOf(routeId)});
            // The number of rows changed is not read, so an unknown route id still yields true.
            status = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Set a content offline by id
     * */
    public boolean setContentOffline(String path, int contentId) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Records the local data path and sets the data offline flag in one row update;
            // delete(Content) later removes that file for non-text types.
            values.put(KEY_CONTENT_DATA_OFFLINE, path);
            values.put(KEY_CONTENT_IS_DATA_OFFLINE, 1);

            // Updating Row
            db.update(TABLE_CONTENTS, values, KEY_CONTENT_ID + " = ?",
                    new String[]{String.valueOf(contentId)});
            // The number of rows changed is not read, so an unknown content id still yields true.
            status = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Set an ExtraOffline pack by id
     * */
    public boolean setExtraOffline(String path, int contentId) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Records the local extra path and sets the extra offline flag in one row update.
            values.put(KEY_CONTENT_EXTRA_OFFLINE, path);
            values.put(KEY_CONTENT_IS_EXTRA_OFFLINE, 1);

            // Updating Row
            db.update(TABLE_CONTENTS, values, KEY_CONTENT_ID + " = ?",
                    new String[]{String.valueOf(contentId)});
            status = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Set a vignette image offline by id
     * */
    public boolean setVignetteImageOffline(String path, int vignetteId) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Records the local image path and sets the vignette image flag, so delete(Vignette)
            // will remove that file.
            values.put(KEY_VIGNETTE_IMAGE_OFFLINE, path);
            values.put(KEY_VIGNETTE_IS_IMAGE_OFFLINE, 1);

            // Updating Row
            db.update(TABLE_VIGNETTES, values, KEY_VIGNETTE_ID + " = ?",
                    new String[]{String.valueOf(vignetteId)});
            status = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Set a vignette locution offline by id
     * */
    public boolean setVignetteLocutionOffline(String path, int vignetteId) {
        boolean status = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Records the local locution path and sets the vignette locution flag, so
            // delete(Vignette) will remove that file.
            values.put(KEY_VIGNETTE_LOCUTION_OFFLINE, path);
            values.put(KEY_VIGNETTE_IS_LOCUTION_OFFLINE, 1);

            // Updating Row
            db.update(TABLE_VIGNETTES, values, KEY_VIGNETTE_ID + " = ?",
                    new String[]{String.valueOf(vignetteId)});
            status = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if ((db != null) && db.isOpen())
                db.close(); // Closing database connection
        }
        return status;
    }

    /**
     * Get route id of point passed
     * @param p Point of reference
     * @return Route id
     */
    public int getRouteId(Point p) {
        SQLiteDatabase db = null;
        // Stays -1 when no point row has this id or the read fails.
        int id = -1;
        try {
            db = this.getReadableDatabase();
            // Only the route column is selected, and it is read by name from the result.
            String query = "SELECT " + KEY_POINT_ROUTE + " FROM " + TABLE_POINTS
                    + " WHERE " + KEY_POINT_ID + "=" + Integer.toString(p.getId());
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(KEY_POINT_ROUTE));
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close();     // Closing database connection
        }
        return id;
    }

    /**
     * Get point id of content passed
     * @param c Content of reference
     * @return Point id
     */
    public int getPointId(Content c) {
        SQLiteDatabase db = null;
        // Stays -1 when no content row has this id or the read fails.
        int id = -1;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT " + KEY_CONTENT_POINT + " FROM " + TABLE_CONTENTS
                    + " WHERE " + KEY_CONTENT_ID + "=" + Integer.toString(c.getId());
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_POINT));
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close();     // Closing database connection
        }
        return id;
    }

    /**
     * Get route id of content passed
     * @param c Content of reference
     * @return Route id
     */
    public int getRouteId(Content c) {
        // A throwaway Point carries the looked-up point id into getRouteId(Point); for an unknown
        // content the id -1 matches no point, so -1 comes back.
        Point p = new Point();
        p.setId(getPointId(c));
        return getRouteId(p);
    }

    /**
     * Get comic id of vignette passed
     * @param v Vignette of reference
     * @return Comic id
     */
    public int getComicId(Vignette v) {
        SQLiteDatabase db = null;
        // Stays -1 when no vignette row has this id or the read fails.
        int id = -1;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT " + KEY_VIGNETTE_COMIC + " FROM " + TABLE_VIGNETTES
                    + " WHERE " + KEY_VIGNETTE_ID + "=" + Integer.toString(v.getId());
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(KEY_VIGNETTE_COMIC));
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if ((db != null) && db.isOpen())
                db.close();     // Closing database connection
        }
        return id;
    }

    /**
     * Get route id of vignette passed
     * @param v Vignette of reference
     * @return Route id
     */
    public int getRouteId(Vignette v) {
        // Climbs vignette to comic content to point to route with three queries, each on its own
        // handle; a -1 at any step ends as -1.
        Content comic = new Content();
        comic.setId(getComicId(v));
        return getRouteId(comic);
    }
}
