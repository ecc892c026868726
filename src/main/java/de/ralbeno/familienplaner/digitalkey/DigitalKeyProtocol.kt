/*
 * Defines the GATT UUIDs, payload formats and size checks for a challenge-and-proof exchange with
 * the reader. A 64-character hex challenge is parsed and dispatched only after MTU negotiation.
 * proofJson builds the proof that must fit in a single ATT write.
 */
package de.ralbeno.familienplaner.digitalkey

import java.security.SecureRandom
import java.util.UUID

object DigitalKeyProtocol {
    val SERVICE_UUID: UUID = UUID.fromString("7a8f0001-f846-4c4c-9d1c-0b8cf0781000")
    val CHALLENGE_UUID: UUID = UUID.fromString("7a8f0002-f846-4c4c-9d1c-0b8cf0781000")
    val PROOF_UUID: UUID = UUID.fromString("7a8f0003-f846-4c4c-9d1c-0b8cf0781000")
    private val random = SecureRandom()

    fun signingPayload(
        readerId: String,
        credentialId: String,
        challenge: String,
        nonce: String,
        timestamp: Long
    ) = "$readerId|$credentialId|$challenge|$nonce|$timestamp".toByteArray(Charsets.UTF_8)

    /**
     * Each byte becomes two lowercase hex digits (-1 gives ff), so randomHex(16) yields the
     * 32-character nonce that proofJson accepts.
     */
    fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes)
        .joinToString("") { "%02x".format(it) }

    fun toHex(value: ByteArray) = value.joinToString("") { "%02x".format(it) }

    fun validChallenge(value: String) =
        value.length == 64 && value.all { it in "0123456789abcdefABCDEF" }

    /**
     * The 3 header bytes are subtracted from the MTU, so MTU 23 leaves 20 bytes. An MTU below 3
     * gives 0, and proofFitsSingleWrite then rejects every proof.
     */
    fun maxWritePayload(mtu: Int) = (mtu - ATT_WRITE_HEADER_BYTES).coerceAtLeast(0)

    fun proofFitsSingleWrite(proofBytes: Int, mtu: Int) =
        proofBytes in 1..maxWritePayload(mtu)

    /**
     * Returns null after starting authentication, otherwise a message. The format is checked
     * first.
     */
    fun dispatchChallengeForAutoAuth(
        value: ByteArray,
        mtu: Int,
        mtuNegotiated: Boolean,
        startAuthentication: (String) -> Unit
    ): String? {
        val challenge = parseChallenge(value) ?: return "Challengeformat ungueltig"
        if (!mtuNegotiated) return "MTU-Aushandlung nicht erfolgreich abgeschlossen"
        if (mtu < MIN_ATT_MTU) return "Ungueltige ATT-MTU $mtu"
        startAuthentication(challenge)
        return null
    }

    fun parseChallenge(value: ByteArray): String? =
        value.takeIf { it.size == 64 }
            ?.toString(Charsets.US_ASCII)
            ?.takeIf(::validChallenge)

    fun proofJson(
        credentialId: String,
        nonce: String,
        timestamp: Long,
        signature: ByteArray
    ): String {
        // The checks keep quotes and backslashes out of every value, so no JSON escaping is
        // needed; a mismatch throws IllegalArgumentException.
        require(credentialId.matches(Regex("PHONE-[0-9A-Fa-f]{32}")))
        require(nonce.matches(Regex("[0-9a-f]{32}")))
        require(signature.isNotEmpty())
        return "{\"credential_id\":\"$credentialId\",\"nonce\":\"$nonce\",\"timestamp\":$timestamp" +
            ",\"signature\":\"${toHex(signature)}\"}"
    }

    const val MIN_ATT_MTU = 23
    private const val ATT_WRITE_HEADER_BYTES = 3

}
