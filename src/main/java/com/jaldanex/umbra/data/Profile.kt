/*
 * One saved connection profile: its id, the label shown in the list, the parsed bundle and the
 * creation and update times in epoch milliseconds.
 */
package com.jaldanex.umbra.data

import com.jaldanex.umbra.protocol.Bundle

data class Profile(
    val id: String,
    val label: String,
    val bundle: Bundle,
    val createdAt: Long,
    val updatedAt: Long,
)
