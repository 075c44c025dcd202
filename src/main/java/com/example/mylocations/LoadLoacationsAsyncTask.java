/*
 * Reads every saved location row on a background thread and hands each one to the UI thread, where
 * it is appended to a MyAdapter. doInBackground turns each cursor row into a MyLocation and passes
 * it through publishProgress. onProgressUpdate adds it to the adapter and, for the first row it
 * reports, calls the OnFirstElementLoaded listener. The listener must be set before execute for
 * the very first row to be the one reported.
 */
package com.example.mylocations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.example.mylocations.Interface.OnFirstElementLoaded;
import com.example.mylocations.LocationReaderContract.LocationEntry;

public class LoadLoacationsAsyncTask extends AsyncTask<Void,MyLocation,Void> {
    private LocationDbHelper dbHelper;
    Context context;
    MyAdapter myAdapter;
    OnFirstElementLoaded firstElementLoaded;
    /**
     * Limits the listener to a single call for the life of this task.
     */
    boolean isFirstElemetLoaded=false;

    public LoadLoacationsAsyncTask(Context context , MyAdapter myAdapter){
        this.context=context;
        this.myAdapter=myAdapter;
        dbHelper = new LocationDbHelper(context);
        isFirstElemetLoaded =false;
    }
    @Override
    protected Void doInBackground(Void... voids) {
        // Uses this task's own helper instance, separate from the one MapsActivity holds.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                BaseColumns._ID,
                LocationEntry.COLUMN_NAME_TITLE,
                LocationEntry.COLUMN_NAME_tags,
                LocationEntry.COLUMN_NAME_longitude,
                LocationEntry.COLUMN_NAME_latitude
        };
        Cursor cursor = db.query(
                LocationEntry.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null,  // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        while(cursor.moveToNext()) {
            MyLocation myLocation=new MyLocation();
            myLocation.title=cursor.getString(cursor.getColumnIndex(LocationEntry.COLUMN_NAME_TITLE));
            String itemTags=cursor.getString(cursor.getColumnIndex(LocationEntry.COLUMN_NAME_tags));
            // An empty tags column splits into one empty string, so that location gets one empty
            // tag.
            for(String item : itemTags.split(",")){
                myLocation.tags.add(item);
            }
            // MapsActivity.saveLocation stores coordinates as Double.toString text, so they are
            // parsed back here.
            myLocation.lat=Double.parseDouble(cursor.getString(cursor.getColumnIndex(LocationEntry.COLUMN_NAME_latitude)));
            myLocation.lon=Double.parseDouble(cursor.getString(cursor.getColumnIndex(LocationEntry.COLUMN_NAME_longitude)));
            // Each call publishes exactly one location, so onProgressUpdate only reads
            // locations[0].
            publishProgress(myLocation);
        }
        cursor.close();
        return null;
    }


    @Override
    protected void onProgressUpdate(MyLocation... locations) {
        MyLocation location=locations[0];
        myAdapter.add(location);
        // If no listener is set when the first row arrives, the flag stays false, and the first
        // row after the listener is set is reported instead.
        if(firstElementLoaded!=null && !isFirstElemetLoaded){
            isFirstElemetLoaded=true;
            firstElementLoaded.onFirstElementLoaded(location);
        }
    }

    public void setFirstElementLoaded(OnFirstElementLoaded firstElementLoaded) {
        this.firstElementLoaded = firstElementLoaded;
    }
}
