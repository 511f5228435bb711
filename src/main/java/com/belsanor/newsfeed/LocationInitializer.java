/*
 * Loads a bundled XML list of locations into the countries and cities tables, and can later
 * refresh their Russian names from the same file. The constructor parses a string array of
 * "country, city" entries and opens a writable database. init marks loading as running and starts
 * an AsyncTask whose background pass reads the locale-chosen asset and collects the child values
 * of each airport element. insertLocation then adds each country once and the city under it. The
 * static reload pass reads the same asset through a ContentResolver, matching rows by stored ids
 * and English names, and a lock-guarded static flag tells callers whether a load is running.
 */
package com.belsanor.newsfeed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocationInitializer {

    private final static String TAG = LocationInitializer.class.getSimpleName();

    private final static String EN_AIRPORT = "airport";      // XML element name
    private final static String EN_AIRPORTS = "airports";    // XML element name
    private final static String EN_COUNTRY_RUS = "country_rus";           // XML element name
    private final static String EN_COUNTRY_ENG = "country_eng";           // XML element name
    private final static String EN_COUNTRY_ISO = "iso_code";              // XML element name
    private final static String EN_CITY_RUS = "city_rus";                 // XML element name
    private final static String EN_CITY_ENG = "city_eng";                 // XML element name
    private final static String EN_CITY_GMT = "gmt_offset";               // XML element name
    private final static String EN_CITY_LAT = "latitude";                 // XML element name
    private final static String EN_CITY_LON = "longitude";                // XML element name

    /**
     * Static, so it is shared by every instance: one running load on any instance makes
     * isWorkingNow report true. It is read and written only while holding _workingLock.
     */
    private static Boolean _workingNow = false;
    private static final Object _workingLock = new Object();
    private AssetManager _assetMgr;
    private SQLiteDatabase _dbw;
    /**
     * Cache from English country name to its new row id, filled by insertLocation so that each
     * country is inserted once per load and later cities reuse its id.
     */
    private HashMap<String, Integer> _countries = new HashMap<String, Integer>();
    /**
     * Country and city pairs parsed from the string resource in the constructor; isOnW checks
     * records against this list.
     */
    private ArrayList<Pair<String, String>> _citiesOnW = new ArrayList<Pair<String, String>>();

    /**
     * Lets callers poll whether a background load started by init has not yet reached the end of
     * its finally block.
     */
    public static boolean isWorkingNow() {
        synchronized (_workingLock) {
            return _workingNow;
        }
    }

    /**
     * Each entry is split at its first comma, and both halves are trimmed. For example, "United
     * States, Washington, DC" becomes ("United States", "Washington, DC"). Entries without a comma
     * are ignored.
     */
    public LocationInitializer(Context context) {
        String[] citiesName = context.getResources().getStringArray(R.array.weather_cities);
        if (citiesName != null) {
            for (String city : citiesName) {
                final int sep = city.indexOf(',');
                if (sep != -1) {
                    final String country = city.substring(0, sep).trim();
                    final String name = city.substring(sep + 1).trim();
                    _citiesOnW.add(new Pair(country, name));
                }
            }
        }
        // Create database
        LocationProvider.DatabaseHelper dbh = new LocationProvider.DatabaseHelper(context);
        _assetMgr = context.getAssets();
        // The writable database is opened here, before any load, and the background task closes it
        // when it ends, so one instance supports a single load.
        _dbw = dbh.getWritableDatabase();
    }

    public void init() {
        Log.d("NewsFeed", "Initializer.init called");
        // The flag is set before the task is queued, so a caller checking isWorkingNow right after
        // init already sees true; doInBackground clears it in its finally block.
        synchronized (_workingLock) {
            _workingNow = true;
            new InitLocation().execute();
        }
    }

    /**
     * Picks the asset by the default locale's language code, compared without regard to case. For
     * example, "ru" gives "cityDB-ru.xml", while "fr" or an empty code falls back to "cityDB.xml".
     */
    public static String getDbFilename() {
        String db_name = "cityDB.xml";

        final String lang = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(lang)) {
            if (lang.equalsIgnoreCase("pl")) {
                db_name = "cityDB-pl.xml";
            }
            else if (lang.equalsIgnoreCase("ru")) {
                db_name = "cityDB-ru.xml";
            }
            else if (lang.equalsIgnoreCase("tr")) {
                db_name = "cityDB-tr.xml";
            }
            else if (lang.equalsIgnoreCase("ar")) {
                db_name = "cityDB-ar.xml";
            }
            else if (lang.equalsIgnoreCase("de")) {
                db_name = "cityDB-de.xml";
            }
        }

        return db_name;
    }

    /**
     * Parses the asset on a background thread and inserts one location per airport element; the
     * root airports element only encloses them.
     */
    public class InitLocation extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {

            final String f = getDbFilename();
            Log.d("NewsFeed", TAG + ".init load " + f);
            InputStream is = null;
            try {
                is = _assetMgr.open(f);

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(is, "UTF-8");

                // currentTag holds the name of a field element waiting for its text. vals collects
                // (name, text) pairs for the current record and is cleared at each airport start
                // tag.
                String currentTag = null;
                String data = null;
                ArrayList<Pair<String, String>> vals = new ArrayList<Pair<String, String>>();

                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    if (eventType == XmlPullParser.START_TAG) {

                        final String label = xpp.getName();

                        if (label.equals(EN_AIRPORTS)) {
                            // skip root element
                        } else if (label.equals(EN_AIRPORT)) {
                            // start of a location record
                            vals.clear();
                        } else {
                            // Any other element is taken as a field of the current record, with no
                            // check against the known field names.
                            currentTag = label;
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        // If a field element has no text of its own, its name stays pending, and
                        // the next text event is paired with it. That text may be whitespace,
                        // which trims to an empty string, and empty values are later treated as
                        // absent.
                        data = xpp.getText().trim();
                        if (currentTag != null && data != null) {
                            Pair<String, String> pair = new Pair(currentTag, data);
                            vals.add(pair);

                            // Clearing the pending name keeps the whitespace between elements from
                            // being recorded as values.
                            currentTag = null;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {

                        final String cur_tag = xpp.getName();
                        // The record is written only at the end tag, once all its fields have been
                        // collected; a failure inside insertLocation is logged there, and parsing
                        // continues.
                        if (cur_tag.equals(EN_AIRPORT)) {
                            // end of a location record - insert into database
                            insertLocation(vals);
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException ex) {
                Log.e("NewsFeed.LocationProvider", ((ex.getMessage() != null) ? ex.getMessage() : "catch IOException"), ex);
            } catch (IOException ex) {
                Log.e("NewsFeed.LocationProvider", ((ex.getMessage() != null) ? ex.getMessage() : "catch IOException"), ex);
            } finally {
                // Closing here ends all database use for this instance, whether parsing succeeded
                // or failed, and the load no longer counts as running.
                if (_dbw != null) _dbw.close();
                try {
                    if (is != null) is.close();
                } catch (IOException ex) {
                    Log.e("NewsFeed.LocationProvider", ex.getMessage(), ex);
                }
                synchronized (_workingLock) {
                    _workingNow = false;
                }
            }
            return null;
        }
    }

    /**
     * Resolves the country id from the cache or by inserting a new countries row, then inserts the
     * city. A record without an English country name is skipped. Any exception, including one from
     * insertCity, is logged and ends only this record.
     */
    private void insertLocation(ArrayList<Pair<String, String>> vals) {
        try {
            String country_name = getDataString(vals, EN_COUNTRY_ENG);
            if (country_name == null || country_name.length() == 0)
                return;

            // Unboxing a cached null would throw, but put only stores ids that passed the -1
            // check, so a cached value is always a real row id.
            Integer countryId = -1;
            if (_countries.containsKey(country_name))
                countryId = _countries.get(country_name);
            else {
                ContentValues newCountry = new ContentValues();
                String country_name_rus = getDataString(vals, EN_COUNTRY_RUS);
                String country_iso = getDataString(vals, EN_COUNTRY_ISO);
                newCountry.clear();
                newCountry.put("country_name", country_name);
                if (country_iso != null && country_iso.length() > 0) {
                    newCountry.put("country_iso", country_iso);
                }
                if (country_name_rus != null && country_name_rus.length() > 0) {
                    newCountry.put("country_name_rus", country_name_rus);
                }
                // SQLiteDatabase.insert returns -1 on failure, so the cast keeps that marker for
                // the check that follows.
                countryId = (int) _dbw.insert("countries", null, newCountry);

                if (countryId == -1) {
                    throw (new InvalidParameterException());
                }

                // Only a successfully inserted country is cached, so a failed insert is retried
                // when the next record with that country arrives.
                _countries.put(country_name, countryId);
            }

            if (countryId == -1) {
                throw (new InvalidParameterException("Invalid country ID"));
            }

            insertCity(vals, countryId, country_name);
        } catch (Exception ex) {
            Log.e("NewsFeed.LocationProvider", ex.getMessage(), ex);
        }
    }

    /**
     * Builds the cities row from the record's optional fields, leaving out those that are missing
     * or empty. It returns the new row id or throws InvalidParameterException, which
     * insertLocation catches and logs.
     */
    private long insertCity(ArrayList<Pair<String, String>> vals, int countryId, String country_name) {

        String city_name = getDataString(vals, EN_CITY_ENG);
        if (city_name == null || city_name.length() == 0) {
            throw (new InvalidParameterException("Unable to insert city - city name is unknown."));
        }
        if (countryId == -1) {
            throw (new InvalidParameterException("Unable to insert city - invalid country id."));
        }

        ContentValues newCity = new ContentValues();
        newCity.put("city_name", city_name);
        newCity.put("city_country_id", countryId);
        String city_rus = getDataString(vals, EN_CITY_RUS);
        if (city_rus != null && city_rus.length() > 0) {
            newCity.put("city_name_rus", city_rus);
        }
        String offset = getDataString(vals, EN_CITY_GMT);
        if (offset != null && offset.length() > 0) {
            newCity.put("city_gmt_offset", offset);
        }
        String lat = getDataString(vals, EN_CITY_LAT);
        if (lat != null && lat.length() > 0) {
            newCity.put("city_latitude", lat);
        }
        String lon = getDataString(vals, EN_CITY_LON);
        if (lon != null && lon.length() > 0) {
            newCity.put("city_longitude", lon);
        }

        // Both flags get the same value: 1 when the English country and city names exactly match a
        // pair from the resource list, otherwise 0.
        final int on_list = isOnW(country_name, city_name);
        newCity.put("city_on_weather", on_list);
        newCity.put("city_on_clock", on_list);

        final long newCityId = _dbw.insert("cities", null, newCity);
        if (newCityId != -1) {
            return newCityId;
        } else {
            throw (new InvalidParameterException("Unable to insert city " + city_name));
        }
    }

    /**
     * Returns the value of the first pair named name, so a repeated field keeps its first value,
     * or null when the field is absent.
     */
    private static String getDataString(ArrayList<Pair<String, String>> vals, String name) {
        String data = null;

        for (Pair<String, String> val : vals) {
            if (val.first.equals(name)) {
                data = val.second;
                break;
            }
        }

        return data;
    }

    /**
     * Returns an int rather than a boolean so the result can go straight into ContentValues.
     * Matching is exact and case-sensitive, so "germany" does not match "Germany".
     */
    private int isOnW(String country, String city) {
        int done = 0;

        for (Pair<String, String> pair : _citiesOnW) {
            if (pair.first.equals(country) && pair.second.equals(city)) {
                done = 1;
                break;
            }
        }

        return done;
    }

    /**
     * Rereads the asset and writes only the Russian city and country names onto rows that already
     * exist. Countries are found through the name-to-id map built by loadCountries, and cities by
     * country id and English name. Here element names are matched without regard to case, and
     * values are taken at end tags.
     */
    public static void reload(Context context) {
        // Load countries
        Log.d("NewsFeed", TAG + ".reload()");

        final ContentResolver cr = context.getContentResolver();
        HashMap<String, Integer> countries = loadCountries(cr);
        ContentValues vals = new ContentValues();
        InputStream is = null;
        try {
            final String name = getDbFilename();
            is = context.getAssets().open(name);

            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            final XmlPullParser xml = factory.newPullParser();
            xml.setInput(is, "UTF-8");

            String data = null;
            // Starting with next() skips the initial START_DOCUMENT event.
            for (int eventType = xml.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {

                if (eventType == XmlPullParser.END_TAG) {
                    if (EN_AIRPORT.equalsIgnoreCase(xml.getName())) {
                        try {
                            // A country name missing from the map makes get return null. Unboxing
                            // that null throws, and the catch below skips just this record.
                            final int countryID = countries.get(vals.get(EN_COUNTRY_ENG));
                            String city_eng = vals.getAsString(EN_CITY_ENG);
                            String city_rus = vals.getAsString(EN_CITY_RUS);
                            final String country_rus = vals.getAsString(EN_COUNTRY_RUS);
                            updateCity(cr, countryID, city_eng, city_rus);
                            // This runs once per city, so a country's Russian name is rewritten
                            // for every city in it. If the record has no Russian country name,
                            // null is written to that column.
                            updateCountry(cr, countryID, country_rus);

                        } catch (Exception ex) {
                            Log.d("NewsFeed", "syncroinized error");
                        }
                    } else if (EN_COUNTRY_ENG.equalsIgnoreCase(xml.getName())) {
                        vals.put(EN_COUNTRY_ENG, data);
                    } else if (EN_COUNTRY_RUS.equalsIgnoreCase(xml.getName())) {
                        vals.put(EN_COUNTRY_RUS, data);
                    } else if (EN_COUNTRY_ISO.equalsIgnoreCase(xml.getName())) {
                        vals.put(EN_COUNTRY_ISO, data);
                    } else if (EN_CITY_RUS.equalsIgnoreCase(xml.getName())) {
                        vals.put(EN_CITY_RUS, data);
                    } else if (EN_CITY_ENG.equalsIgnoreCase(xml.getName())) {
                        vals.put(EN_CITY_ENG, data);
                    } else if (EN_CITY_GMT.equalsIgnoreCase(xml.getName())) {
                        vals.put(EN_CITY_GMT, data);
                    } else if (EN_CITY_LAT.equalsIgnoreCase(xml.getName())) {
                        vals.put(EN_CITY_LAT, data);
                    } else if (EN_CITY_LON.equalsIgnoreCase(xml.getName())) {
                        vals.put(EN_CITY_LON, data);
                    }

                    // Clearing the text at each end tag keeps a value from leaking into a later
                    // element that has no text of its own.
                    data = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    data = xml.getText().trim();
                } else if (eventType == XmlPullParser.START_TAG) {
                    if (EN_AIRPORT.equalsIgnoreCase(xml.getName())) {
                        // Очищаем временное хранилище параметров города
                        vals.clear();
                    }
                }
            }
        } catch (XmlPullParserException ex) {
            Log.e("NewsFeed", ex.getMessage(), ex);
        } catch (IOException ex) {
            Log.e("NewsFeed", ex.getMessage(), ex);
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException ex) {
                Log.e("NewsFeed", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Maps each country_name to its _id through the provider. If two rows share a name, the later
     * one wins. A null cursor gives an empty map, so reload then updates nothing.
     */
    private static HashMap<String, Integer> loadCountries(ContentResolver cr) {
        HashMap<String, Integer> countries = new HashMap<String, Integer>();

        final Cursor cur = cr.query(
                LocationProvider.Countries.CONTENT_URI, null, null, null, null);
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    final String name = cur.getString(
                            cur.getColumnIndexOrThrow("country_name"));
                    final int countryID = cur.getInt(
                            cur.getColumnIndexOrThrow("_id"));
                    countries.put(name, countryID);
                }
            } finally {
                cur.close();
            }
        }

        return countries;
    }

    private static void updateCountry(ContentResolver cr, int countryId, String country_rus) {
        ContentValues vals = new ContentValues();
        vals.put("country_name_rus", country_rus);

        final String sel = "_id = ?";
        final String[] args = new String[]{String.valueOf(countryId)};

        // The id is passed as a bound selection argument rather than joined into the selection
        // text.
        cr.update(LocationProvider.Countries.CONTENT_URI, vals, sel, args);
    }

    private static void updateCity(ContentResolver cr,
                                   int countryId, String city_eng, String city_rus) {
        ContentValues vals = new ContentValues();
        vals.put("city_name_rus", city_rus);

        // Matching on the country as well as the English name keeps cities of the same name in
        // different countries separate.
        final String sel = "city_country_id = ? AND city_name = ?";
        final String[] args = new String[]{String.valueOf(countryId), city_eng};

        cr.update(LocationProvider.Cities.CONTENT_URI, vals, sel, args);
    }

}
