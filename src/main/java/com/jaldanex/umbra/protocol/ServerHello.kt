/*
 * The server's hello as Handshake.decodeHello reads it: the server name and its list of public
 * keys. The hello carries no address or DNS, so assignedIp and dns stay blank and the service
 * falls back to the bundle's values.
 */
package com.jaldanex.umbra.protocol

data class ServerHello(
    val name: String,
    val pubs: List<String>,
    val assignedIp: String = "",
    val dns: List<String> = emptyList(),
)
