/*
 * Tests the span and log queue dispatchers. These exporters hold batches until setDelegate
 * supplies a real exporter, then hand it the held batches as one export and forward every later
 * batch. Each export returns a result that stays pending while queued and completes when the
 * delegate exports it. It fails on overflow, on shutdown before a delegate, or when the delegate
 * throws. Two tests run the SDK end to end against a local OTLP collector; the others call export
 * directly.
 */
package com.fenvevo.base.analytics.observability.exporters.otel.queue

import com.fenvevo.loopback.OtlpCollector
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.logs.LogRecordProcessor
import io.opentelemetry.sdk.logs.SdkLoggerProvider
import io.opentelemetry.sdk.logs.data.LogRecordData
import io.opentelemetry.sdk.logs.export.LogRecordExporter
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor
import io.opentelemetry.sdk.trace.ReadableSpan
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class OtelQueueExportDispatcherTest {

    /**
     * A provider with no processors, so spans built here only supply SpanData and are exported
     * nowhere.
     */
    private val tracer = SdkTracerProvider.builder().build().get("test")

    /**
     * The spans are started but not ended; their names are all Recorder reads.
     */
    private fun spans(vararg names: String): MutableList<SpanData> =
        names.mapTo(mutableListOf()) { (tracer.spanBuilder(it).startSpan() as ReadableSpan).toSpanData() }

    /**
     * Only a completed, unsuccessful result counts as failed; a pending one does not.
     */
    private val CompletableResultCode.failed get() = isDone && !isSuccess

    /** Records span names per batch, or throws from export. */
    private class Recorder(private val broken: Boolean = false) : SpanExporter {
        val batches = mutableListOf<List<String>>()
        override fun export(spans: MutableCollection<SpanData>): CompletableResultCode {
            check(!broken) { "exporter broken" }
            batches += spans.map { it.name }
            return CompletableResultCode.ofSuccess()
        }
        override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()
        override fun shutdown(): CompletableResultCode = CompletableResultCode.ofSuccess()
    }

    @Test
    fun spansWaitForTheOtlpExporterThenFlowToTheCollector() {
        OtlpCollector().use { collector ->
            val dispatcher = OtelSpanQueueExportDispatcher()
            val provider = SdkTracerProvider.builder()
                .addSpanProcessor(SimpleSpanProcessor.create(dispatcher)).build()
            val tracer = provider.get("test")
            tracer.spanBuilder("early-1").startSpan().end()
            tracer.spanBuilder("early-2").startSpan().end()
            // With no delegate, the queued exports stay pending, so the flush that waits on them
            // is not done after 300 ms.
            assertFalse(provider.forceFlush().join(300, MILLISECONDS).isDone)

            dispatcher.setDelegate(
                OtlpHttpSpanExporter.builder().setEndpoint(collector.url() + "/v1/traces").build()
            )
            // Setting the delegate drains the queue, which completes the pending exports and so
            // the flush.
            assertTrue(provider.forceFlush().join(10, SECONDS).isSuccess)
            tracer.spanBuilder("late").startSpan().end()
            assertTrue(provider.shutdown().join(10, SECONDS).isSuccess)

            // The two early spans reach the collector as one batch, and the span ended after
            // setDelegate arrives on its own.
            assertEquals(listOf(listOf("early-1", "early-2"), listOf("late")), collector.spanBatches())
        }
    }

    @Test
    fun logRecordsWaitForTheOtlpExporterThenFlowToTheCollector() {
        OtlpCollector().use { collector ->
            val dispatcher = OtelLogQueueExportDispatcher()
            val provider = SdkLoggerProvider.builder()
                .addLogRecordProcessor(SimpleLogRecordProcessor.create(dispatcher)).build()
            val logger = provider.get("test")
            logger.logRecordBuilder().setBody("started").emit()
            // As with spans, the queued record keeps the flush pending until a delegate exists.
            assertFalse(provider.forceFlush().join(300, MILLISECONDS).isDone)

            dispatcher.setDelegate(
                OtlpHttpLogRecordExporter.builder().setEndpoint(collector.url() + "/v1/logs").build()
            )
            assertTrue(provider.forceFlush().join(10, SECONDS).isSuccess)
            logger.logRecordBuilder().setBody("ready").emit()
            assertTrue(provider.shutdown().join(10, SECONDS).isSuccess)

            assertEquals(listOf(listOf("started"), listOf("ready")), collector.logBatches())
        }
    }

    @Test
    fun overflowDropsWhatDoesNotFitAndFailsEveryWaitingResult() {
        val dispatcher = OtelSpanQueueExportDispatcher(maxBufferedSpans = 3)
        val waiting = dispatcher.export(spans("a", "b"))
        assertFalse(waiting.isDone)
        val partlyKept = dispatcher.export(spans("c", "d"))
        assertTrue(partlyKept.failed)
        assertTrue(waiting.failed)
        assertTrue(dispatcher.export(spans("e")).failed)

        val delegate = Recorder()
        dispatcher.setDelegate(delegate)
        assertEquals(listOf(listOf("a", "b", "c")), delegate.batches)
    }

    @Test
    fun logOverflowDropsWhatDoesNotFitAndFailsEveryWaitingResult() {
        val records = mutableListOf<LogRecordData>()
        // A bare processor captures the records so they can be passed to export directly.
        val logger = SdkLoggerProvider.builder()
            .addLogRecordProcessor(LogRecordProcessor { _, record -> records += record.toLogRecordData() })
            .build().get("test")
        listOf("a", "b", "c").forEach { logger.logRecordBuilder().setBody(it).emit() }
        val drained = mutableListOf<List<String>>()
        val delegate = object : LogRecordExporter {
            override fun export(logs: MutableCollection<LogRecordData>): CompletableResultCode =
                CompletableResultCode.ofSuccess().also { drained += logs.map { it.body.asString() } }
            override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()
            override fun shutdown(): CompletableResultCode = CompletableResultCode.ofSuccess()
        }

        // Room for 2 records: a waits, b fits and c does not, so both results fail and the
        // delegate gets a and b in one batch.
        val dispatcher = OtelLogQueueExportDispatcher(maxBufferedLogs = 2)
        val waiting = dispatcher.export(records.subList(0, 1))
        assertTrue(dispatcher.export(records.subList(1, 3)).failed)
        assertTrue(waiting.failed)
        dispatcher.setDelegate(delegate)
        assertEquals(listOf(listOf("a", "b")), drained)
    }

    @Test
    fun onlyTheFirstDelegateDrainsTheQueueAndGetsLaterSpans() {
        val dispatcher = OtelSpanQueueExportDispatcher()
        val waiting = dispatcher.export(spans("a"))
        val first = Recorder()
        val second = Recorder()
        dispatcher.setDelegate(first)
        // A second setDelegate is ignored: the first delegate gets the queued a and the later b,
        // the second nothing.
        dispatcher.setDelegate(second)
        assertTrue(waiting.isSuccess)
        assertTrue(dispatcher.export(spans("b")).isSuccess)

        assertEquals(listOf(listOf("a"), listOf("b")), first.batches)
        assertEquals(emptyList<List<String>>(), second.batches)
    }

    @Test
    fun failuresWithoutAndWithADelegateFailTheWaitingResults() {
        // before a delegate: flush succeeds and keeps the queue; shutdown discards it
        val dispatcher = OtelSpanQueueExportDispatcher()
        val discarded = dispatcher.export(spans("a"))
        assertTrue(dispatcher.flush().isSuccess)
        assertFalse(discarded.isDone)
        assertTrue(dispatcher.shutdown().isSuccess)
        // A delegate set after shutdown receives nothing, since shutdown has already emptied the
        // queue.
        assertTrue(discarded.failed)
        val late = Recorder()
        dispatcher.setDelegate(late)
        assertEquals(emptyList<List<String>>(), late.batches)

        // a delegate that throws: the drained queue's result and later batches fail
        val broken = OtelSpanQueueExportDispatcher()
        val waiting = broken.export(spans("b"))
        // The exception does not escape setDelegate; it fails the drained result, and a later
        // export through the broken delegate fails too.
        broken.setDelegate(Recorder(broken = true))
        assertTrue(waiting.failed)
        assertTrue(broken.export(spans("c")).failed)
    }
}
