/*
 * Names what caused a background scan registration; backgroundRegistration stores this name.
 */
package de.ralbeno.familienplaner.digitalkey

enum class BgScanTrigger {
    APP_START,
    TEST_ACTIVITY_START,
    USER_ENABLE,
    PROCESS_START,
    RECEIVER_RESTORE,
    OTHER,
}
