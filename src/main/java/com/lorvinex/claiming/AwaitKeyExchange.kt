/*
 * Suspends until the given key-exchange deferred completes, rethrowing its exception.
 */
package com.lorvinex.claiming

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitKeyExchange(deferred: CompletableDeferred<Unit>) = deferred.await()
