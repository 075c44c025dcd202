package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;

/** Stand-in for the Google Maps API's SupportMapFragment: a plain androidx Fragment. */
public class SupportMapFragment extends Fragment {
}
