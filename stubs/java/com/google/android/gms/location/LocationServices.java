/*
 * Stand-in for Google Play services' LocationServices: only the API token the app adds to its
 * client. The real service can't be had here.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    private LocationServices() {
    }
}
