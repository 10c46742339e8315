/*
 * Same check as NetGenerationChanged: reports true while the network generation differs from the
 * recorded value.
 */
package com.jaldanex.umbra.vpn

import kotlin.jvm.internal.Ref

/**
 * Returns true once the service's network generation differs from [lastNetGen].
 */
internal class NetGenerationChangedAgain(
    private val service: UmbraVpnService,
    private val lastNetGen: Ref.IntRef,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The comparison uses the cell's latest contents, not a copy taken at construction.
        return service.netGeneration.get() != lastNetGen.element
    }
}
