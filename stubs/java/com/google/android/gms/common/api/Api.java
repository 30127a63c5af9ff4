/*
 * Stand-in for Google Play services' Api: a token naming an API to add to a GoogleApiClient.
 * The real service can't be had here.
 */
package com.google.android.gms.common.api;

public class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
