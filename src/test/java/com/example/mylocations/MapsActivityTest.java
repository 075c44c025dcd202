/*
 * Drives MapsActivity end to end under Robolectric. Each test starts the activity through the
 * helpers below, then acts through its views, simulated location fixes or direct calls, and checks
 * what is visible, the marker, the camera and the stored rows. The helpers idle the paused main
 * looper after each step so that posted map callbacks and load results have run before anything is
 * checked. Rows saved by one activity are read back by activities started later in the same test.
 * Private fields of the activity and its map are read by reflection by name, so renaming those
 * fields breaks these tests.
 */
package com.example.mylocations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The jobs of MapsActivity, driven through its views with Robolectric as the device. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * Coarse first, then fine; the permission-result calls below give their grant results in this
     * order.
     */
    private static final String[] PERMISSIONS =
            {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Runs before every test, so even the first start() in a test loads its rows at once.
     */
    @Before
    public void loadRowsBeforeTheMapIsIdle() {
        // Runs each AsyncTask's background work inline on the calling thread instead of on a pool
        // thread, so a load has finished by the next idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, including the posted map-ready and
        // camera-idle calls and the AsyncTask results, so their effects are visible before the
        // test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes effect for permission checks made after it, so it must run before start() for the
     * activity to have location from creation.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    private static MapsActivity start() {
        // setup() takes the activity through create, start, resume and visible. The map-ready
        // callback is posted rather than run inside getMapAsync, so it arrives only on the idle
        // that follows.
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        return activity;
    }

    private static MapsActivity startWithFix(double latitude, double longitude) {
        // The grant comes before start() so that the new activity registers its location listener
        // before the fix is simulated.
        grant();
        return fix(start(), latitude, longitude);
    }

    private static MapsActivity fix(MapsActivity activity, double latitude, double longitude) {
        // The fix carries the current wall time and elapsed-realtime so that it reads as fresh.
        // idle() then runs whatever the activity posts in response to it.
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's concrete class and not at its superclasses.
        // The unchecked cast fails only where the caller uses the value as a different type.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static LatLng marker(MapsActivity activity) throws Exception {
        // Throws NullPointerException if editMarker is still null, that is, if no marker has been
        // placed.
        return ((com.google.android.gms.maps.model.Marker) field(activity, "editMarker")).getPosition();
    }

    private static float zoom(MapsActivity activity) throws Exception {
        // T is inferred as Float here, and it is unboxed to the float return value.
        return field(field(activity, "mMap"), "zoom");
    }

    private static boolean shown(MapsActivity activity, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE are both treated as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(MapsActivity activity, int id) {
        // performClick calls the click listener directly; the idle then runs anything the listener
        // posted.
        activity.findViewById(id).performClick();
        idle();
    }

    private static View row(MapsActivity activity, int position) {
        // getChildAt indexes the laid-out children, not adapter positions, so it finds only rows
        // that are bound and on screen, and gives null otherwise.
        return ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getChildAt(position);
    }

    private static ArrayList<String> tags(String... tags) {
        // A mutable list that compares equal by contents to the tag lists read back. With no
        // arguments it is empty.
        return new ArrayList<>(Arrays.asList(tags));
    }

    /** Types a tag into the TagGroup's input tag and presses Enter, as the keyboard does. */
    private static void typeTag(TagGroup group, String tag) {
        // Tags typed earlier sit before the input child, so the last index still finds the input
        // after tags are added.
        TextView input = (TextView) group.getChildAt(group.getChildCount() - 1);
        input.setText(tag);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** A saved place (48.85, 2.35) previewed after a fix at (10, 20). */
    private static MapsActivity previewSavedPlace() {
        // The first activity saves the row. The second starts with permission, loads that row and
        // gets a fix, and the title click on row 0 opens the preview.
        start().saveLocation("Cafe", tags("coffee"), 48.85, 2.35);
        MapsActivity activity = startWithFix(10, 20);
        row(activity, 0).findViewById(R.id.title).performClick();
        idle();
        return activity;
    }

    @Test
    public void startShowsTheMapAloneThenTheSavedPlaces() {
        MapsActivity empty = start();
        assertTrue(shown(empty, R.id.addNewItem));
        assertFalse(shown(empty, R.id.my_recycler_view));
        // With no rows, the map takes the whole height of the constraint layout.
        assertEquals(empty.findViewById(R.id.constraintlayoutid).getHeight(),
                empty.findViewById(R.id.map_view).getHeight());

        empty.saveLocation("Home", tags("a"), 1, 2);
        // The row shows up in a new activity, so saves outlive the activity that made them.
        MapsActivity restarted = start();
        assertTrue(shown(restarted, R.id.my_recycler_view));
        assertEquals("Home", ((TextView) row(restarted, 0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void withPermissionLoadingShowsUntilTheMapIsReadyAndAFixMovesMarkerAndCamera() throws Exception {
        grant();
        // Only create() runs here, so the loading dialog can be checked before the map is ready.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).create();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        MapsActivity activity = controller.start().resume().visible().get();
        // This idle delivers the map-ready callback, after which the dialog is no longer showing.
        idle();
        assertFalse(loading.isShowing());

        fix(activity, 48.85, 2.35);
        assertEquals(48.85, marker(activity).latitude, 0);
        assertEquals(2.35, marker(activity).longitude, 0);
        LatLng camera = field(field(activity, "mMap"), "target");
        assertEquals(48.85, camera.latitude, 0);
        assertEquals(18f, zoom(activity), 0);

        // Destroying the activity must unregister its location listener, which leaves the shadow's
        // listener list empty.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getSystemService(LocationManager.class)).getRequestLocationUpdateListeners().isEmpty());
    }

    private static boolean listening(MapsActivity activity, String provider) throws Exception {
        // Checks for the activity's own mLocationListener object, not for just any listener
        // registered on that provider.
        return shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners(provider)
                .contains(field(activity, "mLocationListener"));
    }

    @Test
    public void withoutPermissionItAsksAndOnlyAGrantStartsLocationUpdates() throws Exception {
        MapsActivity activity = start();
        assertEquals(MapsActivity.GET_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());
        LocationManager locationManager = activity.getSystemService(LocationManager.class);

        // Calling the callback directly plays the user's answer. Two denials leave no listener
        // registered.
        activity.onRequestPermissionsResult(MapsActivity.GET_PERMISSION, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());

        // Approximate location alone does not allow the gps provider; the network provider needs no more.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A fresh activity started with coarse already granted listens on the network provider
        // from the start.
        assertTrue(listening(start(), "network"));
        activity.onRequestPermissionsResult(MapsActivity.GET_PERMISSION, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(listening(activity, "network"));
        assertFalse(listening(activity, "gps"));

        grant();
        activity.onRequestPermissionsResult(MapsActivity.GET_PERMISSION, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(listening(activity, "gps"));
    }

    /** Taps the map 100 pixels east of its centre. */
    private static void tapEastOfCentre(MapsActivity activity) {
        View map = activity.findViewById(R.id.map_view);
        // y sits on the view's centre, so the click keeps the camera's latitude. x lies 100 px to
        // the right, so the longitude lands east of the camera, by an amount that shrinks as zoom
        // grows.
        float x = map.getWidth() / 2f + 100, y = map.getHeight() / 2f;
        // Both events carry the same point; the map view acts on the ACTION_UP.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapOnTheMapMovesTheEditMarker() throws Exception {
        MapsActivity activity = startWithFix(10, 20);
        tapEastOfCentre(activity);
        // Latitude is matched to 1e-9 because the tap is on the centre line. Longitude is only
        // checked to be larger, since the step per pixel depends on the zoom.
        assertEquals(10, marker(activity).latitude, 1e-9);
        assertTrue(marker(activity).longitude > 20);

        // Before any fix the camera is at its start, (-34, 151), and the tap places the marker.
        MapsActivity noFix = start();
        tapEastOfCentre(noFix);
        assertEquals(-34, marker(noFix).latitude, 1e-9);
        assertTrue(marker(noFix).longitude > 151);
    }

    @Test
    public void addButtonOpensTheFormWhoseCloseGoesToTheList() {
        MapsActivity activity = start();
        click(activity, R.id.addNewItem);
        for (int id : new int[] {R.id.header_title, R.id.editText, R.id.tagsEditText, R.id.saveItem, R.id.closeid}) {
            assertTrue(shown(activity, id));
        }
        assertFalse(shown(activity, R.id.my_recycler_view));

        // With no fix and no tap there is no place yet, so save keeps the form and stores nothing.
        click(activity, R.id.saveItem);
        assertTrue(shown(activity, R.id.editText));
        assertTrue(activity.getAllLocations().isEmpty());

        click(activity, R.id.closeid);
        assertTrue(shown(activity, R.id.my_recycler_view));
        assertFalse(shown(activity, R.id.editText));
    }

    @Test
    public void savedPlaceIsListedAtOnceAndLoadsAgainAfterARestart() {
        // The fix places the marker, which gives the form a place to save at (48.85, 2.35).
        MapsActivity activity = startWithFix(48.85, 2.35);
        click(activity, R.id.addNewItem);
        ((EditText) activity.findViewById(R.id.editText)).setText("Cafe");
        // Tags go in through the TagGroup input, as from a keyboard, and come back in typing
        // order.
        typeTag(activity.findViewById(R.id.tagsEditText), "coffee");
        typeTag(activity.findViewById(R.id.tagsEditText), "work");
        click(activity, R.id.saveItem);
        assertTrue(shown(activity, R.id.my_recycler_view));
        assertEquals("Cafe", ((TextView) row(activity, 0).findViewById(R.id.title)).getText().toString());
        assertArrayEquals(new String[] {"coffee", "work"},
                ((TagGroup) row(activity, 0).findViewById(R.id.tag_group_id)).getTags());

        // A new activity reads the same stored row, including the coordinates of the fix.
        MapsActivity restarted = start();
        assertTrue(shown(restarted, R.id.my_recycler_view));
        List<MyLocation> saved = restarted.getAllLocations();
        assertEquals(1, saved.size());
        assertEquals("Cafe", saved.get(0).title);
        assertEquals(tags("coffee", "work"), saved.get(0).tags);
        assertEquals(48.85, saved.get(0).lat, 0);
        assertEquals(2.35, saved.get(0).lon, 0);
    }

    @Test
    public void scrollingTheListResizesTheMap() {
        MapsActivity first = start();
        // Ten rows make the list long enough to scroll.
        for (int i = 0; i < 10; i++) {
            first.saveLocation("Place " + i, tags("t"), i, i);
        }
        MapsActivity activity = start();
        View map = activity.findViewById(R.id.map_view);
        // The layout height in pixels, which the scroll handling changes; it starts at the
        // map_height dimension.
        int height = map.getLayoutParams().height;
        assertEquals((int) activity.getResources().getDimension(R.dimen.map_height), height);

        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // Scrolling down by 40 px shrinks the map by 40. Scrolling back up by 20 gives back 20,
        // leaving it 20 short.
        list.scrollBy(0, 40);
        assertEquals(height - 40, map.getLayoutParams().height);
        list.scrollBy(0, -20);
        assertEquals(height - 20, map.getLayoutParams().height);

        // The map stays between no height and its full height.
        list.scrollBy(0, 2000);
        assertEquals(0, map.getLayoutParams().height);
        // After showList, a 40 px scroll up ends with the map at its full height.
        activity.showList();
        list.scrollBy(0, -40);
        assertEquals(height, map.getLayoutParams().height);
    }

    @Test
    public void tappingACardPreviewsThePlace() throws Exception {
        MapsActivity activity = previewSavedPlace();
        assertTrue(shown(activity, R.id.preview_title));
        assertTrue(shown(activity, R.id.closeid));
        assertFalse(shown(activity, R.id.my_recycler_view));
        assertEquals("Cafe", ((TextView) activity.findViewById(R.id.preview_title)).getText().toString());
        assertArrayEquals(new String[] {"coffee"}, ((TagGroup) activity.findViewById(R.id.previewtagsEditText)).getTags());
        assertEquals(48.85, marker(activity).latitude, 0);
        assertEquals(2.35, marker(activity).longitude, 0);
        // The preview zooms to 13, whereas a fix zooms to 18.
        assertEquals(13f, zoom(activity), 0);
        // The add button's next_view tag now selects directions, so its next click routes to the
        // place.
        assertEquals(MyViews.SHOW_DIRECTION, activity.addNewItem.getTag(R.integer.next_view));
    }

    @Test
    public void directionsButtonRoutesFromTheFixToThePlace() {
        MapsActivity activity = previewSavedPlace();
        click(activity, R.id.addNewItem);
        // The intent that the click started, taken from Robolectric's queue of started activities.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // saddr is the fix (10, 20) and daddr is the saved place, each printed the way Java prints
        // a double, so 10 becomes 10.0.
        assertEquals("http://maps.google.com/maps?saddr=10.0,20.0&daddr=48.85,2.35", intent.getDataString());

        // Before any fix the route has no start, which the maps app reads as the current position.
        MapsActivity noFix = start();
        // This activity loads the row saved earlier in the test, so row 0 is Cafe.
        row(noFix, 0).findViewById(R.id.title).performClick();
        idle();
        click(noFix, R.id.addNewItem);
        assertEquals("http://maps.google.com/maps?saddr=&daddr=48.85,2.35",
                shadowOf(noFix).getNextStartedActivity().getDataString());
    }

    @Test
    public void closeInPreviewGoesBackToTheList() {
        MapsActivity activity = previewSavedPlace();
        click(activity, R.id.closeid);
        assertTrue(shown(activity, R.id.my_recycler_view));
        assertFalse(shown(activity, R.id.preview_title));
        // Closing resets the tag to ADD_ITEM, so the button opens the form again.
        assertEquals(MyViews.ADD_ITEM, activity.addNewItem.getTag(R.integer.next_view));
    }

    @Test
    public void closeGoesToTheListOnlyWhenThereIsData() {
        MapsActivity activity = startWithFix(10, 20);
        activity.showList();
        // With no rows saved, close leaves the list hidden even after showList.
        activity.close();
        assertFalse(shown(activity, R.id.my_recycler_view));

        click(activity, R.id.addNewItem);
        // Saving with the fix at (10, 20) stores one row, which gives close data to show.
        click(activity, R.id.saveItem);
        // showMapNoList hides the list first, so the check below shows that close brought it back.
        activity.showMapNoList();
        activity.close();
        assertTrue(shown(activity, R.id.my_recycler_view));
    }

    @Test
    public void savedRowsRoundTripAndCanAllBeDeleted() {
        MapsActivity activity = start();
        activity.saveLocation("Home", tags("a,b"), -33.8688, 151.2093);
        activity.saveLocation("Bare", tags(), 0.1, -0.2);
        List<MyLocation> all = activity.getAllLocations();
        assertEquals(2, all.size());
        assertEquals("Home", all.get(0).title);
        // The single tag "a,b" comes back as two tags, a and b, so the stored form does not keep a
        // comma inside a tag.
        assertEquals(tags("a", "b"), all.get(0).tags);
        assertEquals(-33.8688, all.get(0).lat, 0);
        assertEquals(151.2093, all.get(0).lon, 0);
        // An empty tag list comes back as one empty string, not as an empty list.
        assertEquals(tags(""), all.get(1).tags);

        activity.deleteAllLocations();
        assertTrue(activity.getAllLocations().isEmpty());
    }

    @Test
    public void aDatabaseOfAnotherVersionIsDroppedAndRecreated() {
        start().saveLocation("Home", tags("a"), 1, 2);
        LocationDbHelper helper = new LocationDbHelper(RuntimeEnvironment.getApplication());
        // Raising the stored version by one makes the next open find a different version. The
        // helper is closed so that the activity's helper opens the file afresh.
        helper.getWritableDatabase().setVersion(LocationDbHelper.DATABASE_VERSION + 1);
        helper.close();

        MapsActivity activity = start();
        // The restart drops the old row, and the recreated table still accepts new saves.
        assertTrue(activity.getAllLocations().isEmpty());
        activity.saveLocation("Work", tags("b"), 3, 4);
        assertEquals(1, activity.getAllLocations().size());
    }

    /** Runs the start's load task into a new adapter and counts its first-row callbacks. */
    private static int firstRowCalls(MapsActivity activity, MyAdapter adapter) {
        // A one-element array, so that the lambda can increment a captured value.
        int[] calls = {0};
        LoadLoacationsAsyncTask task = new LoadLoacationsAsyncTask(activity, adapter);
        // The callback is set before execute() so that the first row can reach it.
        task.setFirstElementLoaded(location -> calls[0]++);
        task.execute();
        // The background part has already run inline; idle() runs the result step on the main
        // looper.
        idle();
        return calls[0];
    }

    @Test
    public void firstRowCallbackFiresOnceAndNotForAnEmptyTable() {
        MapsActivity activity = start();
        assertEquals(0, firstRowCalls(activity, new MyAdapter(activity)));

        activity.saveLocation("Home", tags("a"), 1, 2);
        activity.saveLocation("Work", tags("b"), 3, 4);
        MyAdapter adapter = new MyAdapter(activity);
        // Two rows still give only one call, and the adapter receives both of them.
        assertEquals(1, firstRowCalls(activity, adapter));
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void mapFragmentInflatesItsMapAndTakesTheEarlierViewOffItsParent() {
        // A plain FragmentActivity host, so the fragment is tested apart from MapsActivity.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MySupportMapFragment first = new MySupportMapFragment();
        MySupportMapFragment second = new MySupportMapFragment();
        // commitNow creates the fragment's view before it returns, so getView() is already set.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, first).commitNow();
        assertTrue(first.getView() instanceof MapView);
        assertNotNull(first.getView().getParent());

        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, second).commitNow();
        assertTrue(second.getView() instanceof MapView);
        // Once the second fragment is added, the first fragment's view has been removed from its
        // parent.
        assertNull(first.getView().getParent());
    }
}
