/*
 * Sends one query to a mote and waits, as a suspend call or a future, for the matching response
 * broadcast. check takes a shared Communication instance, registers a local broadcast receiver for
 * response intents, stores the coroutine continuation and then writes the query. The receiver
 * hands the message to receive, which resumes the continuation with the responder's source and
 * battery. The continuation field is the only state shared between check and the receiver. The
 * receiver and the instance are released in finally, whether a response came, the wait timed out
 * or the call failed.
 */
package com.lorvinex.motesearch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lorvinex.communication.Communication
import com.lorvinex.message.ActiveMessage
import com.lorvinex.motesearch.message.QueryMessage
import com.lorvinex.motesearch.message.ResponseMessage

import java.util.concurrent.CompletableFuture

import kotlin.Pair
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.future

class ConnectorMoteChecker @JvmOverloads constructor(
    val src: Int,
    val dst: Int,
    private val appCtx: Context,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) {

    companion object {
        /**
         * After 2000 ms without a response, check returns null.
         */
        private const val RESPONSE_TIMEOUT_MILLIS = 2000L
    }

    private val onResponseReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only intents carrying a parcelable ActiveMessage under the "message" extra reach
            // receive; all other intents are dropped.
            intent.extras?.getParcelable<ActiveMessage>("message")?.also {
                receive(it)
            }
        }
    }

    private fun registerReceivers() {
        LocalBroadcastManager.getInstance(appCtx).apply {
            // The filter action is the response class's canonical name, so only broadcasts sent
            // with that exact action arrive here.
            registerReceiver(onResponseReceived, IntentFilter(ResponseMessage::class.java.canonicalName))
        }
    }

    private fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(appCtx).apply {
            unregisterReceiver(onResponseReceived)
        }
    }

    var continuation: Continuation<Pair<Int, Int>>? = null
    /**
     * Non-response messages are ignored, and so is a response when no continuation is pending;
     * clearing the field before resuming means a second response cannot resume twice.
     */
    private fun receive(msg: ActiveMessage) {
        if (msg is ResponseMessage) {
            continuation?.let {
                continuation = null
                it.resume(msg.src to msg.remoteBattery)
            }
        }
    }

    // Queries the mote and returns (source, remote battery), or null when no
    // communication is available or no response arrives in time.
    suspend fun check(): Pair<Int, Int>? = withContext(dispatcher) {
        val comm = Communication.getInstance(this@ConnectorMoteChecker.javaClass.canonicalName)
            ?: return@withContext null
        registerReceivers()
        try {
            val res = withTimeoutOrNull(RESPONSE_TIMEOUT_MILLIS) {
                suspendCancellableCoroutine<Pair<Int, Int>> {
                    // The continuation is stored before the query is written, so even an immediate
                    // response finds it ready.
                    continuation = it
                    comm.writeMessage(QueryMessage(src, dst))
                }
            }
            return@withContext res
        } finally {
            unregisterReceivers()
            Communication.releaseInstance(this@ConnectorMoteChecker.javaClass.canonicalName)
        }
    }

    /**
     * Lets callers outside coroutines use check; the future completes with null in the same cases
     * that check returns null.
     */
    fun checkAsync(): CompletableFuture<Pair<Int, Int>?> = GlobalScope.future { check() }
}
