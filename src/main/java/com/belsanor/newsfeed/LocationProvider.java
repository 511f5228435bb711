/*
 * Stores countries, cities and weather forecasts in one SQLite database and serves them through
 * content URIs of the form countries, cities and forecasts, each with an optional numeric id.
 * Queries on cities join each city to its country, and queries on forecasts also join the forecast
 * to its city, so callers can filter on columns from several tables at once. Updating a city's
 * clock or weather flag to 1 stores a new ordering position, one past the current highest value in
 * that column. Static helpers wrap the resolver calls for looking up cities by name and toggling
 * those flags, and a list adapter shows cursor rows as text.
 */
package com.belsanor.newsfeed;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

public class LocationProvider extends ContentProvider {

    /**
     * Log tag string; the helpers below log under the shorter tag "NewsFeed" instead.
     */
    static final String TAG = "NewsFeed.LocationProvider";
    /**
     * Authority shared by every URI pattern and every CONTENT_URI below; it must match the
     * authority the provider is registered under, or resolver calls will not reach this class.
     */
    private static final String AUTHORITY = "com.belsanor.newsfeed.cities";
    private static final int UMR_COUNTRIES = 1;
    private static final int UMR_COUNTRY_ID = 2;
    private static final int UMR_CITIES = 3;
    private static final int UMR_CITY_ID = 4;
    private static final int UMR_FORECASTS = 5;
    private static final int UMR_FORECAST_ID = 6;
    /**
     * Maps URIs to the codes above, and starts from NO_MATCH so that any unlisted URI gives -1.
     * The "#" patterns match only a numeric last segment.
     */
    private static final UriMatcher _umr = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Created lazily in onCreate. It is protected and checked for null there, so a helper assigned
     * beforehand is kept.
     */
    protected DatabaseHelper _dbh;

    static {
        _umr.addURI(AUTHORITY, "countries", UMR_COUNTRIES);
        _umr.addURI(AUTHORITY, "countries/#", UMR_COUNTRY_ID);
        _umr.addURI(AUTHORITY, "cities", UMR_CITIES);
        _umr.addURI(AUTHORITY, "cities/#", UMR_CITY_ID);
        _umr.addURI(AUTHORITY, "forecasts", UMR_FORECASTS);
        _umr.addURI(AUTHORITY, "forecasts/#", UMR_FORECAST_ID);
    }

