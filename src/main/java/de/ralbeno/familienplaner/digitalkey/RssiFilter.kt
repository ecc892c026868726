package de.ralbeno.familienplaner.digitalkey

/**
 * The first reading is taken as is; previous -60 and current -80 give -65.
 */
object RssiFilter {
    /** Exponential moving average: filtered = 0.75 * previous + 0.25 * current. */
    fun update(previous: Double?, current: Int): Double =
        previous?.let { 0.75 * it + 0.25 * current } ?: current.toDouble()
}
