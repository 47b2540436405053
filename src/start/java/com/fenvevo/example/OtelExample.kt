/*
 * Drives telemetry and sign-in code against loopback servers and prints what each step sees. main
 * runs OtelExampleRun through JUnitCore. Its one test runs four stages in order: spans queued
 * before and after an exporter is set, log records queued under a cap, OkHttp client spans
 * enriched by the custom attributes extractor, and token exchanges before and after sign-in. Each
 * server lives in a use block, so it closes when its stage ends. Suspending calls go through
 * onMainLooper, which idles Robolectric's main looper until they finish.
 */
package com.fenvevo.example

import android.net.Uri
import android.os.Looper
import com.fenvevo.base.analytics.observability.exporters.otel.OtelHttpCustomAttributesExtractor
import com.fenvevo.base.analytics.observability.exporters.otel.OtelNetworkAttributesMapper
import com.fenvevo.base.analytics.observability.exporters.otel.queue.OtelLogQueueExportDispatcher
import com.fenvevo.base.analytics.observability.exporters.otel.queue.OtelSpanQueueExportDispatcher
import com.fenvevo.identity.auth.implementation.helper.AuthErrorHelper
import com.fenvevo.identity.auth.implementation.sso.data.AuthRepository
import com.fenvevo.identity.auth.implementation.token.AppAuthTokenProvider
import com.fenvevo.identity.auth.implementation.token.exchanger.TokenExchangerImpl
import com.fenvevo.loopback.JsonRpcServer
import com.fenvevo.loopback.OtlpCollector
import com.fenvevo.loopback.TokenEndpoint
import com.google.gson.Gson
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter
import io.opentelemetry.instrumentation.okhttp.v3_0.OkHttpTelemetry
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.logs.SdkLoggerProvider
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine
import kotlin.system.exitProcess

/**
 * Runs the telemetry queues (spans, log records) against a loopback OTLP collector, the HTTP span
 * enrichment against a loopback JSON-RPC server, and a token exchange against a loopback token
 * endpoint, and prints what each one saw.
 */
