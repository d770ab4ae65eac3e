/*
 * Keeps location updates running through the repository while clients are bound, and moves itself
 * into the foreground with an ongoing notification when no client is bound but updates are still
 * arriving. The first start command launches the updates and a collector once. Each fix is stored
 * in appData and then either refreshes the notification (foreground) or is broadcast locally (not
 * foreground). Bind and unbind change a counter, and manageLifetime runs after each start command
 * and two seconds after each unbind. It leaves the foreground while bound, enters it while updates
 * run, and stops the service otherwise.
 */
package com.lorvinex.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
import android.os.Binder
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O
import android.os.Build.VERSION_CODES.S
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.CATEGORY_SERVICE
import androidx.core.app.NotificationCompat.VISIBILITY_PRIVATE
import androidx.core.app.ServiceCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lorvinex.data.LocationRepository
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.R
import com.lorvinex.util.differsFrom
import com.lorvinex.util.hasPermission
import com.lorvinex.util.toText

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

class LocationService : LifecycleService(), KoinComponent {

    private val appData: AppData by inject()
    private val locationRepository: LocationRepository by inject()
    private val localBinder = LocalBinder()
    /**
     * Guards against launching the collectors twice, because onStartCommand runs on every
     * startService call, including the one each bind triggers through handleBind.
     */
    private var started = false

    /**
     * Incremented by onBind and onRebind and decremented by onUnbind, so isBound stays true until
     * every client has left.
     */
    private var bindCount = 0
    private val isBound: Boolean
        get() = bindCount > 0

    private var isForeground = false
    /**
     * Latches to true when a changed fix arrives in the foreground, and is cleared only when
     * exitForeground broadcasts the latest location to returning clients.
     */
    private var locationChangedWhileRunningInForeground = false

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // This action comes from the notification's Stop button; manageLifetime below then checks
        // again whether updates are still being received.
        if (intent?.action == ACTION_STOP_UPDATES)
            stopLocationUpdates()

        if (!started) {
            started = true

            lifecycleScope.launch {
                // Either location permission is enough; with neither, no updates start, and an
                // unbound service is stopped by manageLifetime.
                if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                    locationRepository.startLocationUpdates()
            }

            lifecycleScope.launch {
                locationRepository.lastLocation.collect {
                    // Compared before appData.lastLocation is overwritten; with no stored location
                    // the result is false, so the first fix never counts as a change.
                    val diff = appData.lastLocation?.let { old -> it.differsFrom(old) } ?: false
                    appData.lastLocation = it

                    Timber.d("location received: ${it.toText()} ${hashCode()}")
                    if (it != null && isForeground)
                        showNotification()
                    // Bound clients get each fix, sent after appData.lastLocation is set, since
                    // EditLocationDialogFragment reads it from there.
                    if (it != null && !isForeground)
                        broadcastCurrentLocation()

                    // Later identical fixes do not reset the flag, so one change in the foreground
                    // is enough to trigger the catch-up broadcast.
                    if (isForeground && diff && !locationChangedWhileRunningInForeground)
                        locationChangedWhileRunningInForeground = true
                }
            }
        }

