package com.lorvinex.claiming

import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null telemetryContext throws before the job runs; otherwise the job runs on IO with that
 * context current.
 */
internal suspend fun ClaimingViewModel.enqueueClaimJobResult(
    telemetryContext: Context?,
    job: suspend () -> Unit,
) = withContext(Dispatchers.IO + telemetryContext!!.asContextElement()) {
    runClaimJob(job)
}
