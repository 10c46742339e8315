/*
 * Holds one fetch result: the parsed items, the highest id and the response ETag.
 */
package com.jaldanex.umbra.notif

data class CabinetNotifFeed(
    val items: List<CabinetNotifItem>,
    val maxId: Long,
    val etag: String = "",
)
