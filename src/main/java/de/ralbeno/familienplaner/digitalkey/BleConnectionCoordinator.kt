/*
 * Process-wide single-holder flag: tryAcquire claims it atomically only when free, and release
 * always clears it.
 */
package de.ralbeno.familienplaner.digitalkey

import java.util.concurrent.atomic.AtomicBoolean

object BleConnectionCoordinator {
    private val busy = AtomicBoolean(false)

    fun tryAcquire(): Boolean = busy.compareAndSet(false, true)

    fun release() {
        busy.set(false)
    }

    fun isBusy(): Boolean = busy.get()
}
