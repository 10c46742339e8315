/*
 * Ranks candidate underlying networks and decides when a change in the preferred one should
 * trigger a poke. pickPreferredId uses score to choose, while shouldPoke and pokeAllowedByInterval
 * gate the poke on flags, a changed id and elapsed time.
 */
package com.jaldanex.umbra.vpn

internal object UnderlyingNetPrefer {

    data class Candidate(
        val id: String,
        val validated: Boolean,
        val wifi: Boolean,
        val cellular: Boolean,
    )

    fun score(c: Candidate): Int {
        var s = 0
        /**
         * Validation outweighs any transport bonus: a validated cellular network scores 1100,
         * beating an unvalidated wifi at 200.
         */
        if (c.validated) s += 1000
        s += when {
            // Wifi is checked first, so a candidate flagged both wifi and cellular scores 200.
            c.wifi -> 200
            c.cellular -> 100
            else -> 10
        }
        return s
    }

    fun pickPreferredId(candidates: Collection<Candidate>): String? {
        if (candidates.isEmpty()) return null
        // Highest score wins; on equal scores the lexicographically smallest id wins.
        return candidates.maxWithOrNull(
            compareBy<Candidate> { score(it) }.thenByDescending { it.id },
        )?.id
    }

    fun shouldPoke(
        allowPoke: Boolean,
        suppressActive: Boolean,
        previousPreferredId: String?,
        nextPreferredId: String?,
    ): Boolean {
        if (!allowPoke || suppressActive) return false
        if (previousPreferredId == null && nextPreferredId == null) return false
        return previousPreferredId != nextPreferredId
    }

    fun pokeAllowedByInterval(nowElapsedMs: Long, lastPokeElapsedMs: Long, minIntervalMs: Long): Boolean {
        // A last-poke time of zero or less counts as never poked, so the interval is skipped.
        if (lastPokeElapsedMs <= 0L) return true
        return nowElapsedMs - lastPokeElapsedMs >= minIntervalMs
    }
}
