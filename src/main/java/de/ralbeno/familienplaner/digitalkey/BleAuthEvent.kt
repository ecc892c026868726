/*
 * Four BLE authentication events as plain constants that carry no data.
 */
package de.ralbeno.familienplaner.digitalkey

enum class BleAuthEvent { CONNECTED, PROOF_WRITTEN, DISCONNECTED, ERROR }
