/*
 * Points to a page by title and path, with hero image defaulting to empty and project to false.
 */
package com.calsaro.client

internal data class SitePageRef(
    val title: String,
    val path: String,
    val heroImage: String = "",
    val project: Boolean = false,
)
