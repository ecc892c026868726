/*
 * An immutable value holding a credential's id, PEM public key and hardware-backing flags.
 */
package de.ralbeno.familienplaner.digitalkey

data class DigitalCredential(
    val id: String,
    val publicKeyPem: String,
    val hardwareBacked: Boolean,
    val strongBox: Boolean,
)
