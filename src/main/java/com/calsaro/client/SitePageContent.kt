/*
 * Bundles a page's title, description and url with its ordered list of content blocks.
 */
package com.calsaro.client

internal data class SitePageContent(
    val title: String,
    val description: String,
    val url: String,
    val blocks: List<SiteContentBlock>,
)
