/*
 * Decides which traffic bypasses the tunnel: isDirectName matches host names against a suffix list
 * and the seed allowlist, while resolveSeedIpv4 adds the numbered shard hosts to the allowlist and
 * resolves them concurrently to IPv4 addresses. seedExcludeCidrs supplies fixed address ranges
 * alongside them.
 */
package com.jaldanex.umbra.vpn

import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Domains and addresses that are routed directly instead of through the tunnel.
 */
object RuDirect {

    /** Domain suffixes matched by [isDirectName]. */
    private val suffixes: List<String> = listOf(
        "", "", "",
    )

    /** Host names routed directly; subdomains match as well. */
    val seedAllowlist: List<String> = listOf(
        "", "yandex.ru", "yandex.net", "mail.ru", "", "", "", "gosuslugi.ru", "", "", "",
        "sberbank.ru", "tinkoff.ru", "tbank.ru", "", "alfabank.ru",
        "wildberries.ru", "www.wildberries.ru", "global.wildberries.ru", "global-auth.wildberries.ru",
        "main-page.wildberries.ru", "napi.wildberries.ru", "chat.wildberries.ru", "chat-prod.wildberries.ru",
        "cmp.wildberries.ru", "pow.wildberries.ru", "banners-website.wildberries.ru",
        "wbx-api-gateway.wildberries.ru", "", "", "", "",
        "wbbasket.ru", "cdn.wbbasket.ru", "user-geo-data.wildberries.ru", "wbstatic.net",
        "images.wbstatic.net", "photos.wbstatic.net", "wbcontent.net", "", "wibes.ru", "ozon.ru",
        "", "api.ozon.ru", "", "ozonusercontent.com", "avito.ru", "", "rutube.ru",
        "dzen.ru", "", "rustore.ru",
    )

    /**
     * The allowlist plus the numbered Wildberries shard hosts
     * (basket-01..60, static-basket-01..20, content-01..08).
     */
    fun hostsToResolve(): List<String> = buildList {
        addAll(seedAllowlist)
        // The %02d format zero-pads, so i=7 yields basket-07.wbbasket.ru.
        for (i in 1..60) add("basket-%02d.wbbasket.ru".format(i))
        // Each index adds two hosts, one under wbbasket.ru and one under wbcontent.net, giving 40
        // entries.
        for (i in 1..20) {
            add("static-basket-%02d.wbbasket.ru".format(i))
            add("static-basket-%02d.wbcontent.net".format(i))
        }
        for (i in 1..8) add("content-%02d.wbbasket.ru".format(i))
    }

    fun isDirectName(name: String): Boolean {
        val n = name.trim().lowercase().trimEnd(*charArrayOf())
        // Blank or whitespace-only names never match.
        if (n.isEmpty()) return false
        return suffixes.any { s -> n == s.removePrefix(".") || n.endsWith(s) } ||
            seedAllowlist.any { s ->
                val lower = s.lowercase()
                // Matching requires a dot boundary: for yandex.ru, maps.yandex.ru matches but
                // notyandex.ru does not.
                n == lower || n.endsWith(".$lower")
            }
    }

    /** Resolves [hostsToResolve] in parallel and returns the IPv4 addresses found within 12 s. */
    fun resolveSeedIpv4(): List<InetAddress> {
        val hosts = hostsToResolve()
        val acc = ConcurrentHashMap.newKeySet<InetAddress>()
        val pool = Executors.newFixedThreadPool(
            16.coerceAtMost(hosts.size.coerceAtLeast(1))
        )
        try {
            hosts.forEach { host ->
                pool.execute {
                    // A failed lookup for one host is swallowed so the other hosts still
                    // contribute.
                    runCatching {
                        for (addr in InetAddress.getAllByName(host)) {
                            if (addr is Inet4Address) acc.add(addr)
                        }
                    }
                }
            }
            pool.shutdown()
            // Waits up to 12 s, and addresses from lookups finished by then are kept; the timeout
            // result is ignored.
            pool.awaitTermination(12, TimeUnit.SECONDS)
        } finally {
            // This runs even if submitting a task throws, so worker threads are not left behind.
            pool.shutdownNow()
        }
        // The set drops duplicates when several hosts share an address.
        return acc.toList()
    }

    /** Address ranges excluded from the tunnel. */
    val seedExcludeCidrs: List<String> = listOf(
        "",
        "",
    )
}
