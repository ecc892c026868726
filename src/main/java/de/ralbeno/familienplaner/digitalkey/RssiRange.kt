/*
 * Widens an RSSI minimum and maximum with each reading; for example, bounds -70..-60 and a reading
 * of -80 give -80..-60.
 */
package de.ralbeno.familienplaner.digitalkey

data class RssiRange(val minimum: Int, val maximum: Int) {
    companion object {
        fun update(previousMin: Int?, previousMax: Int?, current: Int) =
            RssiRange(minOf(previousMin ?: current, current), maxOf(previousMax ?: current, current))
    }
}
