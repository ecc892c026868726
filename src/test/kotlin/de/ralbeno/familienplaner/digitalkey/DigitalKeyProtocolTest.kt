/*
 * Plain unit tests of DigitalKeyProtocol's checks and of AuthCallbackDispatcher, with no Android
 * runtime. They cover the challenge format, the order of the auto-auth checks, proof size against
 * the MTU, the proof JSON rules and the order of dispatch.
 */
package de.ralbeno.familienplaner.digitalkey

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Executor

class DigitalKeyProtocolTest {
    /**
     * 22 mixed-case hex characters plus 42 zeros give the required 64.
     */
    private val challenge = "0123456789abcdefABCDEF" + "0".repeat(42)

    @Test
    fun challengeMustBe64HexBytesAndKeepsItsCase() {
        // Parsing returns the text unchanged, case included. 63 characters or a non-hex character
        // give null, and 65 characters are invalid.
        assertEquals(challenge, DigitalKeyProtocol.parseChallenge(challenge.toByteArray()))
        assertNull(DigitalKeyProtocol.parseChallenge(challenge.drop(1).toByteArray()))
        assertNull(DigitalKeyProtocol.parseChallenge((challenge.drop(1) + "g").toByteArray()))
        assertFalse(DigitalKeyProtocol.validChallenge(challenge + "0"))
    }

    @Test
    fun autoAuthChecksFormatThenNegotiationThenMtu() {
        val started = mutableListOf<String>()
        fun dispatch(value: String, mtu: Int, negotiated: Boolean) =
            DigitalKeyProtocol.dispatchChallengeForAutoAuth(value.toByteArray(), mtu, negotiated) { started += it }
        // xyz fails on format before its bad MTU is looked at. A good challenge then fails on the
        // missing negotiation, and with negotiation it fails at 22, since the lowest accepted MTU
        // is 23.
        assertEquals("Challengeformat ungueltig", dispatch("xyz", 10, false))
        assertEquals("MTU-Aushandlung nicht erfolgreich abgeschlossen", dispatch(challenge, 10, false))
        assertEquals("Ungueltige ATT-MTU 22", dispatch(challenge, 22, true))
        assertTrue(started.isEmpty())
        assertNull(dispatch(challenge, 23, true))
        assertEquals(listOf(challenge), started)
    }

    @Test
    fun proofMustFitOneWriteOfTheNegotiatedMtu() {
        // The payload is the MTU minus 3, so 23 gives 20, and it never goes below 0.
        assertEquals(20, DigitalKeyProtocol.maxWritePayload(23))
        assertEquals(0, DigitalKeyProtocol.maxWritePayload(2))
        // At MTU 512 the limit is 509 bytes: 510 is too long, and an empty proof never fits.
        assertTrue(DigitalKeyProtocol.proofFitsSingleWrite(509, 512))
        assertFalse(DigitalKeyProtocol.proofFitsSingleWrite(510, 512))
        assertFalse(DigitalKeyProtocol.proofFitsSingleWrite(0, 512))
    }

    @Test
    fun proofJsonAcceptsOnlyFieldsThatNeedNoEscaping() {
        val id = "PHONE-" + "A".repeat(32)
        val nonce = "b".repeat(32)
        // Signature bytes 10 and −1 become lowercase hex 0aff. An id with a quote, an uppercase
        // nonce or an empty signature throws.
        assertEquals(
            "{\"credential_id\":\"$id\",\"nonce\":\"$nonce\",\"timestamp\":17,\"signature\":\"0aff\"}",
            DigitalKeyProtocol.proofJson(id, nonce, 17, byteArrayOf(10, -1)),
        )
        assertThrows(IllegalArgumentException::class.java) { DigitalKeyProtocol.proofJson("PHONE-\"", nonce, 1, byteArrayOf(1)) }
        assertThrows(IllegalArgumentException::class.java) { DigitalKeyProtocol.proofJson(id, nonce.uppercase(), 1, byteArrayOf(1)) }
        assertThrows(IllegalArgumentException::class.java) { DigitalKeyProtocol.proofJson(id, nonce, 1, ByteArray(0)) }
    }

    @Test
    fun dispatcherCommitsValidatesAndAuthenticatesInOrderOrFails() {
        val calls = mutableListOf<String>()
        // The executor logs and then runs inline, so its position in calls shows that every
        // callback runs inside it.
        val dispatcher = AuthCallbackDispatcher(Executor { calls += "executor"; it.run() })
        fun dispatch(value: String, negotiated: Boolean) = dispatcher.dispatchValidatedChallenge(
            value.toByteArray(), 185, negotiated,
            commitChallenge = { calls += "commit $it" },
            markValid = { calls += "valid" },
            requestAuthentication = { calls += "authenticate" },
            fail = { calls += "fail $it" },
        )
        dispatch(challenge, true)
        assertEquals(listOf("executor", "commit $challenge", "valid", "authenticate"), calls)
        calls.clear()
        // Failures go through the executor too. Only fail is called, with the message of the first
        // check that fails.
        dispatch(challenge, false)
        dispatch("short", true)
        assertEquals(
            listOf(
                "executor", "fail MTU-Aushandlung nicht erfolgreich abgeschlossen",
                "executor", "fail Challengeformat ungueltig",
            ),
            calls,
        )
    }
}
