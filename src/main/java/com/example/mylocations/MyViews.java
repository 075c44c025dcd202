/*
 * Integer action codes stored in each view's next_view tag, which MapsActivity.onClick dispatches
 * on.
 */
package com.example.mylocations;

public class MyViews {
    public static int ADD_ITEM=1;
    public static int PREVIEW_ITEM=2;
    public static int PREVIEW_LIST=3;
    public static int NO_ITEM=4;
    public static int SAVE_ITEM=5;
    public static int CLOSE=6;
    public static int SHOW_DIRECTION=7;
}
