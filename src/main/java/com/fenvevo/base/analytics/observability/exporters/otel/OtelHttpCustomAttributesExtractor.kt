/*
 * Adds OpenTelemetry span attributes to OkHttp requests. When a request starts, onStart copies the
 * attributes from OtelNetworkAttributesMapper and adds three org labels from
 * ObservabilityOwner.mobilePlatform. It also swaps in a URL without the query when the URL
 * mentions an OTP. When the request ends, onEnd reads the request body and a peeked copy of the
 * response body. Only if both contain "jsonrpc" does it record the RPC method, version, id and any
 * error code and message. All body work runs inside runCatching, so a parse failure just leaves
 * the RPC attributes out.
 */
package com.fenvevo.base.analytics.observability.exporters.otel

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.fenvevo.base.analytics.observability.ObservabilityOwner

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.AttributesBuilder
import io.opentelemetry.context.Context
import io.opentelemetry.instrumentation.api.instrumenter.AttributesExtractor
import io.opentelemetry.semconv.SemanticAttributes

import javax.inject.Inject

import okhttp3.Request
import okhttp3.Response

import okio.Buffer

class OtelHttpCustomAttributesExtractor @Inject constructor(
    private val otelNetworkAttributesMapper: OtelNetworkAttributesMapper,
    private val gson: Gson,
) : AttributesExtractor<Request, Response> {

    override fun onStart(
        attributes: AttributesBuilder,
        parentContext: Context,
        request: Request,
    ) {
        attributes.putAll(otelNetworkAttributesMapper.fromModifiersToAttributes())

        val mobilePlatform = ObservabilityOwner.mobilePlatform
        attributes
            .put(AttributeKey.stringKey("sumup.org.tribe"), mobilePlatform.tribe)
            .put(AttributeKey.stringKey("sumup.org.squad"), mobilePlatform.squad)
            .put(AttributeKey.stringKey("sumup.org.chat"), mobilePlatform.chat)

        // Redact One-Time Password as a URL param
        val url = request.url.toString()
        if (url.contains("otp=") || url.contains("otp_")) {
            val redacted =
                url.substringBefore("?") // Keep the url but drop the query params
            attributes.put(SemanticAttributes.HTTP_URL, redacted)
        }
    }

    override fun onEnd(
        attributes: AttributesBuilder,
        context: Context,
        request: Request,
        response: Response?,
        error: Throwable?,
    ) {
        runCatching {
            val bufferedSink = Buffer()
            // A request with no body leaves the buffer empty, so the check below returns early.
            request.body?.writeTo(bufferedSink)
            val requestBody = bufferedSink.readUtf8()

            // runCatching is inline, so this return leaves onEnd itself and records nothing.
            if (!requestBody.contains("jsonrpc")) return

            val requestMap = gson.fromJson(requestBody, JsonObject::class.java)

            // peekBody copies the response bytes without consuming them, so the caller can still
            // read the body; a null response also returns here.
            val responseBody = response?.peekBody(Long.MAX_VALUE)?.string()
                ?.takeIf { it.contains("jsonrpc") }
                ?: return

            val responseMap = gson.fromJson(responseBody, JsonObject::class.java)

            attributes.put(SemanticAttributes.RPC_SYSTEM, "jsonrpc")
                .put(SemanticAttributes.RPC_METHOD, requestMap.optString("method"))
                .put(SemanticAttributes.RPC_JSONRPC_VERSION, responseMap.optString("jsonrpc"))
                .put(SemanticAttributes.RPC_JSONRPC_REQUEST_ID, requestMap.optString("id"))
                .apply {
                    // If "error" is not an object, asJsonObject throws and runCatching absorbs it,
                    // so the four attributes above stay set.
                    responseMap.get("error")?.asJsonObject?.takeIf { it.isJsonObject }
                        ?.let { errorAttribute ->
                            put(
                                SemanticAttributes.RPC_JSONRPC_ERROR_CODE,
                                errorAttribute.optLong("code")
                            ).put(
                                SemanticAttributes.RPC_JSONRPC_ERROR_MESSAGE,
                                errorAttribute.optString("message")
                            )
                        }
                }
        }
    }

    /**
     * A missing member gives "" here and 0 in optLong; a value that cannot convert throws, and the
     * runCatching in onEnd catches it.
     */
    private fun JsonObject.optString(name: String): String {
        return get(name)?.asString.orEmpty()
    }

    private fun JsonObject.optLong(name: String): Long {
        return get(name)?.asLong ?: 0
    }
}
