/*
 * Runs a suspending job inline in the caller's coroutine.
 */
package com.lorvinex.claiming

/**
 * Exceptions thrown by job propagate to the caller unchanged.
 */
internal suspend fun runClaimJob(job: suspend () -> Unit) = job()
