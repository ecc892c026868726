package de.ralbeno.familienplaner.digitalkey

// Callback-type bit reported when a scan match is lost.
internal object ScanSettingsCompat {
    /**
     * Equals ScanSettings.CALLBACK_TYPE_MATCH_LOST, so it can be masked against
     * EXTRA_CALLBACK_TYPE.
     */
    const val MATCH_LOST = 4
}
