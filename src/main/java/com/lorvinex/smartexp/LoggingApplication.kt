/*
 * Sets up OpenTelemetry tracing for the app. initOpenTelemetry builds an OTLP-over-HTTP exporter
 * with bearer-token headers, wraps it in LoggingSpanExporter, feeds it through a batch span
 * processor and registers the result as the global SDK. Other code gets tracers through the
 * companion's tracer and can read the W3C traceparent of a context with getCurrentTraceparent. The
 * token lives in a mutable AuthHeaderSupplier that the exporter asks for headers, so a repeated
 * initOpenTelemetry only swaps the token.
 */
package com.lorvinex.smartexp

import android.app.Application
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.Context
import io.opentelemetry.context.propagation.TextMapSetter
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.resources.Resource
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import java.util.function.Supplier
import timber.log.Timber

open class LoggingApplication : Application() {
    private var authHeaderSupplier: AuthHeaderSupplier? = null
    /**
     * This guards the global registration, which the OpenTelemetry API allows only once per
     * process. It becomes true only after registration succeeds.
     */
    private var telemetryInitialized = false

    /**
     * Initialize OpenTelemetry with token.
     * If called again, only updates the supplier's token and skips re-initialization.
     */
    fun initOpenTelemetry(
        environment: String,
        token: String,
    ) {
        if (telemetryInitialized) {
            authHeaderSupplier?.setToken(token)
            Timber.w("OpenTelemetry already initialized - skipping re-initialization.")
            return
        }
        authHeaderSupplier = AuthHeaderSupplier().setToken(token)

        // For environment "E" this gives "E/api/otel/v1/traces". Environment is used as given, so
        // a trailing slash in it would produce a double slash.
        val endpoint = "$environment/api/otel/v1/traces"
        val exporter =
            OtlpHttpSpanExporter.builder()
                .setEndpoint(endpoint)
                .setHeaders(authHeaderSupplier!!)
                .build()

        val loggingExporter = LoggingSpanExporter(exporter, endpoint)

        // Default resource attributes are merged with service.name so that every exported span
        // names this service.
        val tracerProvider = SdkTracerProvider.builder()
            .addSpanProcessor(
                BatchSpanProcessor.builder(loggingExporter).build(),
            )
            .setResource(
                Resource.getDefault()
                    .merge(
                        Resource.create(
                            Attributes.of(
                                AttributeKey.stringKey("service.name"),
                                "lorvinex.smartexp",
                            ),
                        ),
                    ),
            ).build()

        OpenTelemetrySdk.builder()
            .setTracerProvider(tracerProvider)
            .buildAndRegisterGlobal()

        telemetryInitialized = true
        Timber.i("OpenTelemetry initialized - traces will be sent to $endpoint")
    }

    /**
     * Returns the traceparent value the W3C propagator writes for the span in context, in the form
     * version-traceId-spanId-flags. It is null when the context holds no valid span, because the
     * propagator then writes nothing.
     */
    fun getCurrentTraceparent(context: Context): String? {
        val carrier = mutableMapOf<String, String>()
        val propagator = W3CTraceContextPropagator.getInstance()
        propagator.inject(context, carrier, MapSetter)
        return carrier["traceparent"]
    }

    companion object {
        /**
         * Reads GlobalOpenTelemetry on each call, so a tracer obtained before initOpenTelemetry
         * comes from whatever global instance existed at that moment.
         */
        fun tracer(name: String): Tracer {
            return GlobalOpenTelemetry.getTracer(name)
        }
    }

    private class AuthHeaderSupplier : Supplier<Map<String, String>> {
        private var currentTokenValue: String = ""

        override fun get(): Map<String, String> {
            val currentToken = getToken()
            // A blank token is only logged; the headers are still sent, with "Bearer " followed by
            // an empty value.
            if (currentToken.isBlank()) {
                Timber.e("OTEL Authorization token is blank or null!")
            }
            return mapOf(
                "Content-Type" to "application/x-protobuf",
                "X-Axiom-Dataset" to "ota_updater",
                "Authorization" to "Bearer $currentToken",
            )
        }

        private fun getToken(): String = currentTokenValue

        fun setToken(token: String): AuthHeaderSupplier {
            currentTokenValue = token
            return this
        }
    }

    object MapSetter : TextMapSetter<MutableMap<String, String>> {
        override fun set(
            carrier: MutableMap<String, String>?,
            key: String,
            value: String,
        ) {
            // A null carrier is ignored rather than making the injection fail.
            carrier?.put(key, value)
        }
    }

    /**
     * A wrapper around SpanExporter that logs export results for debugging.
     */
    class LoggingSpanExporter(
        private val delegate: SpanExporter,
        private val endpoint: String,
    ) : SpanExporter {
        override fun export(spans: MutableCollection<SpanData>): CompletableResultCode {
            Timber.d("OTEL exporting ${spans.size} spans to $endpoint")
            val result = delegate.export(spans)
            // The callback only logs failures, and the same result object is returned so the batch
            // processor still sees the outcome.
            result.whenComplete {
                if (!result.isSuccess) {
                    Timber.e("OTEL export FAILED to $endpoint | success=${result.isSuccess}")
                }
            }
            return result
        }

        override fun flush(): CompletableResultCode {
            return delegate.flush()
        }

        override fun shutdown(): CompletableResultCode {
            return delegate.shutdown()
        }
    }
}
