/*
 * Stand-in for Google Mobile Ads' AdRequest: a request for an ad, with nothing in it. The real
 * service can't be had here.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
