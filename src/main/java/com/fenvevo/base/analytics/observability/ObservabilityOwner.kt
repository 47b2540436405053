package com.fenvevo.base.analytics.observability

/**
 * The team that owns a piece of telemetry, written on spans as ownership tags.
 *
 * @property tribe the tribe of the owning team.
 * @property squad the squad within the tribe.
 * @property chat the chat channel where the owners are reached.
 */
public data class ObservabilityOwner(
    public val tribe: String,
    public val squad: String,
    public val chat: String,
) {
    public companion object {
        /** The mobile platform team, owner of the network stack and its HTTP client spans. */
        public val mobilePlatform: ObservabilityOwner = ObservabilityOwner(
            tribe = "platform",
            squad = "mobile-platform",
            chat = "#mobile-platform",
        )
    }
}
