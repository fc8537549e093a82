/*
 * Stand-in for com.google.android.gms.location.LocationServices of play-services-location, which
 * is not used here (its fused client talks to the Play services app, which these machines lack).
 * The client it hands out works on the platform's LocationManager; see FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.content.Context;

/** Entry point to the location client. */
public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
