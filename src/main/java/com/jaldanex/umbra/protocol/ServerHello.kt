/*
 * The server's hello from the handshake: its name and public endpoints. The hello carries no
 * address or DNS, so assignedIp and dns stay blank and the service falls back to the bundle.
 */
package com.jaldanex.umbra.protocol

data class ServerHello(
    val name: String,
    val pubs: List<String>,
    val assignedIp: String = "",
    val dns: List<String> = emptyList(),
)
