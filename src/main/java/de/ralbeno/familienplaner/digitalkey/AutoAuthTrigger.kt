package de.ralbeno.familienplaner.digitalkey

/**
 * What started an automatic reader connection; only logged by name.
 */
enum class AutoAuthTrigger {
    OTHER,
    PENDING_INTENT_FIRST_MATCH,
}
