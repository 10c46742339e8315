/*
 * Turns a built-in list plus user-supplied domain and IPv4 entries into a deduplicated set of IPv4
 * prefixes. User input is normalized when merged and again inside expandEntry, so every entry
 * reaching resolution is lower-case and has no scheme or path. resolveToPrefixes expands numeric
 * subdomain ranges and converts literal addresses and CIDR blocks directly. It then looks up the
 * remaining hostnames concurrently under one shared time limit. Only IPv4 results are kept, and
 * IPv6 answers and failed lookups are dropped.
 */
package com.jaldanex.umbra.vpn

import android.net.IpPrefix

import java.net.InetAddress
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * «Сайты напрямую (RU)» — домены и IPv4-адреса, которые разворачиваются в
 * IP-префиксы ([resolveToPrefixes]) для прямого (мимо туннеля) маршрута.
 */
object RuDirectSites {
    /**
     * Time limit for the whole batch of DNS lookups together, not for each host.
     */
    private const val ResolveBudgetSeconds = 8L
    /**
     * Groups are prefix, start, end and domain suffix, e.g. "a-1..10.x.ru" gives "a", "1", "10",
     * "x.ru"; the lazy prefix ends at the last dash that is followed by the range digits.
     */
    private val RANGE_HOST = Regex("^([a-z0-9.-]*?)-(\\d+)\\.\\.(\\d+)\\.([a-z0-9.-]+)$")
    private val IPV4_HOST = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
    private val IPV4_CIDR = Regex("^\\d{1,3}(\\.\\d{1,3}){3}/\\d{1,2}$")

    /**
     * Встроенный список сервисов. Записи вида `basket-01..60.wbbasket.ru` —
     * диапазоны поддоменов, которые разворачивает [expandEntry].
     */
    val defaultSites: List<String> = listOf(
        "wildberries.ru",
        "www.wildberries.ru",
        "wbstatic.net",
        "wbbasket.ru",
        "basket-01..60.wbbasket.ru",
        "static-basket-01..20.wbbasket.ru",
        "content-01..08.wbbasket.ru",
        "ozon.ru",
        "www.ozon.ru",
        "ozonusercontent.com"
    )

    /** Эффективный список: встроенные сервисы + доп. записи пользователя, без дублей. */
    fun mergedSites(userExtras: List<String>): List<String> =
        (defaultSites + userExtras.mapNotNull(::normalizeEntry)).distinct()

    /**
     * Каноникализация ввода пользователя в нижний регистр как «домен или IPv4»:
     * убирает протокол, путь и завершающие точки; у IPv4 сохраняется числовая
     * маска `/n`. Префикс `*.` отбрасывается; прочие звёздочки, пробелы,
     * переводы строк, табуляции и пустые строки отвергаются (вернут null).
     */
    fun normalizeEntry(raw: String): String? {
        var s = raw.trim().lowercase()
        if (s.isEmpty()) return null
        // Entries with inner whitespace are rejected as a whole rather than split.
        if (' ' in s || '\n' in s || '\t' in s) return null
        if (s.startsWith("https://")) s = s.removePrefix("https://")
        if (s.startsWith("http://")) s = s.removePrefix("http://")
        val slash = s.indexOf('/')
        if (slash >= 0) {
            val hostPart = s.substring(0, slash)
            val mask = s.substring(slash + 1)
            s = if (IPV4_HOST.matches(hostPart) && mask.all(Char::isDigit)) "$hostPart/$mask" else hostPart
        }
        // Trailing dots are removed before the wildcard check, so "*.site.ru." ends up as
        // "site.ru".
        var v = s.trimEnd('.')
        if (v.startsWith("*.")) v = v.removePrefix("*.")
        if (v.isEmpty() || v == "*" || '*' in v) return null
        return v
    }

    /**
     * Добавляет нормализованную запись, если её ещё нет ни в [existing], ни в
     * [defaultSites] (без учёта регистра); null, если запись не прошла нормализацию.
     */
    fun mergeUnique(existing: List<String>, add: String): List<String>? {
        val norm = normalizeEntry(add) ?: return null
        // Duplicates return the same list instead of null, so callers can tell rejected input
        // apart from an entry that is already present.
        if (existing.any { it.equals(norm, ignoreCase = true) }) return existing
        if (defaultSites.any { it.equals(norm, ignoreCase = true) }) return existing
        return existing + norm
    }

