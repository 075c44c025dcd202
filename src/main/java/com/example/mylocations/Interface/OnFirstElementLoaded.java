/*
 * Single-method callback interface that passes one MyLocation to whatever implements it.
 */
package com.example.mylocations.Interface;

import com.example.mylocations.MyLocation;

public interface OnFirstElementLoaded {
    void onFirstElementLoaded(MyLocation location);
}
