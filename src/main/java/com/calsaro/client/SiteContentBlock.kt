/*
 * Holds one content block tagged by kind, and every other field defaults to an empty string.
 */
package com.calsaro.client

internal data class SiteContentBlock(
    val kind: String,
    val text: String = "",
    val imageUrl: String = "",
    val alt: String = "",
    val actionUrl: String = "",
)
