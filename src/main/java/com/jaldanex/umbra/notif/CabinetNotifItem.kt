/*
 * One cabinet notification as the feed gives it; createdAt is the server's timestamp text.
 */
package com.jaldanex.umbra.notif

data class CabinetNotifItem(
    val id: Long,
    val kind: String,
    val title: String,
    val body: String,
    val href: String,
    val createdAt: String,
)
