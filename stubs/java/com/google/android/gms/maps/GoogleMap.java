/*
 * Stand-in for Google Maps' GoogleMap: no map is drawn. The last marker and camera position are
 * written as text on the placeholder view of the SupportMapFragment. The real service can't be
 * had here.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Draws no map: only the latest marker and camera are written as text on the fragment's view, so
 * each addMarker replaces the last marker, unlike Google Maps, which shows every marker added.
 */
public class GoogleMap {
    static final String TITLE = "Map stand-in";

    private final TextView mView;
    private MarkerOptions mMarker;
    private CameraPosition mCamera;

    GoogleMap(TextView view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        mMarker = options;
        updateText();
        return new Marker();
    }

    public void clear() {
        mMarker = null;
        updateText();
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = update.getPosition();
        updateText();
    }

    private void updateText() {
        StringBuilder text = new StringBuilder(TITLE);
        if (mMarker != null) {
            text.append('\n').append(mMarker.getTitle()).append(" at ")
                    .append(format(mMarker.getPosition()));
        }
        if (mCamera != null) {
            if (mMarker == null || !sameTarget(mMarker.getPosition(), mCamera.target)) {
                text.append("\ncentred on ").append(format(mCamera.target));
            }
            text.append("\nzoom ").append(mCamera.zoom);
        }
        mView.setText(text);
    }

    private static boolean sameTarget(LatLng a, LatLng b) {
        return a == null ? b == null
                : b != null && a.latitude == b.latitude && a.longitude == b.longitude;
    }

    private static String format(LatLng latLng) {
        if (latLng == null) {
            return "(no position)";
        }
        return latLng.latitude + ", " + latLng.longitude;
    }
}
