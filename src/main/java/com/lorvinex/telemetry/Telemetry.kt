/*
 * Wraps suspend blocks in OpenTelemetry spans and turns spans into W3C traceparent strings.
 * runWithTelemetry uses the tracer for the fixed scope name, while trace does the same on any
 * given Tracer. Both start a span, pass it to the block, mark it OK or ERROR and end it on every
 * path. toTraceparent lets a span's identity be handed on as a header value.
 */
package com.lorvinex.telemetry

import com.lorvinex.claiming.ClaimException
import com.lorvinex.smartexp.LoggingApplication
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.Context

object Telemetry {

    const val OTEL_SCOPE_NAME = "android_client"
    fun tracer(name: String): Tracer = LoggingApplication.tracer(name)

    suspend fun <T> runWithTelemetry(
        name: String,
        type: SpanKind = SpanKind.INTERNAL,
        newRoot: Boolean = false,
        parentSpan: Span? = null,
        runnable: suspend (span: Span) -> T
    ): T {
        // newRoot wins over parentSpan, and with neither set the builder takes its parent from the
        // current Context. Because the new span is never made current, nested calls become its
        // children only if it is passed in as parentSpan.
        val span = tracer(OTEL_SCOPE_NAME).spanBuilder(name).setSpanKind(type).also {
            when {
                newRoot -> it.setNoParent()
                // Context.root() drops everything else in the current context, so only the given
                // span becomes the parent.
                parentSpan != null -> it.setParent(Context.root().with(parentSpan))
            }
        }.startSpan().also {
            if (newRoot) {
                it.setAttribute("app_version", "4.0.4")
            }
        }
        try {
            val result = runnable(span)
            span.setStatus(StatusCode.OK)
            return result
        } catch (e: Throwable) {
            if (e is ClaimException) {
                span.setAttribute("claim.error_type", e.javaClass.simpleName)
            }
            span.recordException(e)
            span.setStatus(StatusCode.ERROR)
            throw e
        } finally {
            span.end()
        }
    }

    /**
     * Behaves like runWithTelemetry but on a caller-chosen tracer, and newRoot has no default
     * here.
     */
    suspend fun <T> Tracer.trace(
        name: String,
        type: SpanKind = SpanKind.INTERNAL,
        newRoot: Boolean,
        parentSpan: Span? = null,
        runnable: suspend (span: Span) -> T
    ): T {
        val span = spanBuilder(name).setSpanKind(type).also {
            when {
                newRoot -> it.setNoParent()
                parentSpan != null -> it.setParent(Context.root().with(parentSpan))
            }
        }.startSpan().also {
            if (newRoot) {
                it.setAttribute("app_version", "4.0.4")
            }
        }
        try {
            val result = runnable(span)
            span.setStatus(StatusCode.OK)
            return result
        } catch (e: Throwable) {
            if (e is ClaimException) {
                span.setAttribute("claim.error_type", e.javaClass.simpleName)
            }
            span.recordException(e)
            span.setStatus(StatusCode.ERROR)
            throw e
        } finally {
            span.end()
        }
    }

    fun Span.toTraceparent(): String {
        val carrier = mutableMapOf<String, String>()
        W3CTraceContextPropagator.getInstance().inject(
            Context.root().with(this),
            carrier,
            LoggingApplication.MapSetter
        )
        // The propagator writes a value shaped like 00-<trace id>-<span id>-<flags>. For a span
        // with an invalid context nothing is written, and an empty string comes back.
        return carrier["traceparent"] ?: ""
    }
}
