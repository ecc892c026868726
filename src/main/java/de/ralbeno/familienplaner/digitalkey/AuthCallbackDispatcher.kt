package de.ralbeno.familienplaner.digitalkey

import java.util.concurrent.Executor

/**
 * Judges a received challenge on the auth executor. A valid one is committed, marked valid and
 * then authenticated, in that order; a rejected one goes to fail with the protocol's message.
 */
class AuthCallbackDispatcher(private val executor: Executor) {
    fun dispatchValidatedChallenge(
        challengeBytes: ByteArray,
        negotiatedMtu: Int,
        mtuNegotiated: Boolean,
        commitChallenge: (String) -> Unit,
        markValid: () -> Unit,
        requestAuthentication: () -> Unit,
        fail: (String) -> Unit,
    ) {
        executor.execute {
            DigitalKeyProtocol.dispatchChallengeForAutoAuth(challengeBytes, negotiatedMtu, mtuNegotiated) { challenge ->
                commitChallenge(challenge)
                markValid()
                requestAuthentication()
            }?.let(fail)
        }
    }
}