    /**
     * Разворачивает диапазон-домен вида `basket-01..60.wbbasket.ru` в список
     * конкретных хостов (`basket-01.wbbasket.ru` … `basket-60.wbbasket.ru`).
     * Защита от раздувания: диапазон шире 200 остаётся одной записью.
     * Номера дополняются нулями слева до длины самой длинной границы.
     */
    fun expandEntry(entry: String): List<String> {
        val e = normalizeEntry(entry) ?: return emptyList()
        // Non-range entries, including IPv4 and CIDR, come back as a single-element list.
        val m = RANGE_HOST.matchEntire(e) ?: return listOf(e)
        val prefix = m.groupValues[1]
        val start = m.groupValues[2].toIntOrNull() ?: return listOf(e)
        val end = m.groupValues[3].toIntOrNull() ?: return listOf(e)
        val suffix = m.groupValues[4]
        // Reversed ranges and ranges wider than 200 stay as one literal entry; 0..200 still
        // expands to 201 hosts.
        if (start > end || end - start > 200) return listOf(e)
        // Width comes from the digits as written: "1..10" gives width 2, so hosts run "-01" to
        // "-10".
        val width = maxOf(m.groupValues[2].length, m.groupValues[3].length)
        return (start..end).map { "$prefix-${it.toString().padStart(width, '0')}.$suffix" }
    }

    /**
     * Резолвит [sites] в IP-префиксы.
     *
     * IPv4 CIDR (`1.2.3.4/24`) берётся с указанной длиной префикса, bare IPv4 —
     * как /32. Остальные записи резолвятся через DNS параллельно (не более 16
     * потоков) с общим бюджетом [ResolveBudgetSeconds]; каждый IPv4-адрес
     * становится /32. Неразрешимые хосты молча выпадают.
     */
    fun resolveToPrefixes(sites: List<String>): List<IpPrefix> {
        val hosts = LinkedHashSet<String>()
        val prefixes = LinkedHashSet<IpPrefix>()
        for (raw in sites) {
            for (entry in expandEntry(raw)) {
                val slash = entry.indexOf('/')
                when {
                    // CIDR entries become prefixes directly, without DNS.
                    slash > 0 && IPV4_CIDR.matches(entry) -> {
                        val addrPart = entry.substring(0, slash)
                        val len = entry.substring(slash + 1).toIntOrNull() ?: continue
                        if (len !in 0..32) continue
                        val addr = runCatching { InetAddress.getByName(addrPart) }.getOrNull()
                        if (addr !is java.net.Inet4Address) continue
                        prefixes.add(IpPrefix(addr, len))
                    }
                    IPV4_HOST.matches(entry) -> {
                        val addr = runCatching { InetAddress.getByName(entry) }.getOrNull()
                        if (addr !is java.net.Inet4Address) continue
                        prefixes.add(IpPrefix(addr, 32))
                    }
                    else -> hosts.add(entry)
                }
            }
        }
        // No thread pool is created when only literal addresses were given.
        if (hosts.isEmpty()) return prefixes.toList()
        val hostPrefixes = ConcurrentHashMap.newKeySet<IpPrefix>()
        // One thread per host, up to 16: 3 hosts use 3 threads, and 40 hosts use 16 with the rest
        // queued.
        val pool = Executors.newFixedThreadPool(16.coerceAtMost(hosts.size.coerceAtLeast(1)))
        try {
            for (host in hosts) {
                pool.execute {
                    // A failed lookup is swallowed so it does not affect the other hosts; IPv6
                    // addresses are ignored.
                    runCatching {
                        for (addr in InetAddress.getAllByName(host)) {
                            if (addr is java.net.Inet4Address) {
                                hostPrefixes.add(IpPrefix(addr, 32))
                            }
                        }
                    }
                }
            }
            // shutdown lets queued lookups finish. The awaitTermination result is ignored, so a
            // timeout simply returns whatever has been collected.
            pool.shutdown()
            pool.awaitTermination(ResolveBudgetSeconds, TimeUnit.SECONDS)
        } finally {
            // Interrupts lookups still pending after the wait or after an exception.
            pool.shutdownNow()
        }
        // Literal prefixes come first, followed by resolved ones in no fixed order, with
        // duplicates removed.
        return (prefixes + hostPrefixes).toList()
    }
}
