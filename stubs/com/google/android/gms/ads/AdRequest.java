/*
 * Stand-in for the Google Mobile Ads request, which no reachable registry serves: the builder takes
 * the calls the app makes and builds an empty request.
 */
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
