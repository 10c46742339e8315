/*
 * A no-argument predicate comparing the service's current network generation with a baseline held
 * in a shared mutable cell.
 */
package com.jaldanex.umbra.vpn

import kotlin.jvm.internal.Ref

/**
 * Returns true once the service's network generation differs from [lastNetGen].
 */
internal class NetGenerationChanged(
    private val service: UmbraVpnService,
    private val lastNetGen: Ref.IntRef,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The cell is read on every call, so its owner can move the baseline.
        return service.netGeneration.get() != lastNetGen.element
    }
}