        // Also runs for the start command sent by handleBind, so a newly bound client takes the
        // service out of the foreground at once.
        manageLifetime()

        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        handleBind()
        return localBinder
    }

    override fun onRebind(intent: Intent?) {
        handleBind()
    }

    /**
     * Starting the service as well as binding it keeps it alive after the last unbind, so it can
     * switch to the foreground; a refused start is logged and the bind still succeeds.
     */
    private fun handleBind() {
        bindCount++
        try {
            startService(Intent(this, javaClass))
        } catch (e: Exception) {
            Timber.e(e, "Failed to start location service on bind")
        }
    }

    /**
     * Returning true makes the system call onRebind for later binds, which is why onRebind
     * increments the counter too. The 2000 ms delay means a quick unbind and rebind leaves
     * bindCount at 1 when manageLifetime runs, so the notification does not flash.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        bindCount--
        lifecycleScope.launch {
            delay(UNBIND_DELAY_MILLIS)
            manageLifetime()
        }
        return true
    }

    /**
     * Priority order: with bindCount 1 the service leaves the foreground regardless of updates;
     * with 0 and updates running it enters the foreground; with 0 and no updates it stops.
     */
    private fun manageLifetime() {
        if (isBound)
            exitForeground()
        else if (locationRepository.isReceivingLocationUpdates.value)
            enterForeground()
        else
            stopSelf()
    }

    private fun exitForeground() {
        if (isForeground) {
            isForeground = false
            // Passing true also removes the notification.
            stopForeground(true)
            if (locationChangedWhileRunningInForeground) {
                locationChangedWhileRunningInForeground = false
                // Brings returning clients up to date on the location that changed while none were
                // bound.
                broadcastCurrentLocation()
            }
        }
    }

    private fun enterForeground() {
        if (!isForeground) {
            // The flag is set first because showNotification returns at once while isForeground is
            // false.
            isForeground = true
            showNotification()
        }
    }

    /**
     * Called again for each fix while in the foreground, reposting the same notification ID so one
     * notification stays up.
     */
    fun showNotification() {
        if (!isForeground) return
        if (
            !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            Timber.e("Location permissions not granted, can't show notification")
            return
        }
        createNotificationChannel()
        // The typed location foreground start is used only on API 31+ with all three permissions;
        // otherwise the untyped startForeground is tried. In both branches a failure is only
        // logged, and isForeground stays true.
        if (SDK_INT >= S
            && hasPermission(Manifest.permission.FOREGROUND_SERVICE_LOCATION)
            && hasPermission(Manifest.permission.FOREGROUND_SERVICE)
            && hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ) {
            try {
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    buildNotification(),
                    @Suppress("NewApi") FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } catch (e: ForegroundServiceStartNotAllowedException) {
                Timber.e(e, "Failed to start foreground service")
            } catch (e: SecurityException) {
                Timber.e(e, "Not allowed to start location foreground service")
            }
        } else {
            try {
                startForeground(NOTIFICATION_ID, buildNotification())
            } catch (e: Exception) {
                Timber.e(e, "Failed \"Failed to start foreground service\"")
            }
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; creating a channel whose ID already exists
        // just updates its name and description.
        if (SDK_INT >= O) {
            val name = getString(R.string.location_service)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).also {
                it.setShowBadge(false)
                it.enableLights(false)
                it.enableVibration(false)
                it.description = getString(R.string.location_service_channel_description)
            }

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    private fun buildNotification(): Notification {
        val text = getString(R.string.getting_device_location)
        val title = getString(R.string.location_service)

        val style: NotificationCompat.BigTextStyle =
            NotificationCompat.BigTextStyle() //this style permits there is a lot  of text
                .bigText(text)
                .setBigContentTitle(title)

        // Opens the app's launch activity; FLAG_UPDATE_CURRENT with request code 0 reuses one
        // PendingIntent across rebuilt notifications.
        val pendingOpenIntent = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Sends ACTION_STOP_UPDATES back to onStartCommand, which stops updates and then
        // reevaluates the lifetime.
        val pendingCloseIntent = PendingIntent.getService(
            this, 0,
            Intent(this, this::class.java).setAction(ACTION_STOP_UPDATES),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setStyle(style)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingOpenIntent)
            .setSmallIcon(R.drawable.reconeyez_logo_new_40)
            .setDefaults(Notification.DEFAULT_ALL)
            .setOngoing(true)
            .setCategory(CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(VISIBILITY_PRIVATE)
            .addAction(
                R.drawable.ic_launch_24, getString(R.string.open_app),
                pendingOpenIntent
            )
            .addAction(
                R.drawable.ic_close_normal_24dp,
                getString(R.string.stop),
                pendingCloseIntent
            )
            .build()
    }

    private fun broadcastCurrentLocation() {
        val intent = Intent(ACTION_LOCATION_BROADCAST)
        // Sends the repository's current value, which may be null if no fix has been received.
        intent.putExtra(EXTRA_LOCATION, locationRepository.lastLocation.value)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    fun startLocationUpdates() {
        locationRepository.startLocationUpdates()
    }

    fun stopLocationUpdates() {
        locationRepository.stopLocationUpdates()
    }

    /**
     * In-process clients use getService to call startLocationUpdates and stopLocationUpdates
     * directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): LocationService = this@LocationService
    }

    companion object {
        private const val PACKAGE_NAME = "com.lorvinex.service"

        const val ACTION_LOCATION_BROADCAST = "$PACKAGE_NAME.action.LOCATION_BROADCAST"
        const val EXTRA_LOCATION = "$PACKAGE_NAME.extra.LOCATION"

        const val UPDATE_INTERVAL_IN_SECONDS = 10L
        const val MAX_UPDATE_WAIT_TIME_IN_SECONDS = 30L
        /**
         * Half the update interval: 10 / 2 = 5 seconds.
         */
        const val FASTEST_UPDATE_INTERVAL_IN_SECONDS = UPDATE_INTERVAL_IN_SECONDS / 2
        const val REQUEST_CODE_CHECK_SETTINGS = 214

        private const val UNBIND_DELAY_MILLIS = 2000L

        private const val NOTIFICATION_CHANNEL_ID = "location_service_channel"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP_UPDATES =
            "com.lorvinex.smartexp.reconeyez.ACTION_STOP_UPDATES"

        const val LOCATION_SOURCE_USER = "user"
        const val LOCATION_SOURCE_SERVER = "server"
        const val LOCATION_SOURCE_DATABASE = "database"
    }
}
