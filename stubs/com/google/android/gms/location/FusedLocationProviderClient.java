/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient of
 * play-services-location, which is not used here: the real fused client talks to the Play services
 * app, which these machines lack. This one hands on to the platform's LocationManager (which also
 * runs under Robolectric): the freshest last known location of the enabled providers, or on
 * API 30+ a current fix from the best enabled provider. Only getCurrentLocation, the member the app
 * calls, is here. The result is a real play-services-tasks Task.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Gives the device's current location through the platform's providers. */
public class FusedLocationProviderClient {
    /** A last known location younger than this counts as current. */
    private static final long MAX_AGE_MILLIS = 60_000L;

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The current location, or null in the task when none can be had (location off, no provider
     * enabled, no fix before the platform gives up). A missing location grant fails the task with
     * the platform's SecurityException.
     *
     * @param priority a Priority constant; finer than balanced tries GPS first, else the network.
     * @param cancellationToken may be null; cancelling it ends the wait with a null location.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        TaskCompletionSource<Location> result = new TaskCompletionSource<>();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            result.setResult(null);
            return result.getTask();
        }
        try {
            List<String> providers = enabledProviders(lm, priority);
            Location last = null;
            for (String provider : providers) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getElapsedRealtimeNanos() > last.getElapsedRealtimeNanos())) {
                    last = l;
                }
            }
            String live = null;
            for (String provider : providers) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) { live = provider; break; }
            }
            if ((last != null && ageMillis(last) <= MAX_AGE_MILLIS)
                    || live == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                result.setResult(last);
                return result.getTask();
            }
            final Location fallback = last;
            CancellationSignal signal = new CancellationSignal();
            if (cancellationToken != null) {
                cancellationToken.onCanceledRequested(() -> {
                    signal.cancel();
                    result.trySetResult(null);
                });
            }
            lm.getCurrentLocation(live, signal, context.getMainExecutor(),
                    location -> result.trySetResult(location != null ? location : fallback));
        } catch (SecurityException e) {
            result.trySetException(e);
        }
        return result.getTask();
    }

    /** The enabled providers, best first for [priority]. */
    private static List<String> enabledProviders(LocationManager lm, int priority) {
        List<String> order = new ArrayList<>(Arrays.asList(
                priority < Priority.PRIORITY_BALANCED_POWER_ACCURACY
                        ? new String[] {LocationManager.GPS_PROVIDER, "fused", LocationManager.NETWORK_PROVIDER}
                        : new String[] {LocationManager.NETWORK_PROVIDER, "fused", LocationManager.GPS_PROVIDER}));
        order.add(LocationManager.PASSIVE_PROVIDER);
        List<String> enabled = lm.getProviders(true);
        order.retainAll(enabled);
        for (String provider : enabled) {
            if (!order.contains(provider)) order.add(provider);
        }
        return order;
    }

    private static long ageMillis(Location location) {
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
    }
}
