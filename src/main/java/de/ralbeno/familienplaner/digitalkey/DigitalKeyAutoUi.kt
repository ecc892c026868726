/*
 * Turns a snapshot, plus whether an association and a credential exist, into the four display
 * strings of the key screen. It keeps no state and reads only its arguments.
 */
package de.ralbeno.familienplaner.digitalkey

object DigitalKeyAutoUi {
    fun render(
        snapshot: AutoUnlockSnapshot,
        associationExists: Boolean,
        credentialExists: Boolean,
    ): DigitalKeyAutoView {
        val keyHeadline = if (credentialExists) "✓ Hausschlüssel eingerichtet" else "Digitaler Hausschlüssel"
        val keyDetails = if (credentialExists) "Sicherer Geräteschlüssel: ✓ Vorhanden"
        else "Dieses Smartphone ist noch nicht als Hausschlüssel eingerichtet."
        // The order matters: a missing association wins over disabled, and disabled wins over
        // ERROR, so a disabled snapshot in ERROR shows "Nicht eingerichtet".
        val automaticStatus = when {
            !associationExists -> "⚠ Reader-Verknüpfung erforderlich"
            !snapshot.enabled -> "○ Nicht eingerichtet"
            snapshot.state == PresenceState.ERROR -> "❌ ${snapshot.status}"
            else -> "✓ Aktiv\n${snapshot.status}"
        }
        // This uses only the state, whatever enabled or the association say; ABSENT,
        // NOT_CONFIGURED and any other state not listed fall to "Nicht in Reichweite".
        val doorStatus = when (snapshot.state) {
            PresenceState.PRESENT -> "◌ Haustür erkannt"
            PresenceState.AUTHENTICATING -> "🔐 Identität wird geprüft …"
            PresenceState.AUTHENTICATED -> "✓ Authentifizierung an Reader gesendet\n" +
                "Die grüne LED am Reader bestätigt die Zutrittsfreigabe."
            PresenceState.PRESENT_COOLDOWN -> "○ Reader erkannt – erneute Authentifizierung wartet auf neue Annäherung"
            PresenceState.ERROR -> "❌ Fehler\n${snapshot.status}"
            else -> "○ Nicht in Reichweite"
        }
        return DigitalKeyAutoView(keyHeadline, keyDetails, automaticStatus, doorStatus)
    }
}
