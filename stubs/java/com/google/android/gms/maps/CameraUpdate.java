/*
 * Stand-in for Google Maps' CameraUpdate: a camera move, here always to a CameraPosition. The
 * real service can't be had here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {
    private final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }

    CameraPosition getPosition() {
        return mPosition;
    }
}
