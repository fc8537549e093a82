/*
 * Stand-in for com.google.android.gms.location.Priority of play-services-location, which is not
 * used here (its fused client talks to the Play services app, which these machines lack). Holds
 * only the constant the app's callers use; see FusedLocationProviderClient.
 */
package com.google.android.gms.location;

/** How accurate a requested location should be; lower values ask for more accuracy. */
public final class Priority {
    /** About block-level accuracy (roughly 100 m), the network provider's kind of fix. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {}
}
