/*
 * Three outcomes of setting up automation: active, association still required, or error.
 */
package de.ralbeno.familienplaner.digitalkey

enum class AutoSetupResult { ACTIVE, ASSOCIATION_REQUIRED, ERROR }
