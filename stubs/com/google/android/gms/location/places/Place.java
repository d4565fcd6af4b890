/*
 * Stand-in for the Play services place picker, which no registry serves (see PlacePicker): a place
 * that was picked.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
