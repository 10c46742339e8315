/*
 * Outcome of an update check; blank strings mean that detail is unknown.
 */
package com.jaldanex.umbra.update

data class UpdateResult(
    val available: Boolean,
    val localVersion: String,
    val remoteVersion: String = "",
    val downloadUrl: String = "",
    val releaseUrl: String = "",
)
