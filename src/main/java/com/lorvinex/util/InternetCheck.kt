/*
 * Checks connectivity off the main thread by opening a TCP socket to one of a list of hosts. The
 * true/false result goes to a Consumer through AsyncTask's onPostExecute. Building an instance
 * starts it at once. check() first cancels any earlier run still held in the companion. A
 * cancelled AsyncTask skips onPostExecute, so only the latest caller is answered.
 */
package com.lorvinex.util

import android.os.AsyncTask
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import timber.log.Timber

class InternetCheck private constructor(
    private val mConsumer: Consumer,
    private val mQuickCheck: Boolean
) : AsyncTask<Void, Void, Boolean>() {
    interface Consumer {
        fun accept(internet: Boolean)
    }

    companion object {
        /** The probed addresses, each "host" (port 53) or "host:port"; tests point it at this machine. */
        @JvmStatic var hosts = arrayOf("1.1.1.1", "8.8.8.8", "1.0.0.1")
        /**
         * Cleared in onPostExecute once a result has been delivered.
         */
        private var instance: InternetCheck? = null

        @JvmStatic
        fun check(consumer: Consumer, quickCheck: Boolean) {
            instance?.cancel(true)
            instance = InternetCheck(consumer, quickCheck)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg voids: Void): Boolean {
        // quick check - 1 attempt with a 1.5 s timeout
        // slow check - 6 attempts on 1.5 s. timeouts and 1.5s. sleep between attempts
        val totalAttempts = if (mQuickCheck) 1 else 6
        for (attempt in 0 until totalAttempts) {
            try {
                val timeoutMs = 1500
                val socket = Socket()
                val host = hosts[attempt % hosts.size].split(":")
                val socketAddress = InetSocketAddress(host[0], host.getOrNull(1)?.toInt() ?: 53)
                Timber.d("Checking host: %s", hosts[attempt % hosts.size])
                socket.connect(socketAddress, timeoutMs)
                socket.close()
                // The first successful connect ends the check with true.
                return true
            } catch (e: IOException) {
                Timber.w("Error: %s", e.message)
            }
            // The pause happens only in slow mode. cancel(true) interrupts the sleep, and the
            // isCancelled checks then stop the loop.
            if (totalAttempts > 1) {
                if (isCancelled) {
                    break
                }
                try {
                    Thread.sleep(1500)
                } catch (e: InterruptedException) {
                    if (isCancelled) {
                        break
                    }
                }
            }
        }
        // Reached when every attempt failed or the run was cancelled.
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(internet: Boolean) {
        mConsumer.accept(internet)
        instance = null
    }

    init {
        execute()
    }
}
