/*
 * Sends real OkHttp calls through OpenTelemetry's OkHttp instrumentation with
 * OtelHttpCustomAttributesExtractor to a local JSON-RPC server, then checks the attributes of the
 * client spans. The constructor fakes an unmetered Wi-Fi network on the shadow ConnectivityManager
 * for OtelNetworkAttributesMapper. It also installs an in-memory exporter behind a
 * SimpleSpanProcessor that appends each ended span to spans. call makes one request, reads the
 * body and returns the attributes of the last exported span.
 */
package com.fenvevo.base.analytics.observability.exporters.otel

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.fenvevo.loopback.JsonRpcServer
import com.google.gson.Gson
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.instrumentation.okhttp.v3_0.OkHttpTelemetry
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import io.opentelemetry.semconv.SemanticAttributes
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class OtelHttpCustomAttributesExtractorTest {

    private val server = JsonRpcServer()
    private val spans = mutableListOf<SpanData>()
    private val client: Call.Factory

    init {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Marks the active network as Wi-Fi without the metered flag, which the tests see as
        // connection type wifi and network.metered false.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)

        val capture = object : SpanExporter {
            override fun export(spans: MutableCollection<SpanData>): CompletableResultCode =
                CompletableResultCode.ofSuccess().also { this@OtelHttpCustomAttributesExtractorTest.spans += spans }
            override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()
            override fun shutdown(): CompletableResultCode = CompletableResultCode.ofSuccess()
        }
        val openTelemetry = OpenTelemetrySdk.builder().setTracerProvider(
            SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(capture)).build()
        ).build()
        client = OkHttpTelemetry.builder(openTelemetry)
            .addAttributesExtractor(OtelHttpCustomAttributesExtractor(OtelNetworkAttributesMapper(context), Gson()))
            .build()
            .newCallFactory(OkHttpClient())
    }

    @After
    fun stopServer() = server.close()

    /**
     * A null json sends a GET; otherwise the text is POSTed as application/json.
     */
    private fun call(path: String, json: String? = null): Attributes {
        val request = Request.Builder().url(server.url() + path)
            .apply { json?.let { post(it.toRequestBody("application/json".toMediaType())) } }
            .build()
        // The body is read and the response closed before spans is read, so this call's span has
        // ended and been exported.
        client.newCall(request).execute().use { it.body!!.string() }
        return spans.last().attributes
    }

    @Test
    fun enrichesAJsonRpcCallSpan() {
        // The numeric id 7 is recorded as the string "7".
        val attributes = call("/rpc", """{"jsonrpc":"2.0","method":"sum","params":[2,3],"id":7}""")

        assertEquals("wifi", attributes[SemanticAttributes.NETWORK_CONNECTION_TYPE])
        assertEquals(false, attributes[AttributeKey.booleanKey("network.metered")])
        // The two organisation attributes are set on every span, JSON-RPC or not, as the /form
        // call below also shows.
        assertEquals("platform", attributes[AttributeKey.stringKey("sumup.org.tribe")])
        assertEquals("mobile-platform", attributes[AttributeKey.stringKey("sumup.org.squad")])
        assertEquals("jsonrpc", attributes[SemanticAttributes.RPC_SYSTEM])
        assertEquals("sum", attributes[SemanticAttributes.RPC_METHOD])
        assertEquals("2.0", attributes[SemanticAttributes.RPC_JSONRPC_VERSION])
        assertEquals("7", attributes[SemanticAttributes.RPC_JSONRPC_REQUEST_ID])
        assertNull(attributes[SemanticAttributes.RPC_JSONRPC_ERROR_CODE])
        assertEquals(server.url() + "/rpc", attributes[SemanticAttributes.HTTP_URL])
    }

    @Test
    fun jsonRpcErrorsAndPlainBodies() {
        // divide is unknown to the server, so the response carries error -32601 with its message;
        // the string id "x" is kept as given.
        val failed = call("/rpc", """{"jsonrpc":"2.0","method":"divide","id":"x"}""")
        assertEquals("divide", failed[SemanticAttributes.RPC_METHOD])
        assertEquals("x", failed[SemanticAttributes.RPC_JSONRPC_REQUEST_ID])
        assertEquals(-32601L, failed[SemanticAttributes.RPC_JSONRPC_ERROR_CODE])
        assertEquals("Method not found", failed[SemanticAttributes.RPC_JSONRPC_ERROR_MESSAGE])

        // The same kind of body posted to /form yields no rpc attributes, so the body alone does
        // not make a span JSON-RPC.
        val plain = call("/form", """{"method":"sum"}""")
        assertNull(plain[SemanticAttributes.RPC_SYSTEM])
        assertEquals("platform", plain[AttributeKey.stringKey("sumup.org.tribe")])
    }

    @Test
    fun oneTimePasswordUrlsLoseTheirQuery() {
        // The query is removed for the one-time password paths /verify and /otp_resend, while
        // /items keeps top=1.
        assertEquals(server.url() + "/verify", call("/verify?otp=123456&a=1")[SemanticAttributes.HTTP_URL])
        assertEquals(server.url() + "/otp_resend", call("/otp_resend?user=5")[SemanticAttributes.HTTP_URL])
        assertEquals(server.url() + "/items?top=1", call("/items?top=1")[SemanticAttributes.HTTP_URL])
    }
}
