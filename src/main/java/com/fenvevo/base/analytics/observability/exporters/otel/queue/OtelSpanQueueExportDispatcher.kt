package com.fenvevo.base.analytics.observability.exporters.otel.queue

import com.fenvevo.android.logging.Log

import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SpanExporter

/**
 * A specialized OTEL [SpanExporter] that queues spans until a real OTLP delegate is available.
 *
 * ## Export lifecycle
 * - If the delegate exists: forwards [export] immediately.
 * - If no delegate yet: buffers the [SpanData] and returns a pending [CompletableResultCode]
 *   that completes when [setDelegate] drains the buffer into the delegate.
 * - [setDelegate] forwards the buffered spans to the delegate, then wires the pending result.
 *
 * ## Memory behavior
 * While no delegate is present, every [export] call appends to an internal buffer. Growth is bounded
 * by [maxBufferedSpans]; beyond that the dispatcher drops new spans and fails the [CompletableResultCode]
 * rather than growing without limit. [setDelegate] clears the buffer after draining it.
 *
 * ## Thread safety
 * Buffer mutations, pending-result updates, delegate reads for the buffering path, and
 * [setDelegate] are guarded by [lock].
 */
public class OtelSpanQueueExportDispatcher(
    private val maxBufferedSpans: Int = DEFAULT_MAX_BUFFERED_SPANS,
) : SpanExporter {

    /**
     * Volatile so the unlocked check in export sees a delegate set by setDelegate on another
     * thread.
     */
    @Volatile
    private var delegate: SpanExporter? = null

    /**
     * A single pending result shared by all spans buffered since it was last failed or taken by
     * setDelegate. Guarded by lock.
     */
    private var pendingExport: CompletableResultCode? = null

    private val lock = Any()
    private val buffer: ArrayList<SpanData> = ArrayList()

    init {
        // Rejects a zero or negative cap.
        require(maxBufferedSpans > 0) { "maxBufferedSpans must be positive" }
    }

    /**
     * Forwards [spans] to the delegate delivery path. If no delegate is registered yet, buffers
     * them up to [maxBufferedSpans] and returns the shared pending [CompletableResultCode].
     */
    override fun export(spans: MutableCollection<SpanData>): CompletableResultCode {
        // An empty batch succeeds immediately and adds no pending result.
        if (spans.isEmpty()) return CompletableResultCode.ofSuccess()

        delegate?.let { return exportWithDelegate(it, spans) }

        // Checked again under lock, because a drain between the volatile read and here would
        // strand newly buffered spans.
        val (resolvedDelegate, result) = synchronized(lock) {
            val immediateDelegate = delegate
            if (immediateDelegate == null) {
                // E.g. cap 5000, 4998 buffered, batch of 5: 2 kept, 3 dropped, result failed.
                val remainingCapacity =
                    (maxBufferedSpans - buffer.size).coerceAtLeast(0)
                // Keep only as many records as fit without breaching maxBufferedSpans.
                buffer.addAll(spans.take(remainingCapacity))
                when {
                    // Spans already buffered remain and are drained later, yet their shared
                    // pending result fails now.
                    remainingCapacity == 0 && spans.isNotEmpty() -> {
                        failAndClearPendingExport()
                        null to CompletableResultCode().apply { fail() }
                    }

                    // The fitting prefix stays buffered while this batch and the shared pending
                    // result fail.
                    remainingCapacity < spans.size -> {
                        Log.w(
                            "OTEL span buffer overflow before OTLP delegate was set; " +
                                    "${spans.size - remainingCapacity} span(s) dropped",
                        )
                        failAndClearPendingExport()
                        null to CompletableResultCode().apply { fail() }
                    }

                    else -> {
                        // Reused so setDelegate completes every waiting caller with one result.
                        val pendingExport = pendingExport ?: CompletableResultCode().also {
                            pendingExport = it
                        }
                        null to pendingExport
                    }
                }
            } else {
                immediateDelegate to null
            }
        }

        if (resolvedDelegate != null) return exportWithDelegate(resolvedDelegate, spans)

        // Non-null, since each branch with no delegate supplies a result.
        return result!!
    }

    private fun exportWithDelegate(
        exporter: SpanExporter,
        spans: Collection<SpanData>,
    ): CompletableResultCode = try {
        // Exceptions become a failed result rather than escaping into the span processor.
        exporter.export(spans)
    } catch (t: Throwable) {
        Log.e("OTEL span queue: delegate export threw", t)
        CompletableResultCode().apply { fail() }
    }

    private fun failAndClearPendingExport() {
        pendingExport?.fail()
        pendingExport = null
    }

    /** Forwards flush to the delegate, or succeeds immediately if no delegate has been attached yet. */
    override fun flush(): CompletableResultCode {
        // Before a delegate exists, flush leaves the buffer untouched and reports success.
        val currentDelegate = synchronized(lock) { delegate }
        if (currentDelegate != null) {
            return try {
                currentDelegate.flush()
            } catch (t: Throwable) {
                Log.e("OTEL span queue: delegate flush threw", t)
                CompletableResultCode().apply { fail() }
            }
        }

        return CompletableResultCode.ofSuccess()
    }

    /**
     * Sets the real exporter, drains buffered [SpanData] to it, and completes the pending
     * [CompletableResultCode].
     *
     * Subsequent calls are ignored if a delegate is already set—drain and wiring run only the first time.
     *
     * @param realExporter The actual OTLP exporter delegate to forward spans to.
     */
    public fun setDelegate(realExporter: SpanExporter) {
        val buffered: Collection<SpanData>
        val pending: CompletableResultCode?

        synchronized(lock) {
            // First call wins; later ones neither drain nor rewire.
            if (delegate != null) {
                Log.d("OTEL span exporter delegate already set; skipping duplicate attach")
                return
            }

            delegate = realExporter
            // Snapshot taken under lock; the export below runs without holding it, and new export
            // calls go straight to the delegate.
            buffered = ArrayList(buffer)
            buffer.clear()
            // Frees the array that may have grown to the cap.
            buffer.trimToSize()

            pending = pendingExport
            pendingExport = null
        }

        if (buffered.isNotEmpty()) {
            val immediateResult = try {
                realExporter.export(buffered)
            } catch (t: Throwable) {
                Log.e("OTEL span queue: delegate export threw; failing pending result", t)
                // The snapshot was already cleared from the buffer, so these spans are dropped.
                pending?.fail()
                return
            }

            if (pending != null) {
                // The pending result follows the drain's outcome.
                immediateResult.whenComplete { completeWith(pending, immediateResult) }
            }
        } else {
            pending?.succeed()
        }
    }

    private fun completeWith(
        target: CompletableResultCode,
        source: CompletableResultCode,
    ) {
        // The source is already complete here, so the callback runs immediately.
        source.whenComplete {
            if (source.isSuccess) {
                target.succeed()
            } else {
                target.fail()
            }
        }
    }

    /** Shuts down the delegate, or clears the buffer and fails the pending result if no delegate has been attached yet. */
    override fun shutdown(): CompletableResultCode {
        val currentDelegate: SpanExporter?
        synchronized(lock) {
            currentDelegate = delegate
            // With no delegate, buffered spans are discarded and waiters fail; setDelegate may
            // still attach afterwards.
            if (currentDelegate == null) {
                buffer.clear()
                buffer.trimToSize()
                failAndClearPendingExport()
            }
        }

        if (currentDelegate != null) {
            return try {
                currentDelegate.shutdown()
            } catch (t: Throwable) {
                Log.e("OTEL span queue: delegate shutdown threw", t)
                CompletableResultCode().apply { fail() }
            }
        }

        return CompletableResultCode.ofSuccess()
    }

    public companion object {
        private const val DEFAULT_MAX_BUFFERED_SPANS = 5_000
    }
}
