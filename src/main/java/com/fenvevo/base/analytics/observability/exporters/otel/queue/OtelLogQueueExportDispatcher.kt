package com.fenvevo.base.analytics.observability.exporters.otel.queue

import com.fenvevo.android.logging.Log

import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.logs.data.LogRecordData
import io.opentelemetry.sdk.logs.export.LogRecordExporter

/**
 * A specialized OTEL [LogRecordExporter] that queues logs until a real OTLP delegate is available.
 *
 * ## Export lifecycle
 * - If the delegate exists: forwards [export] immediately.
 * - If no delegate yet: buffers the [LogRecordData] and returns a pending
 *   [CompletableResultCode] that completes when [setDelegate] drains the buffer into the delegate.
 * - [setDelegate] forwards the buffered records to the delegate, then wires the pending result.
 *
 * ## Memory behavior
 * While no delegate is present, every [export] call appends to an internal buffer. Growth is bounded
 * by [maxBufferedLogs]; beyond that the dispatcher drops new log records and fails the [CompletableResultCode]
 * rather than growing without limit. [setDelegate] clears the buffer after draining it.
 *
 * ## Thread safety
 * Buffer mutations, pending-result updates, delegate reads for the buffering path, and
 * [setDelegate] are guarded by [lock].
 *
 * Mirrors [OtelSpanQueueExportDispatcher] using OTEL [LogRecordData].
 */
public class OtelLogQueueExportDispatcher(
    private val maxBufferedLogs: Int = DEFAULT_MAX_BUFFERED_LOGS,
) : LogRecordExporter {

    /**
     * Volatile so the lock-free fast path in export sees the delegate as soon as setDelegate
     * assigns it.
     */
    @Volatile
    private var delegate: LogRecordExporter? = null

    /**
     * One result is shared by every buffered export since it was last failed or handed to
     * setDelegate. Guarded by lock.
     */
    private var pendingExport: CompletableResultCode? = null

    private val lock = Any()
    private val buffer: ArrayList<LogRecordData> = ArrayList()

    init {
        // A cap of zero or less is rejected at construction.
        require(maxBufferedLogs > 0) { "maxBufferedLogs must be positive" }
    }

    /**
     * Forwards [logs] to the delegate delivery path. If no delegate is registered yet, buffers
     * them up to [maxBufferedLogs] and returns the shared pending [CompletableResultCode].
     */
    override fun export(logs: MutableCollection<LogRecordData>): CompletableResultCode {
        // Empty batches succeed at once and never create a pending result.
        if (logs.isEmpty()) return CompletableResultCode.ofSuccess()

        delegate?.let { exporter -> return exportWithDelegate(exporter, logs) }

        // Re-checked under lock: setDelegate may have drained between the volatile read and here,
        // and records buffered after the drain would never be sent.
        val (resolvedDelegate, result) = synchronized(lock) {
            val immediateDelegate = delegate
            if (immediateDelegate == null) {
                // E.g. cap 5000, 4990 buffered, batch of 25: 10 are kept, 15 dropped, and the
                // batch fails.
                val remainingCapacity =
                    (maxBufferedLogs - buffer.size).coerceAtLeast(0)
                // Keep only as many records as fit without breaching maxBufferedLogs.
                buffer.addAll(logs.take(remainingCapacity))
                when {
                    // Earlier buffered records stay queued for the drain, but their shared pending
                    // result is failed too.
                    remainingCapacity == 0 && logs.isNotEmpty() -> {
                        failAndClearPendingExport()
                        null to CompletableResultCode().apply { fail() }
                    }

                    remainingCapacity < logs.size -> {
                        Log.w(
                            "OTEL log buffer overflow before OTLP delegate was set; " +
                                    "${logs.size - remainingCapacity} log record(s) dropped",
                        )
                        failAndClearPendingExport()
                        null to CompletableResultCode().apply { fail() }
                    }

                    else -> {
                        // Reused so that one completion in setDelegate answers every waiting
                        // caller.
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

        if (resolvedDelegate != null) return exportWithDelegate(resolvedDelegate, logs)

        // Every branch without a delegate pairs null with a result, so this is non-null.
        return result!!
    }

    private fun exportWithDelegate(
        exporter: LogRecordExporter,
        logs: Collection<LogRecordData>,
    ): CompletableResultCode = try {
        // A throwing delegate becomes a failed result instead of an exception to the SDK
        // processor.
        exporter.export(logs)
    } catch (t: Throwable) {
        Log.e("OTEL log queue: delegate export threw", t)
        CompletableResultCode().apply { fail() }
    }

    private fun failAndClearPendingExport() {
        pendingExport?.fail()
        pendingExport = null
    }

    /** Forwards flush to the delegate, or succeeds immediately if no delegate has been attached yet. */
    override fun flush(): CompletableResultCode {
        // Buffered records are not flushed before a delegate exists.
        val currentDelegate = synchronized(lock) { delegate }
        if (currentDelegate != null) {
            return try {
                currentDelegate.flush()
            } catch (t: Throwable) {
                Log.e("OTEL log queue: delegate flush threw", t)
                CompletableResultCode().apply { fail() }
            }
        }

        return CompletableResultCode.ofSuccess()
    }

    /**
     * Sets the real exporter, drains buffered [LogRecordData] to it, and completes the pending
     * [CompletableResultCode].
     *
     * Subsequent calls are ignored if a delegate is already set—drain and wiring run only the first time.
     *
     * @param realExporter The actual OTLP exporter delegate to forward logs to.
     */
    public fun setDelegate(realExporter: LogRecordExporter) {
        val buffered: Collection<LogRecordData>
        val pending: CompletableResultCode?

        synchronized(lock) {
            // Only the first call attaches, drains and wires the pending result.
            if (delegate != null) {
                Log.d("OTEL log exporter delegate already set; skipping duplicate attach")
                return
            }

            delegate = realExporter
            // Copied and cleared under lock, then exported outside it, so the delegate's export
            // never runs while holding lock.
            buffered = ArrayList(buffer)
            buffer.clear()
            // Releases the backing array, which may have grown to the cap.
            buffer.trimToSize()

            pending = pendingExport
            pendingExport = null
        }

        if (buffered.isNotEmpty()) {
            val immediateResult = try {
                realExporter.export(buffered)
            } catch (t: Throwable) {
                Log.e("OTEL log queue: delegate export threw; failing pending result", t)
                // The drained records are already removed from the buffer, so they are lost here.
                pending?.fail()
                return
            }

            if (pending != null) {
                // The pending result mirrors the drain's outcome.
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
        // Called from inside whenComplete, so source is already done and this runs at once.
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
        val currentDelegate: LogRecordExporter?
        synchronized(lock) {
            currentDelegate = delegate
            // Without a delegate, buffered records are discarded; a later setDelegate can still
            // attach.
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
                Log.e("OTEL log queue: delegate shutdown threw", t)
                CompletableResultCode().apply { fail() }
            }
        }

        return CompletableResultCode.ofSuccess()
    }

    public companion object {
        private const val DEFAULT_MAX_BUFFERED_LOGS = 5_000
    }
}
