package com.jaldanex.umbra.vpn

import android.net.VpnService

/**
 * Marketplace packages that are excluded from the VPN TUN.
 */
object RuDirectApps {

    /** Packages excluded by default. */
    val marketplacePackages: List<String> = listOf(
        "ru.ozon.app.android",
        "com.wildberries.ru",
    )

    private val ownPackages = setOf("com.jaldanex.umbra", "com.jaldanex.umbra.tv")

    /** Default list merged with the user's extra packages; blanks and this app's own packages are skipped. */
    fun mergedPackages(userExtras: List<String>): List<String> =
        buildSet {
            marketplacePackages.forEach { add(it) }
            userExtras.map { it.trim() }.filter { it.isNotEmpty() && it !in ownPackages }.forEach(::add)
        }.toList()

    fun apply(builder: VpnService.Builder, packages: List<String> = marketplacePackages) {
        packages.forEach { pkg ->
            if (pkg !in ownPackages) runCatching { builder.addDisallowedApplication(pkg) }
        }
    }
}
