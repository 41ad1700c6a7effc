/*
 * Stand-in for the weather app's provider, authority "weather". actualWeatherData answers its one
 * row, none before it has one. A query of actualWeatherData/3, the network refresh, publishes the
 * data handed to the provider before it by insert, and otherwise leaves the row as it is.
 */
package com.miui.weather2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class WeatherProvider extends ContentProvider {
    private static final String[] COLUMNS = {"city_name", "city_id", "publish_time", "temperature"};

    private ContentValues row;
    /** What the next network refresh brings. */
    private ContentValues fetched;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if ("3".equals(uri.getLastPathSegment()) && fetched != null) {
            row = fetched;
            fetched = null;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (row != null) {
            Object[] values = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) values[i] = row.getAsString(COLUMNS[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        fetched = new ContentValues(values);
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
