/*
 * Runs the single map screen: a MapView above a RecyclerView of saved places, inside a
 * ConstraintLayout that animates between no-items, list, add-item and preview layouts through
 * ConstraintSets. Every click routes through onClick by the int code stored in the clicked view's
 * next_view tag. One edit marker follows location fixes and map clicks, and saveItem stores its
 * position with the typed title and tags in both the adapter and SQLite. At start,
 * LoadLoacationsAsyncTask fills the adapter. The list layout appears once both the first camera
 * idle and the first loaded row have happened, in either order. Location updates start only once
 * coarse permission is held, either at start or in the permission result.
 */
package com.example.mylocations;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.mylocations.Interface.OnFirstElementLoaded;
import com.example.mylocations.LocationReaderContract.LocationEntry;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import me.gujun.android.taggroup.TagGroup;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener,
        GoogleMap.OnMapClickListener, OnFirstElementLoaded,GoogleMap.OnCameraIdleListener {

    /**
     * Null until onMapReady; the marker and camera calls below depend on it.
     */
    private GoogleMap mMap;
    private ArrayList<Marker> markers;
    private ImageView closeImage,saveItem;
    private ConstraintLayout constraintLayout;
    /**
     * noItems snapshots the starting layout, addItem is refilled in showAddItemView each time, and
     * showList is read from the list layout file in onCreate.
     */
    private ConstraintSet noItems,addItem,showList;
    private TextView preview_title,header_title;
    private EditText editText;
    private TagGroup tagsEditText, previewtagsEditText;
    FloatingActionButton addNewItem;
    /**
     * The one editable marker. Fixes, map clicks and item previews replace it, and saveItem hides
     * it. Its position is what saveItem stores.
     */
    private Marker editMarker;
    private MapView mapView;
    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    public static final int GET_PERMISSION = 1;
    /**
     * Becomes true at the first camera idle; together with HasData it decides when the list layout
     * first appears.
     */
    private boolean isMapLoaded=false;
    LocationManager mLocationManager;
    ProgressDialog dialog;
    private AppManager appManager;
    /**
     * Latest location fix from mLocationListener, used as the start point in showDirection.
     */
    private LatLng currentLatLng;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MyAdapter mAdapter;
    private LocationDbHelper dbHelper;
    /**
     * True once a row has been loaded or saved; close() uses it to choose between the list and the
     * empty-map layout.
     */
    private boolean HasData=false;
    /**
     * Upper bound in pixels for the map height while the list scrolls; onCreate replaces it with
     * the R.dimen.map_height dimension.
     */
    private int mapheight=250;
    /**
     * Coarse and fine are requested together in one dialog.
     */
    private static final String[] GET_PERMS =  {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_no_items);
        HasData=false;
        mapheight=(int) getResources().getDimension(R.dimen.map_height);
        appManager = new AppManager();
        dbHelper = new LocationDbHelper(this);
        mapView = findViewById(R.id.map_view);
        markers = new ArrayList<Marker>();
        mapView.getMapAsync(this);
        // Forwards the activity lifecycle to the MapView; onDestroy forwards the matching destroy.
        mapView.onCreate(savedInstanceState);
        mapView.onResume(); // needed to get the map to display immediately
        constraintLayout = findViewById(R.id.constraintlayoutid);
        closeImage = findViewById(R.id.closeid);
        closeImage.setOnClickListener(this);
        // Every clickable view carries its action code under R.integer.next_view, which onClick
        // reads back.
        closeImage.setTag(R.integer.next_view, MyViews.CLOSE);
        saveItem = findViewById(R.id.saveItem);
        saveItem.setOnClickListener(this);
        saveItem.setTag(R.integer.next_view, MyViews.SAVE_ITEM);
        noItems = new ConstraintSet();
        // Snapshot of the starting no-items layout, so showMapNoList can restore it after other
        // sets were applied.
        noItems.clone(constraintLayout);
        addItem = new ConstraintSet();
        showList=new ConstraintSet();
        // The list layout's constraints are read once here and reapplied by every showList call.
        showList.clone(this,R.layout.activity_maps_list_locations);
        editText = findViewById(R.id.editText);
        header_title = findViewById(R.id.header_title);
        preview_title = findViewById(R.id.preview_title);
        tagsEditText = findViewById(R.id.tagsEditText);
        previewtagsEditText = findViewById(R.id.previewtagsEditText);
        addNewItem =findViewById(R.id.addNewItem);
        addNewItem.setOnClickListener(this);
        addNewItem.setTag(R.integer.next_view, MyViews.ADD_ITEM);
        recyclerView = findViewById(R.id.my_recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Scrolling down shrinks the map by dy pixels, scrolling up grows it; the
                    // height stays between 0 and mapheight.
                    if(mapView.getLayoutParams().height <= mapheight || dy>=0) {
                        // Example with a cap of 250: height 250 and dy=40 gives 210; then dy=-100
                        // gives min(250, 310)=250, so the map never grows past the cap. When the
                        // height is above the cap, only downward scrolls (dy>=0) pass the check,
                        // and they clamp it to at most 250.
                        mapView.getLayoutParams().height = Math.max(0, Math.min(mapheight, mapView.getLayoutParams().height - dy));
                        mapView.requestLayout();
                    }
                }
            });
        }
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only coarse permission is checked here. Without it, the request dialog is shown on API
        // 23 and later, and updates start in onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                requestPermissions(GET_PERMS, GET_PERMISSION);
            }
        }else{
            // Uses the "gps" provider, or "network" when only coarse permission is held, since gps
            // needs fine. minTime 0 ms and minDistance 3,600,000 m: after the first fix, an update
            // needs 3600 km of movement.
            mLocationManager.requestLocationUpdates(locationProvider(), 0L, 3600000F, mLocationListener);
            // This dialog exists only when permission was already held. onMapReady dismisses it.
            dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
        }
        // The adapter and its click listener are set before the loader starts, so each published
        // row lands in an attached adapter and every item holder gets this activity as its
        // listener.
        mAdapter= new MyAdapter(this);
        mAdapter.setOnClickListener(this);
        recyclerView.setAdapter(mAdapter);
        LoadLoacationsAsyncTask loadTask = new LoadLoacationsAsyncTask(this,mAdapter);
        // Registered before execute so that the first loaded row triggers onFirstElementLoaded.
        loadTask.setFirstElementLoaded(this);
        loadTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case GET_PERMISSION:
                // Only grantResults[0] decides, which is coarse location, the first entry in
                // GET_PERMS. The coarse check is then repeated before updates are requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            requestPermissions(GET_PERMS, GET_PERMISSION);
                        }
                    }else{
                        mLocationManager.requestLocationUpdates(locationProvider(), 0L, 3600000F, mLocationListener);
                    }
                }
                break;
        }
    }

    /** "gps" needs fine permission; "network" is enough for coarse alone. */
    private String locationProvider() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? "gps" : "network";
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // dialog is null when permission had to be requested at start, hence the check.
        if(dialog!=null){
            dialog.dismiss();
        }
        // Move the camera to the initial position
        LatLng sydney = new LatLng(-34, 151);
        // The camera starts at the fixed point (-34, 151) until a location fix or a preview moves
        // it.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
        googleMap.setOnMapClickListener(this);
        googleMap.setOnCameraIdleListener(this);
    }

    @Override
    public void onClick(View view) {
        // Codes come from these tags: CLOSE or PREVIEW_LIST on the close icon, SAVE_ITEM on the
        // save icon, ADD_ITEM or SHOW_DIRECTION on the floating button, and PREVIEW_ITEM on list
        // rows.
        int viewID=(int)view.getTag(R.integer.next_view);
        if(viewID==MyViews.PREVIEW_ITEM){
            previewItem(view);
        }else if(viewID==MyViews.PREVIEW_LIST){
            showList();
        }else if(viewID==MyViews.ADD_ITEM){
            showAddItemView();
        }else if(viewID==MyViews.NO_ITEM){
            showMapNoList();
        }else if(viewID==MyViews.SAVE_ITEM){
            saveItem();
        } else if(viewID==MyViews.CLOSE){
            close();
        }else if(viewID==MyViews.SHOW_DIRECTION){
            showDirection(view);
        }
    }

    /**
     * currentLatLng is set only in onLocationChanged; before a fix the start is left empty. The
     * position tag comes from previewItem.
     */
    public void showDirection(View view){
        int position=(int)view.getTag(R.integer.postion);
        MyLocation myLocation = mAdapter.get(position);
        String strCurrentLatLong = currentLatLng == null ? "" : currentLatLng.latitude+","+ currentLatLng.longitude;
        // Example: a fix at (1.5, 2.5) and a saved place at (3.0, 4.0) give
        // saddr=1.5,2.5&daddr=3.0,4.0. The ACTION_VIEW intent opens whatever app handles that URL.
        String strLocationLatLong = myLocation.lat+","+ myLocation.lon;
        Intent direction = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=" + strCurrentLatLong +
                        "&daddr=" + strLocationLatLong));
        startActivity(direction);
    }

    public void previewItem(View view){
        ConstraintSet constraintSet = new ConstraintSet();
        // A fresh set is built from the preview layout each time and applied with an animated
        // transition; the edit fields are then hidden and the preview fields shown.
        constraintSet.clone(this, R.layout.activity_maps_preview_item);
        addNewItem.setImageResource(R.drawable.baseline_subdirectory_arrow_left_white_24dp);
        TransitionManager.beginDelayedTransition(constraintLayout);
        constraintSet.applyTo(constraintLayout);
        saveItem.setVisibility(View.GONE);
        editText.setVisibility(View.GONE);
        header_title.setVisibility(View.GONE);
        tagsEditText.setVisibility(View.GONE);
        preview_title.setVisibility(View.VISIBLE);
        // Close from a preview goes through close(), so it lands on the list or the empty map
        // depending on HasData.
        closeImage.setTag(R.integer.next_view, MyViews.CLOSE);
        previewtagsEditText.setVisibility(View.VISIBLE);
        int postion=(int)view.getTag(R.integer.postion);
        MyLocation myLocation=mAdapter.get(postion);
        preview_title.setText(myLocation.title);
        previewtagsEditText.setTags(myLocation.tags);
        // The floating button now opens directions for this row; showDirection reads the same
        // position tag back.
        addNewItem.setTag(R.integer.next_view,MyViews.SHOW_DIRECTION);
        addNewItem.setTag(R.integer.postion,postion);
        // Makes a marker hidden by saveItem visible again before it is replaced at the saved
        // coordinates.
        showEditMarker();
        final LatLng latLng = new LatLng(myLocation.lat, myLocation.lon);
        // editMarker, if a location fix or a map click made one, is replaced by a marker at the
        // saved coordinates.
        if(editMarker!=null) editMarker.remove();
        editMarker = mMap.addMarker(new MarkerOptions().position(latLng).title(" "));
        // Animate the camera to the location with a zoom of 13.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
    }

    public void showAddItemView(){
        // Cloned from the add layout on every call, so addItem carries nothing over from earlier
        // uses.
        addItem.clone(this, R.layout.activity_maps_add_items);
        TransitionManager.beginDelayedTransition(constraintLayout);
        addItem.applyTo(constraintLayout);
        editText.setFocusable(true);
        editText.requestFocus();
        // Clears the title and tags left from a previous entry.
        tagsEditText.setTags(new ArrayList<String>());
        editText.setText("");
        saveItem.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        // Close from the add view always goes to the list layout, even with no saved rows, unlike
        // close().
        closeImage.setTag(R.integer.next_view, MyViews.PREVIEW_LIST);
        // Reveals the marker hidden by the last save, so the user sees which position will be
        // stored.
        showEditMarker();
    }

    /**
     * The list layout and adapter update before the database write. The coordinates are wherever
     * editMarker sits after the last fix or map click; with no editMarker yet, nothing is saved.
     */
    public void saveItem(){
        if(editMarker==null) return;
        showList();
        MyLocation myLocation= new MyLocation();
        myLocation.title=editText.getText().toString();
        // getTags returns a String[]; saveLocation later stores it as one comma-joined string,
        // e.g. {cafe, wifi} becomes "cafe,wifi".
        myLocation.addTags(tagsEditText.getTags());
        myLocation.lat=editMarker.getPosition().latitude;
        myLocation.lon=editMarker.getPosition().longitude;
        mAdapter.add(myLocation);
        // Hidden, not removed. The next fix, map click or preview replaces it, and showAddItemView
        // shows it again.
        hideEditMarker();
        //save data
        saveLocation(myLocation.title,myLocation.tags,myLocation.lat,myLocation.lon);
        // Marks data as present so that close() returns to the list.
        HasData=true;
    }

    public void showList(){
        TransitionManager.beginDelayedTransition(constraintLayout);
        // Besides applying the list layout, this hides the soft keyboard for both inputs and
        // resets the floating button to add.
        showList.applyTo(constraintLayout);
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        inputMethodManager.hideSoftInputFromWindow(tagsEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        addNewItem.setImageResource(android.R.drawable.ic_input_add);
        addNewItem.setTag(R.integer.next_view,MyViews.ADD_ITEM);
    }

    public void showMapNoList(){
        TransitionManager.beginDelayedTransition(constraintLayout);
        // Restores the snapshot taken in onCreate and resets the floating button to add.
        noItems.applyTo(constraintLayout);
        addNewItem.setImageResource(android.R.drawable.ic_input_add);
        addNewItem.setTag(R.integer.next_view,MyViews.ADD_ITEM);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void close(){
        // HasData true shows the list; false shows the empty map.
        if(HasData)
            showList();
        else
            showMapNoList();
    }

    public void saveLocation(String title,ArrayList<String> tags, double latitude,double longitude){

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(LocationEntry.COLUMN_NAME_TITLE, title);
        values.put(LocationEntry.COLUMN_NAME_tags, TextUtils.join(",", tags));
        // Coordinates are stored as text to match the TEXT columns; Double.toString output parses
        // back with Double.parseDouble.
        values.put(LocationEntry.COLUMN_NAME_latitude, Double.toString(latitude));
        values.put(LocationEntry.COLUMN_NAME_longitude, Double.toString(longitude));

        // Runs synchronously on the calling thread; saveItem calls it on the UI thread.
        db.insert(LocationEntry.TABLE_NAME, null, values);
    }

    /**
     * Reads every row synchronously, the same way LoadLoacationsAsyncTask reads them in the
     * background, and returns them as one list.
     */
    public ArrayList<MyLocation> getAllLocations(){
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
        ArrayList<MyLocation> locations= new ArrayList<MyLocation>();
        while(cursor.moveToNext()) {
            MyLocation myLocation= new MyLocation();
            myLocation.title=cursor.getString(cursor.getColumnIndex(LocationEntry.COLUMN_NAME_TITLE));
            String itemTags=cursor.getString(cursor.getColumnIndex(LocationEntry.COLUMN_NAME_tags));
            // An empty tags column splits into one empty string, giving that location one empty
            // tag.
            for(String item : itemTags.split(",")){
                myLocation.tags.add(item);
            }
            myLocation.lat=Double.parseDouble(cursor.getString(cursor.getColumnIndex(LocationEntry.COLUMN_NAME_latitude)));
            myLocation.lon=Double.parseDouble(cursor.getString(cursor.getColumnIndex(LocationEntry.COLUMN_NAME_longitude)));
            locations.add(myLocation);
        }
        cursor.close();
        return locations;
    }

    public void deleteAllLocations(){
        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every row but keeps the table.
        db.execSQL("delete from "+ LocationEntry.TABLE_NAME);
    }

    // Define a listener that responds to location updates
    private final LocationListener mLocationListener = new LocationListener() {
        // Each fix replaces editMarker at the new position, zooms the camera to 18 and records
        // currentLatLng for directions.
        public void onLocationChanged(Location location) {
            // Called when a new location is found.
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if(editMarker!=null) editMarker.remove();
            editMarker = mMap.addMarker(new MarkerOptions().position(latLng).title(" "));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,18));
            currentLatLng=latLng;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };

    public void showEditMarker(){
        if(editMarker!=null) editMarker.setVisible(true);
    }

    public void hideEditMarker(){
        // Requires a non-null editMarker; saveItem returns early when it is null, before this is
        // reached.
        editMarker.setVisible(false);
    }

    @Override
    protected void onDestroy() {
        // Stops location updates before the map and the database helper are torn down.
        mLocationManager.removeUpdates(mLocationListener);
        mapView.onDestroy();
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // There is one edit marker. A click moves it, or places it before any fix or preview.
        if(editMarker!=null) editMarker.remove();
        editMarker = mMap.addMarker(new MarkerOptions().position(latLng).title(" "));
    }

    @Override
    public void onFirstElementLoaded(MyLocation myLocation) {
        // Runs on the UI thread, called from onProgressUpdate. Rows that arrive after the first
        // camera idle show the list here.
        HasData=true;
        // While isMapLoaded is false, showing the list is left to onCameraIdle, which checks
        // HasData.
        if(isMapLoaded) showList();
    }

    @Override
    public void onCameraIdle() {
        // Only the first idle after start changes layout; later pans and zooms do nothing. Rows
        // that arrive after that are shown by onFirstElementLoaded.
        if(!isMapLoaded){
            isMapLoaded=true;
            if(HasData){
                showList();
            }
        }
    }
}
