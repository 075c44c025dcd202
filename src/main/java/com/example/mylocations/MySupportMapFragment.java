/*
 * Map fragment that keeps one inflated map view in a static field shared by all instances and
 * reuses it across onCreateView calls. Before inflating again, it detaches the old view from its
 * parent. If inflation throws InflateException, the previously stored view is returned, which is
 * null if none was inflated before.
 */
package com.example.mylocations;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.SupportMapFragment;

public class MySupportMapFragment extends SupportMapFragment {
    private static View view;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Detach the previously inflated view from its old parent
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.map, container, false);
        } catch (InflateException e) {
        }
        return view;
    }
}
