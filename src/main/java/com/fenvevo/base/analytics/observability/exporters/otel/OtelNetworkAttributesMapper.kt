package com.fenvevo.base.analytics.observability.exporters.otel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.semconv.SemanticAttributes
import javax.inject.Inject

/**
 * Describes the device's current network, and the modifiers that change how traffic goes over it
 * (VPN, metered, roaming), as span attributes.
 */
public class OtelNetworkAttributesMapper @Inject constructor(
    private val context: Context,
) {

    /**
     * Reads the active network now: `network.connection.type` (`wifi`, `wired`, `cell`,
     * `unknown`, or `unavailable` with no active network) and, when there is one, the
     * `network.vpn`, `network.metered` and `network.roaming` flags.
     */
    public fun fromModifiersToAttributes(): Attributes {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val capabilities = connectivityManager?.activeNetwork
            ?.let { connectivityManager.getNetworkCapabilities(it) }
            ?: return Attributes.of(SemanticAttributes.NETWORK_CONNECTION_TYPE, UNAVAILABLE)

        val connectionType = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
            else -> "unknown"
        }
        return Attributes.builder()
            .put(SemanticAttributes.NETWORK_CONNECTION_TYPE, connectionType)
            .put(VPN, capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            .put(METERED, !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            .put(ROAMING, !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING))
            .build()
    }

    private companion object {
        private const val UNAVAILABLE = "unavailable"
        private val VPN = AttributeKey.booleanKey("network.vpn")
        private val METERED = AttributeKey.booleanKey("network.metered")
        private val ROAMING = AttributeKey.booleanKey("network.roaming")
    }
}