    /**
     * Chooses the table that insert writes to. A city id URI maps to the cities table just like
     * the plain cities URI, so the id in it is ignored. Country and forecast id URIs, and unknown
     * URIs, give null, which makes insert return null without touching the database.
     */
    private Table getTable(Uri uri) {
        Table table = null;
        int match = _umr.match(uri);
        switch (match) {
            case UMR_COUNTRIES:
                table = new Countries();
                break;
            case UMR_CITIES:
            case UMR_CITY_ID:
                table = new Cities();
                break;
            case UMR_FORECASTS:
                table = new Forecasts();
                break;
        }
        return table;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (_umr.match(uri)) {
            case UMR_FORECASTS:
                SQLiteDatabase db = _dbh.getWritableDatabase();
                count = db.delete(Forecasts.TABLE, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        int match = _umr.match(uri);
        switch (match) {
            case UMR_COUNTRIES:
                type = "vnd.android.cursor.dir/countries";
                break;
            case UMR_COUNTRY_ID:
                type = "vnd.android.cursor.item/countries";
                break;
            case UMR_CITIES:
                type = "vnd.android.cursor.dir/cities";
                break;
            case UMR_CITY_ID:
                type = "vnd.android.cursor.item/cities";
                break;
            case UMR_FORECASTS:
                type = "vnd.android.cursor.dir/forecasts";
                break;
            case UMR_FORECAST_ID:
                type = "vnd.android.cursor.item/forecasts";
                break;
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = _dbh.getWritableDatabase();

        Uri uri_inserted = null;
        Table table = getTable(uri);
        if (table != null) {
            long rowId = db.insert(table.name(), null, values);
            if (rowId != -1) {
                uri_inserted = ContentUris.withAppendedId(table.uri(), rowId);
            }
        }
        return uri_inserted;
    }

    @Override
    public boolean onCreate() {
        if (_dbh == null) {
            _dbh = new DatabaseHelper(getContext());
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = _dbh.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        final int match = _umr.match(uri);
        switch (match) {
            case UMR_COUNTRIES:
                qb.setTables(Countries.TABLE);
                break;
            case UMR_COUNTRY_ID:
                // Like cities/<id>, the id replaces the caller's selection.
                selection = BaseColumns._ID + " = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                qb.setTables(Countries.TABLE);
                break;
            case UMR_CITIES:
                // Every city row comes with its country's columns. A city whose country id has no
                // countries row is dropped by the inner join.
                qb.setTables(Countries.TABLE + " INNER JOIN " + Cities.TABLE + " ON (" +
                        Countries.TABLE + "." + BaseColumns._ID + "=" +
                        Cities.TABLE + "." + Cities.COL_COUNTRY_ID + ")");
                break;
            case UMR_CITY_ID:
                // Segment 1 is the id in cities/<id>. The parsed value is written straight into
                // the selection, replacing the caller's selection, while the caller's
                // selectionArgs are still passed on.
                String cityId = uri.getPathSegments().get(1);
                selection = Cities.TABLE + "." + BaseColumns._ID + "=" + Long.parseLong(cityId);
                qb.setTables(Countries.TABLE + " INNER JOIN " + Cities.TABLE + " ON (" +
                        Countries.TABLE + "." + BaseColumns._ID + "=" +
                        Cities.TABLE + "." + Cities.COL_COUNTRY_ID + ")");
                break;
            case UMR_FORECAST_ID:
                // The forecast id is bound as an argument, and both the caller's selection and its
                // args are replaced.
                selection = Forecasts.TABLE + "." + BaseColumns._ID + " = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                // falls through: one forecast is read through the same join
            case UMR_FORECASTS:
                // Two inner joins: a forecast is returned only if its city and that city's country
                // both exist.
                qb.setTables(Countries.TABLE + " INNER JOIN " + Cities.TABLE + " ON (" +
                        Countries.TABLE + "." + BaseColumns._ID + "=" +
                        Cities.TABLE + "." + Cities.COL_COUNTRY_ID + ")" +
                        " INNER JOIN " + Forecasts.TABLE + " ON (" +
                        Cities.TABLE + "." + BaseColumns._ID + "=" +
                        Forecasts.TABLE + "." + Forecasts.COL_CITY_ID + ")");
                break;
        }

        // No GROUP BY, HAVING or LIMIT is applied. The caller's sortOrder is used as is, and the
        // cursor goes back unclosed for the caller to close.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = _dbh.getWritableDatabase();

        int count = 0;
        int match = _umr.match(uri);
        switch (match) {
            case UMR_COUNTRIES:
                count = db.update(Countries.TABLE, values, selection, selectionArgs);
                break;
            case UMR_CITIES:
                count = db.update(Cities.TABLE, values, selection, selectionArgs);
                break;
            case UMR_CITY_ID:
                // Runs before the update, so a flag sent as 1 is swapped for the next ordering
                // position in values. Both flag columns are checked on every city id update.
                updateCityOnIndex(db, values, Cities.COL_ON_CLOCK);
                updateCityOnIndex(db, values, Cities.COL_ON_WEATHER);

                String cityId = uri.getPathSegments().get(1);
                // The caller's selection is replaced by the id from the URI. The update is not
                // scoped to that city if the URI is not used, which is why the helper methods
                // always build cities/<id>.
                selection = BaseColumns._ID + "=" + Long.parseLong(cityId);
                count = db.update(Cities.TABLE, values, selection, selectionArgs);
                break;
            case UMR_FORECASTS:
                count = db.update(Forecasts.TABLE, values, selection, selectionArgs);
                break;
            case UMR_FORECAST_ID:
                // The id is bound from the URI's last segment, and the caller's selection and args
                // are ignored.
                count = db.update(Forecasts.TABLE, values, BaseColumns._ID + " = ?",
                        new String[] { uri.getLastPathSegment() });
                break;
        }
        // Observers of this exact URI are notified only when at least one row changed, so an
        // update that matches nothing stays silent.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Changes values in place: only the value 1 is rewritten. Other numbers, including 0 for off,
     * are stored as sent. If the value cannot be read as an integer, the exception is printed and
     * values is left as given.
     */
    private void updateCityOnIndex(SQLiteDatabase db, ContentValues values, String colName) {
        try {
            Integer onVal = values.getAsInteger(colName);
            if (onVal != null && onVal.equals(1)) {
                onVal = getNextIndex(db, colName);
                values.put(colName, onVal);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads MAX of the column over all cities and adds 1. Example: if the clock positions in use
     * are 0, 2 and 3, the result is 4. With no rows, MAX is NULL, getInt reads it as 0 and the
     * result is 1. Turning a city on again gives it a new, higher position even if it was on
     * already.
     */
    private int getNextIndex(SQLiteDatabase db, String colName) {
        Integer val = 1;
        String[] columns = new String[]{
                "MAX(" + colName + ")"
        };
        Cursor cursor = db.query(Cities.TABLE, columns, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        return val;
    }

    public static class Countries implements Table {
        /**
         * Plain collection URI. Inserts return this with the new row id appended.
         */
        public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/countries");
        /**
         * Package-private, unlike the cities name. The helper methods use it to build joined
         * queries.
         */
        final static String TABLE = "countries";
        public static final String COL_NAME = "country_name";
        public static final String COL_RUS = "country_name_rus";
        public static final String COL_ISO = "country_iso";

        @Override
        public String name() {
            return TABLE;
        }

        @Override
        public Uri uri() {
            return CONTENT_URI;
        }
    }

    /**
     * Through Table it inherits BaseColumns, so Cities._ID is the "_id" column used in the schema
     * and in selections.
     */
    public static class Cities implements Table {
        public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cities");
        public static final String TABLE = "cities";
        public static final String COL_NAME = "city_name";
        public static final String COL_RUS = "city_name_rus";
        public static final String COL_GMT = "city_gmt_offset";
        public static final String COL_LAT = "city_latitude";
        public static final String COL_LON = "city_longitude";
        /**
         * Stores 0 for off, or an ordering position of 1 or more for on, as written by update
         * through getNextIndex.
         */
        public static final String COL_ON_CLOCK = "city_on_clock";
        public static final String COL_ON_WEATHER = "city_on_weather";
        /**
         * Must hold an existing countries _id for the city to appear in joined cities and
         * forecasts queries.
         */
        public static final String COL_COUNTRY_ID = "city_country_id";

        @Override
        public String name() {
            return TABLE;
        }

        @Override
        public Uri uri() {
            return CONTENT_URI;
        }
    }

    public static class Forecasts implements Table {
        public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/forecasts");
        /**
         * Private, but still reachable from the enclosing provider, which is the only place this
         * table name is used.
         */
        private static final String TABLE = "forecasts";

        /**
         * Links a forecast row to a cities _id. The forecasts query joins on this column.
         */
        public static final String COL_CITY_ID = "weather_city_id";

        /**
         * Columns prefixed W describe the current conditions, and the F1 to F4 groups hold four
         * further day forecasts, each with a day, low and high temperature, condition and icon.
         */
        public static final String COL_W_DATE = "weather_date";
        public static final String COL_W_CONDITION = "weather_contidion";
        public static final String COL_W_TEMPF = "weather_tempf";
        public static final String COL_W_TEMPC = "weather_tempc";
        public static final String COL_W_HUMIDITY = "weather_humidity";
        public static final String COL_W_WIND = "weather_wind";
        public static final String COL_W_ICON = "weather_icon";
        public static final String COL_F1_DOW = "forecast1_dow";
        public static final String COL_F1_TEMPLOW = "forecast1_templow";
        public static final String COL_F1_TEMPHIGH = "forecast1_temphigh";
        public static final String COL_F1_CONDITION = "forecast1_condition";
        public static final String COL_F1_ICON = "forecast1_icon";
        public static final String COL_F2_DOW = "forecast2_dow";
        public static final String COL_F2_TEMPLOW = "forecast2_templow";
        public static final String COL_F2_TEMPHIGH = "forecast2_temphigh";
        public static final String COL_F2_CONDITION = "forecast2_condition";
        public static final String COL_F2_ICON = "forecast2_icon";
        public static final String COL_F3_DOW = "forecast3_dow";
        public static final String COL_F3_TEMPLOW = "forecast3_templow";
        public static final String COL_F3_TEMPHIGH = "forecast3_temphigh";
        public static final String COL_F3_CONDITION = "forecast3_condition";
        public static final String COL_F3_ICON = "forecast3_icon";
        public static final String COL_F4_DOW = "forecast4_dow";
        public static final String COL_F4_TEMPLOW = "forecast4_templow";
        public static final String COL_F4_TEMPHIGH = "forecast4_temphigh";
        public static final String COL_F4_CONDITION = "forecast4_condition";
        public static final String COL_F4_ICON = "forecast4_icon";

        @Override
        public String name() {
            return TABLE;
        }

        @Override
        public Uri uri() {
            return CONTENT_URI;
        }
    }

    /**
     * Opens or creates the database file and builds the three tables the first time it is opened.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        private static final int VER_ORIGINAL = 2;
        /**
         * The version handed to SQLiteOpenHelper. Raising it above VER_ORIGINAL would make
         * onUpgrade drop and recreate all tables.
         */
        private static final int DATABASE_VERSION = VER_ORIGINAL;
        private static final String DATABASE_NAME = "newsfeed.db";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + Countries.TABLE + " ("
                    + "_id" + " INTEGER PRIMARY KEY, "
                    + Countries.COL_NAME + " TEXT NOT NULL, "
                    + Countries.COL_RUS + " TEXT, "
                    + Countries.COL_ISO + " TEXT"
                    + ");";
            db.execSQL(sql);

            sql = "CREATE TABLE " + Cities.TABLE + " ("
                    + Cities._ID + " INTEGER PRIMARY KEY, "
                    + Cities.COL_NAME + " TEXT NOT NULL, "
                    + Cities.COL_RUS + " TEXT, "
                    + Cities.COL_GMT + " TEXT, "
                    + Cities.COL_LAT + " REAL NOT NULL DEFAULT 0, "
                    + Cities.COL_LON + " REAL NOT NULL DEFAULT 0, "
                    + Cities.COL_ON_CLOCK + " INTEGER NOT NULL DEFAULT 0, "
                    + Cities.COL_ON_WEATHER + " INTEGER NOT NULL DEFAULT 0, "
                    + Cities.COL_COUNTRY_ID + " INTEGER NOT NULL,"
                    + "FOREIGN KEY(" + Cities.COL_COUNTRY_ID + ") REFERENCES "
                    + Countries.TABLE + "(" + Countries._ID + ")"
                    + ");";
            db.execSQL(sql);

            sql = "CREATE TABLE " + Forecasts.TABLE + " ("
                    + Forecasts._ID + " INTEGER PRIMARY KEY, "
                    + Forecasts.COL_W_DATE + " INTEGER, "
                    + Forecasts.COL_W_CONDITION + " TEXT NOT NULL COLLATE LOCALIZED, "
                    + Forecasts.COL_W_TEMPF + " INTEGER, "
                    + Forecasts.COL_W_TEMPC + " INTEGER, "
                    + Forecasts.COL_W_HUMIDITY + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_W_WIND + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_W_ICON + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F1_DOW + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F1_TEMPLOW + " INTEGER, "
                    + Forecasts.COL_F1_TEMPHIGH + " INTEGER, "
                    + Forecasts.COL_F1_CONDITION + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F1_ICON + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F2_DOW + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F2_TEMPLOW + " INTEGER, "
                    + Forecasts.COL_F2_TEMPHIGH + " INTEGER, "
                    + Forecasts.COL_F2_CONDITION + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F2_ICON + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F3_DOW + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F3_TEMPLOW + " INTEGER, "
                    + Forecasts.COL_F3_TEMPHIGH + " INTEGER, "
                    + Forecasts.COL_F3_CONDITION + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F3_ICON + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F4_DOW + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F4_TEMPLOW + " INTEGER, "
                    + Forecasts.COL_F4_TEMPHIGH + " INTEGER, "
                    + Forecasts.COL_F4_CONDITION + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_F4_ICON + " TEXT COLLATE LOCALIZED, "
                    + Forecasts.COL_CITY_ID + " INTEGER NOT NULL, "
                    + "FOREIGN KEY(" + Forecasts.COL_CITY_ID + ") REFERENCES "
                    + Cities.TABLE + "(" + Cities._ID + ")"
                    + ");";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String sql;

            // nothing to do when upgrading to the original version
            if (VER_ORIGINAL == newVersion)
                return;

            // raw recreate db
            sql = "DROP TABLE IF EXISTS " + Countries.TABLE;
            db.execSQL(sql);
            sql = "DROP TABLE IF EXISTS " + Cities.TABLE;
            db.execSQL(sql);
            sql = "DROP TABLE IF EXISTS " + Forecasts.TABLE;
            db.execSQL(sql);

            onCreate(db);
        }
    }

    /**
     * Binds cursor rows to TextViews by pairing each column name in from with the view id at the
     * same index in to. It reads the one cursor given to the constructor and does not close it.
     */
    public static class LocationAdapter extends BaseAdapter implements ListAdapter, Filterable {

        private LayoutInflater _inflater;
        private Cursor _cursor;
        private int _layout = -1;
        /**
         * Cursor column indexes resolved once from the names in from. A name the cursor lacks gets
         * -1.
         */
        private int[] _columns;
        private int[] _controls;
        /**
         * Index of the _id column, which getItemId reads. It stays -1 if the cursor was null.
         */
        private int _colIdIndex = -1;
        private Filter _filter;

        /**
         * The indexes are looked up only when a cursor is given, so a cursor passed later would
         * not get its columns resolved.
         */
        public LocationAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
            _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _cursor = cursor;
            _layout = layout;
            _controls = to;
            if (_cursor != null) {
                _colIdIndex = _cursor.getColumnIndex(BaseColumns._ID);
                if (from != null) {
                    _columns = new int[from.length];
                    for (int i = from.length - 1; i >= 0; i--) {
                        _columns[i] = _cursor.getColumnIndex(from[i]);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // A null cursor counts as an empty list.
            return _cursor != null ? _cursor.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            if (_cursor.moveToPosition(position)) {
                int count = Math.min(_controls.length, _columns.length);
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < count; i++) {
                    String val = _cursor.getString(_columns[i]);
                    if (val != null && val.length() != 0) {
                        if (buff.length() > 0) {
                            buff.append(", ").append(val);
                        } else {
                            buff.append(val);
                        }
                    }
                }
                item = buff.toString();
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            long itemId = 0;
            if (_cursor.moveToPosition(position)) {
                itemId = _cursor.getInt(_colIdIndex);
            }
            return itemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (_cursor.moveToPosition(position)) {
                if (view == null) {
                    view = _inflater.inflate(_layout, parent, false);
                }
                int count = Math.min(_controls.length, _columns.length);
                for (int i = 0; i < count; i++) {
                    TextView t = (TextView) view.findViewById(_controls[i]);
                    if (t != null) {
                        t.setText(_cursor.getString(_columns[i]));
                    }
                }
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            if (_filter == null) {
                _filter = new CityFilter();
            }
            return _filter;
        }
    }

    private static class CityFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        }
    }

    /**
     * Gives each table class its name and URI for insert. Extending BaseColumns adds the _ID
     * constant to each implementing class.
     */
    private interface Table extends BaseColumns {
        String name();

        Uri uri();
    }

    /**
     * Logs every row of the query result at debug level as name:value pairs, all columns on one
     * line per row. A null cursor logs nothing, and the cursor is closed after the last row.
     */
    public static void dump(Context ctx, Uri uri) {
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                StringBuilder sb;
                do {
                    sb = new StringBuilder();
                    String[] columnNames = c.getColumnNames();
                    for (String name : columnNames) {
                        int ix = c.getColumnIndexOrThrow(name);
                        String val = c.getString(ix);
                        sb.append(name).append(":").append(val).append(" ");
                    }
                    Log.d("NewsFeed", sb.toString());
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Looks up a city first by its English name, then by its Russian name. The country is matched
     * as well only when it is non-empty. It returns the first matching city id, or -1 when nothing
     * matches or any step throws.
     */
    public static int getCityId(ContentResolver cr, String country, String city) {
        Cursor c = null;
        int cityId = -1;
        try {
            String[] columns = new String[]{
                    Cities.TABLE + "." + BaseColumns._ID,
            };

            StringBuilder selection;
            String[] selectionArgs;
            selection = new StringBuilder();

            // search EN
            selection.append("UPPER(").append(Cities.COL_NAME).append(") LIKE ?");
            if (country != null && country.length() > 0) {
                selection.append(" AND ");
                selection.append("UPPER(").append(Countries.COL_NAME).append(") LIKE ?");
                selectionArgs = new String[]{city, country};
            } else {
                selectionArgs = new String[]{city};
            }
            // The plain cities URI is used so that the query runs over the join and the country
            // name columns can appear in the selection.
            c = cr.query(Cities.CONTENT_URI, columns, selection.toString(), selectionArgs, null);
            if (c == null || !c.moveToFirst()) {
                // Closes the empty first cursor before c is reassigned. The finally block closes
                // only the last cursor.
                if (c != null) {
                    c.close();
                }

                // search RU
                selection = new StringBuilder();
                selection.append("UPPER(").append(Cities.COL_RUS).append(") LIKE ?");
                if (country != null && country.length() > 0) {
                    selection.append(" AND ");
                    selection.append("UPPER(").append(Countries.COL_RUS).append(") LIKE ?");
                }
                // Reuses the same arguments, so the same city and country strings are now matched
                // against the Russian name columns.
                c = cr.query(Cities.CONTENT_URI, columns, selection.toString(),
                        selectionArgs, null);
            }
            if (c != null && c.moveToFirst()) {
                cityId = c.getInt(c.getColumnIndexOrThrow(Cities._ID));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cityId;
    }

    /**
     * Turns the weather flag on or off and returns the number of rows updated, which is 0 for an
     * unknown id.
     */
    public static int setCityOnWeather(ContentResolver cr, int cityId, boolean on) {
        int res = setCityOn(cr, cityId, on, Cities.COL_ON_WEATHER);
        return res;
    }

    public static boolean isCityOnWeather(ContentResolver cr, int cityId) {
        boolean res = isCityOn(cr, cityId, Cities.COL_ON_WEATHER);
        return res;
    }

    public static int setCityOnClock(ContentResolver cr, int cityId, boolean on) {
        int res = setCityOn(cr, cityId, on, Cities.COL_ON_CLOCK);
        return res;
    }

    public static boolean isCityOnClock(ContentResolver cr, int cityId) {
        boolean res = isCityOn(cr, cityId, Cities.COL_ON_CLOCK);
        return res;
    }

    /**
     * Sends 1 or 0 through the cities/<id> URI. In update, a 1 becomes the next ordering position,
     * so the stored value can be greater than 1. Exceptions are logged and leave the result at 0.
     */
    public static int setCityOn(ContentResolver cr, int cityId, boolean on, String colName) {
        int res = 0;
        try {
            Uri cityUri = ContentUris.withAppendedId(Cities.CONTENT_URI, cityId);

            ContentValues cv = new ContentValues();
            cv.put(colName, on ? 1 : 0);
            String selection = null;
            String[] selectionArgs = null;
            // The null selection is replaced inside update by the city id from the URI.
            res = cr.update(cityUri, cv, selection, selectionArgs);
        } catch (Exception ex) {
            Log.e("NewsFeed", ex.getMessage(), ex);
        }
        return res;
    }

    /**
     * Reads the flag column from the joined row for cities/<id>. Any non-zero position counts as
     * on, and a missing city or any exception gives false.
     */
    public static boolean isCityOn(ContentResolver cr, int cityId, String colName) {
        Cursor c = null;
        boolean res = false;
        try {
            Uri cityUri = ContentUris.withAppendedId(Cities.CONTENT_URI, cityId);

            String selection = null;
            String[] selectionArgs = null;
            // The null projection returns every column of the countries and cities join, so the
            // flag column is found by name.
            c = cr.query(cityUri, null, selection, selectionArgs, null);
            if (c != null && c.moveToFirst()) {
                int on = c.getInt(c.getColumnIndexOrThrow(colName));
                res = on != 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return res;
    }

}
