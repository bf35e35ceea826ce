/*
 * Holds one section's title, subtitle, body text and kind, all required strings.
 */
package com.calsaro.client

internal data class CompanySection(
    val title: String,
    val subtitle: String,
    val body: String,
    val kind: String,
)
