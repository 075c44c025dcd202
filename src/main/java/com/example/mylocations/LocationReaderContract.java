/*
 * Names the location table and its columns, and builds the SQL that LocationDbHelper runs to
 * create and drop that table.
 */
package com.example.mylocations;

import android.provider.BaseColumns;

public class LocationReaderContract {

    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private LocationReaderContract() {}

    /* Inner class that defines the table contents */
    public static class LocationEntry implements BaseColumns {
        public static final String TABLE_NAME = "location";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_longitude = "longitude";
        public static final String COLUMN_NAME_latitude = "latitude";
        public static final String COLUMN_NAME_tags = "tags";

    }

    /**
     * Latitude and longitude are TEXT columns, so writers store Double.toString strings and
     * readers parse them. Tags are kept as one comma-joined string.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + LocationEntry.TABLE_NAME + " (" +
                    LocationEntry._ID + " INTEGER PRIMARY KEY," +
                    LocationEntry.COLUMN_NAME_TITLE + " TEXT," +
                    LocationEntry.COLUMN_NAME_latitude + " TEXT," +
                    LocationEntry.COLUMN_NAME_longitude + " TEXT," +
                    LocationEntry.COLUMN_NAME_tags + " TEXT)";

    /**
     * IF EXISTS lets onUpgrade run even when the table was never created.
     */
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + LocationEntry.TABLE_NAME;
}
