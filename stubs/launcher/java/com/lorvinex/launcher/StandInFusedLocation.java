/*
 * Stand-in for Google Play services' fused location provider (not app code; Play services are not
 * on the Robolectric phone): a Robolectric shadow of LocationServices whose
 * getFusedLocationProviderClient(context) gives a client over Android's LocationManager, so the
 * phone's fixes come from Robolectric's location shadows. The launcher (and a test using it) lists it in
 *   @Config(shadows = {StandInFusedLocation.class})
 * and its `location` step sets fixes with shadowOf(locationManager).simulateLocation(location) on
 * the GPS provider.
 * The client serves requestLocationUpdates(LocationRequest, LocationCallback, Looper) (each fix
 * as a LocationResult, no closer than the request's fastest interval apart, by the fixes' own
 * times), removeLocationUpdates(LocationCallback) and getLastLocation(); other calls throw
 * UnsupportedOperationException.
 */
package com.lorvinex.launcher;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class StandInFusedLocation {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager lm = context.getSystemService(LocationManager.class);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        String gps = LocationManager.GPS_PROVIDER;
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    int n = args == null ? 0 : args.length;
                    switch (method.getName()) {
                        case "requestLocationUpdates":
                            if (n == 3 && args[1] instanceof LocationCallback && args[2] instanceof Looper) {
                                LocationCallback callback = (LocationCallback) args[1];
                                LocationListener listener = fix ->
                                        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
                                listeners.put(callback, listener);
                                lm.requestLocationUpdates(gps, ((LocationRequest) args[0]).getMinUpdateIntervalMillis(),
                                        0f, listener, (Looper) args[2]);
                                return Tasks.forResult(null);
                            }
                            break;
                        case "removeLocationUpdates":
                            if (n == 1 && args[0] instanceof LocationCallback) {
                                LocationListener listener = listeners.remove(args[0]);
                                if (listener != null) lm.removeUpdates(listener);
                                return Tasks.forResult(null);
                            }
                            break;
                        case "getLastLocation":
                            if (n == 0) return Tasks.forResult(lm.getLastKnownLocation(gps));
                            break;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "StandInFusedLocation client";
                    }
                    throw new UnsupportedOperationException(method.toString());
                });
    }
}
