/*
 * Stand-in for Google Play services' LocationServices: not the real library, which only talks to
 * the Play services app of a phone. It hands out a FusedLocationProviderClient that reads the
 * platform's LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
