/*
 * Carries the four strings that DigitalKeyAutoUi.render produces for display.
 */
package de.ralbeno.familienplaner.digitalkey

data class DigitalKeyAutoView(
    val keyHeadline: String,
    val keyDetails: String,
    val automaticStatus: String,
    val doorStatus: String,
)
