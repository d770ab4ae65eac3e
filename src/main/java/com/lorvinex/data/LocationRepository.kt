/*
 * Wraps the fused location provider in a start/stop switch and publishes its output as two state
 * flows. startLocationUpdates registers the single locationCallback on the main looper and raises
 * the receiving flag. Each delivered batch overwrites _lastLocation. stopLocationUpdates removes
 * that same callback and lowers the flag. The flag guards both calls, so a repeated start or stop
 * does nothing.
 */
package com.lorvinex.data

import android.annotation.SuppressLint
import android.location.Location
import android.os.Looper

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import com.lorvinex.service.LocationService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import timber.log.Timber

import java.util.concurrent.TimeUnit

/**
 * Holds the phone's latest fix from the fused provider. LocationService collects lastLocation and
 * decides from isReceivingLocationUpdates whether to stay in the foreground.
 */
class LocationRepository(private val fusedLocationProviderClient: FusedLocationProviderClient) {

    /**
     * Null until the first fix; stopping does not clear it, so the last fix stays visible
     * afterwards.
     */
    private val _lastLocation = MutableStateFlow<Location?>(null)
    val lastLocation: StateFlow<Location?> = _lastLocation.asStateFlow()

    /**
     * Raised only after requestLocationUpdates returns without a SecurityException, so a failed
     * start leaves it false and a later call tries again.
     */
    private val _isReceivingLocationUpdates = MutableStateFlow(false)
    val isReceivingLocationUpdates: StateFlow<Boolean> = _isReceivingLocationUpdates.asStateFlow()

    /**
     * The LocationService intervals are in seconds and are converted to milliseconds. The max
     * update delay lets the provider deliver fixes in batches.
     */
    private val locationRequest = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY,
        TimeUnit.SECONDS.toMillis(LocationService.UPDATE_INTERVAL_IN_SECONDS)
    )
        .setMinUpdateIntervalMillis(TimeUnit.SECONDS.toMillis(LocationService.FASTEST_UPDATE_INTERVAL_IN_SECONDS))
        .setMaxUpdateDelayMillis(TimeUnit.SECONDS.toMillis(LocationService.MAX_UPDATE_WAIT_TIME_IN_SECONDS))
        .build()

    /**
     * The same instance is passed to request and remove, which is how removeLocationUpdates finds
     * this registration.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A batch delivered after the wait time ends with the newest fix.
            result.lastLocation?.let { _lastLocation.value = it }
        }
    }

    /**
     * Callers check the location permission first; a missing one is only logged.
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        if (_isReceivingLocationUpdates.value) return
        try {
            // The main looper makes onLocationResult run on the main thread.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            _isReceivingLocationUpdates.value = true
        } catch (e: SecurityException) {
            Timber.e(e, "No permission for location updates")
        }
    }

    fun stopLocationUpdates() {
        if (!_isReceivingLocationUpdates.value) return
        fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        _isReceivingLocationUpdates.value = false
    }
}
