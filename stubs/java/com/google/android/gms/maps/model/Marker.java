/*
 * Stand-in for Google Maps' Marker: the handle GoogleMap.addMarker returns. The app does not use
 * it, so it holds nothing. The real service can't be had here.
 */
package com.google.android.gms.maps.model;

public final class Marker {
}
