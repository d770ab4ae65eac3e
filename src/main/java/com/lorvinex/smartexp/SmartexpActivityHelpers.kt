/*
 * Moves the app onto the accessed device's radio channel and then starts a key exchange with that
 * device. changeChannelIfNeeded either finds the channel already matching or runs ChannelChanger
 * asynchronously. It waits for the result on the network IO executor and hands it back to the main
 * thread. On every branch, whether there is no device, the channel already matches, the change
 * succeeds, fails or the activity is gone, onSuccess is called once, so it serves as a completion
 * callback rather than a success signal.
 */
package com.lorvinex.smartexp

import com.lorvinex.communication.Communication
import com.lorvinex.motesearch.ChannelChanger
import com.lorvinex.motesearch.SetChannelFailedDialog
import com.lorvinex.util.AppPreferences

import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers

import timber.log.Timber

fun onRightChannel(comm: Communication?, channel: Int) {
    Timber.i("device is on the right channel (${channel})")
    val device = SmartApp.instance().accessedDevice
    // Detector devices are skipped, so they never get a key exchange.
    if (device != null && !device.isDetector) {
        val destination = device.id
        startKeyExchangeIfNeeded(destination, comm)
    }
}

fun startKeyExchangeIfNeeded(addr: Int, comm: Communication?) {
    Timber.i("trying to start key exchange")
    // key exchange runs on AM 132
    comm?.startKeyExchange(addr, CommonConst.AMID_ENCRYPTED)
}

fun changeChannelIfNeeded(appPrefs: Lazy<AppPreferences>,
                          context: SmartApp, appData: Lazy<AppData>,
                          activity: SmartexpActivity, comm: Communication?,
                          channel: Int, onSuccess: () -> Unit) {
    val device = SmartApp.instance().accessedDevice
    // move ourselves to device's channel
    if (device != null) {
        // Only currentChannel decides whether a change is needed; the search channel is just
        // logged.
        val currentDeviceChannel = appPrefs.value.currentChannel
        val appSearchChannel = appPrefs.value.searchChannel
        Timber.i("app search channel is ${appSearchChannel}")
        Timber.i("current device channel is ${currentDeviceChannel}")
        Timber.i("new channel is ${channel}")
        if (currentDeviceChannel != channel) {
            Timber.i("trying to set current device channel to ${channel}")
            val channelChanger = ChannelChanger(appPrefs.value, context, Dispatchers.Default)
            val channelSet = channelChanger.setChannelAsync(channel)
            // The blocking get runs on the network thread so the main thread is never held up
            // while the channel is set.
            appData.value.appExecutors.networkIO().execute {
                var success: Boolean?
                try {
                    success = channelSet.get()
                } catch (e: ExecutionException) {
                    // A failed or interrupted wait becomes null, which is handled the same as a
                    // false result.
                    success = null
                    Timber.e("execution exception ", e)
                } catch (e: InterruptedException) {
                    success = null
                    Timber.e("interrupted exception ", e)
                }
                val finalSuccess = success
                appData.value.appExecutors.mainThread().execute {
                    // The UI is touched only while the activity is still alive; otherwise the
                    // callback is still called, so the caller is not left waiting.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        if (finalSuccess != null && finalSuccess) {
                            activity.invalidateOptionsMenu()
                            onRightChannel(comm, channel)
                            onSuccess()
                        } else {
                            SetChannelFailedDialog()
                                .show(activity.supportFragmentManager, "set_channel_failed_dialog")
                            onSuccess()
                        }
                    } else {
                        Timber.e("!isRunning @ changeChannelIfNeeded")
                        onSuccess()
                    }
                }
            }
        } else {
            onRightChannel(comm, channel)
            onSuccess()
        }
    } else {
        onSuccess()
    }
}
