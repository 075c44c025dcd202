package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps API's MapView: a plain coloured view without tiles that hands out
 * one GoogleMap and turns a tap into a map click at the point under the finger.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFAAD3A2);
    }

    /** Posted, as the real map calls back once it is ready, never inside this call. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && map.clickListener != null) {
            double pixelsPerDegree = 256 * Math.pow(2, map.zoom) / 360;
            LatLng target = map.target;
            map.clickListener.onMapClick(new LatLng(
                    target.latitude - (event.getY() - getHeight() / 2f) / pixelsPerDegree,
                    target.longitude + (event.getX() - getWidth() / 2f) / pixelsPerDegree));
        }
        return true;
    }
}