public object OtelExample {
    /**
     * A static main on the OtelExample class, usable as a JVM entry point.
     */
    @JvmStatic
    public fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(OtelExampleRun::class.java)
        // Failures print with their test header; the exit code is 0 only on success.
        result.failures.forEach { println("FAILED ${it.testHeader}: ${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
public class OtelExampleRun {

    /**
     * The Robolectric application, shared by the network mapper, the auth repository and the
     * AuthorizationService.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    public fun run() {
        // The collector serves both queue stages and closes after the log stage.
        OtlpCollector().use { collector ->
            // 1. spans wait in the queue until the OTLP exporter is set
            val spanQueue = OtelSpanQueueExportDispatcher()
            // SimpleSpanProcessor hands each span to the queue as it ends, so the queue sees the
            // spans one by one.
            val tracerProvider = SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(spanQueue)).build()
            val tracer = tracerProvider.get("example")
            // Two spans end while the queue has no delegate, so the print shows what the collector
            // holds at that point.
            listOf("app.start", "checkout.open").forEach { tracer.spanBuilder(it).startSpan().end() }
            println("2 spans ended before the exporter; collector got ${collector.spanBatches()}")
            // The delegate sends to the collector's /v1/traces path; forceFlush then waits up to
            // 10 s for what the queue holds.
            spanQueue.setDelegate(OtlpHttpSpanExporter.builder().setEndpoint(collector.url() + "/v1/traces").build())
            tracerProvider.forceFlush().join(10, SECONDS)
            tracer.spanBuilder("checkout.paid").startSpan().end()
            // Shutdown flushes and closes the provider, and join blocks up to 10 s, so the batches
            // reach the collector before the print.
            tracerProvider.shutdown().join(10, SECONDS)
            println("after setDelegate and one more span, collector got ${collector.spanBatches()}")

            // 2. the same for log records
            val logQueue = OtelLogQueueExportDispatcher(maxBufferedLogs = 2)
            // Same setup for logs, with the queue's cap set to 2.
            val loggerProvider = SdkLoggerProvider.builder().addLogRecordProcessor(SimpleLogRecordProcessor.create(logQueue)).build()
            val logger = loggerProvider.get("example")
            // Three records against a cap of two, all emitted before the delegate is set.
            listOf("reader connected", "terminal ready", "printer offline").forEach { logger.logRecordBuilder().setBody(it).emit() }
            logQueue.setDelegate(OtlpHttpLogRecordExporter.builder().setEndpoint(collector.url() + "/v1/logs").build())
            // the overflow failed the waiting result, so nothing tracks the drain: wait for the collector
            repeat(200) { if (collector.logBatches().isEmpty()) Thread.sleep(25) }
            // Shutdown waits up to 10 s before the batches are printed.
            loggerProvider.shutdown().join(10, SECONDS)
            println("3 records before the exporter, cap 2; collector got ${collector.logBatches()}")
        }

        // 3. HTTP client spans through OkHttp's instrumentation with the custom extractor
        JsonRpcServer().use { server ->
            val captured = mutableListOf<SpanData>()
            // Keeps every exported span in memory so each request's span can be read right after
            // the call; export always reports success.
            val capture = object : SpanExporter {
                override fun export(spans: MutableCollection<SpanData>) =
                    CompletableResultCode.ofSuccess().also { captured += spans }
                override fun flush() = CompletableResultCode.ofSuccess()
                override fun shutdown() = CompletableResultCode.ofSuccess()
            }
            val openTelemetry = OpenTelemetrySdk.builder().setTracerProvider(
                SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(capture)).build()
            ).build()
            // Wraps a plain OkHttpClient in a call factory that makes a client span per call and
            // runs the custom extractor on it.
            val client = OkHttpTelemetry.builder(openTelemetry)
                .addAttributesExtractor(OtelHttpCustomAttributesExtractor(OtelNetworkAttributesMapper(context), Gson()))
                .build().newCallFactory(OkHttpClient())
            // Two JSON-RPC POSTs, one with params and one without, then a GET with a query string.
            val calls = listOf(
                "/rpc" to """{"jsonrpc":"2.0","method":"sum","params":[19.5,0.5],"id":1}""",
                "/rpc" to """{"jsonrpc":"2.0","method":"refund","id":2}""",
                "/login/verify?otp=481516&user=7" to null,
            )
            for ((path, json) in calls) {
                // The body is posted only when json is non-null; otherwise the builder stays a
                // GET.
                val request = Request.Builder().url(server.url() + path)
                    .apply { json?.let { post(it.toRequestBody("application/json".toMediaType())) } }.build()
                // SimpleSpanProcessor exports when the span ends, during execute, so
                // captured.last() is this call's span; use closes the response.
                val body = client.newCall(request).execute().use { it.body!!.string() }
                // Keeps only the rpc., sumup. and network. attributes and http.url, sorted so the
                // output is stable.
                val attributes = captured.last().attributes.asMap()
                    .filterKeys { it.key.startsWith("rpc.") || it.key.startsWith("sumup.") || it.key.startsWith("network.") || it.key == "http.url" }
                    .map { (k, v) -> "${k.key}=$v" }.sorted()
                println("$path -> $body\n    span: $attributes")
            }
        }

        // 4. token exchange against the token endpoint
        TokenEndpoint().use { endpoint ->
            val repository = AuthRepository(context)
            // The loopback connection builder sends AppAuth's HTTP requests to the TokenEndpoint.
            val service = AuthorizationService(context, AppAuthConfiguration.Builder().setConnectionBuilder(TokenEndpoint.LOOPBACK_CONNECTIONS).build())
            val helper = AuthErrorHelper()
            // The token provider and the exchanger share one repository and one service, so both
            // see the session stored later.
            val exchanger = TokenExchangerImpl(repository, service, AppAuthTokenProvider(repository, service, helper), helper)
            // The first exchange runs before any auth state is stored.
            println("without a session: ${onMainLooper { exchanger(TokenEndpoint.ACCESS_TOKEN_TYPE, "partner-token") }}")

            // The builder's default code verifier supplies the challenge that the endpoint binds
            // the code to.
            val request = AuthorizationRequest.Builder(
                AuthorizationServiceConfiguration(endpoint.authorizationUri(), endpoint.tokenUri()),
                "pos-app", ResponseTypeValues.CODE, Uri.parse("com.fenvevo.pos:/callback"),
            ).build()
            // The code is issued directly, with no browser round trip, for client, subject and
            // challenge.
            val code = endpoint.issueAuthorizationCode("pos-app", "merchant-1", request.codeVerifierChallenge)
            // Builds locally the response that a redirect carrying this code would give.
            val response = AuthorizationResponse.Builder(request).setAuthorizationCode(code).build()
            val tokens = onMainLooper {
                // The callback resumes with the tokens, or else with the exception, which must be
                // non-null when the token response is null.
                suspendCoroutine<TokenResponse> { c ->
                    service.performTokenRequest(response.createTokenExchangeRequest()) { t, ex ->
                        c.resumeWith(if (t != null) Result.success(t) else Result.failure(ex!!))
                    }
                }
            }
            // Storing this state gives the exchanger a session to work from.
            repository.persistAuthState(AuthState(response, tokens, null))
            println("signed in, access token issued for ${endpoint.subjectOf(tokens.accessToken!!)}")
            val result = onMainLooper { exchanger(TokenEndpoint.ACCESS_TOKEN_TYPE, "partner-token-42") }
            // Read after the exchange, to show which subject the stored session token is for now.
            val session = repository.getLatestAuthState()
            println("exchange: $result; session token now issued for ${endpoint.subjectOf(session.accessToken!!)}")
            // After the server revokes the session token, the third exchange shows what a revoked
            // actor token gets.
            endpoint.revoke(session.accessToken!!)
            println("actor token revoked at the server: ${onMainLooper { exchanger(TokenEndpoint.ACCESS_TOKEN_TYPE, "partner-token-43") }}")
            service.dispose()
        }
    }

    /**
     * startCoroutine runs block on this thread up to its first suspension, and the continuation
     * stores the Result. The loop then idles the main looper every 5 ms for at most 10 s. On
     * timeout, outcome is still null and the !! throws; otherwise getOrThrow returns the value or
     * rethrows the block's failure.
     */
    private fun <T> onMainLooper(block: suspend () -> T): T {
        var outcome: Result<T>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        val deadline = System.currentTimeMillis() + 10_000
        while (outcome == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return outcome!!.getOrThrow()
    }
}
