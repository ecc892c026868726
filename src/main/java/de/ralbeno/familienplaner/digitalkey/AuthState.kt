package de.ralbeno.familienplaner.digitalkey

/**
 * Steps of one reader session in BleReaderClient; signing may only start from CHALLENGE_VALID.
 */
enum class AuthState {
    DISCONNECTED,
    CONNECTED,
    MTU_READY,
    CHALLENGE_RECEIVED,
    CHALLENGE_VALID,
    SIGNING,
    PROOF_READY,
    PROOF_WRITING,
    PROOF_WRITTEN,
    AUTH_ERROR,
}
