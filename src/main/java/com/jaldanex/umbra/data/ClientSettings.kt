/*
 * Holds the client's on/off switches and bypass lists as an immutable data class whose constructor
 * defaults supply every value, so changes produce new copies.
 */
package com.jaldanex.umbra.data

/**
 * Client-wide switches, with the package and site lists that belong to [ruDirect].
 * A no-argument instance carries the defaults.
 */
data class ClientSettings(
    val ruDirect: Boolean = true,
    val autoConnect: Boolean = false,
    val reconnect: Boolean = true,
    val checkUpdates: Boolean = true,
    val notifyCabinet: Boolean = true,
    val diagOptIn: Boolean = false,
    val diagPromptSeen: Boolean = false,
    val ruDirectBypassPackages: List<String> = emptyList(),
    val ruDirectBypassSites: List<String>    = emptyList(),
) {
    companion object {
        /**
         * Same as the no-argument constructor; each call returns a fresh instance.
         */
        fun defaults() = ClientSettings()
    }
}
