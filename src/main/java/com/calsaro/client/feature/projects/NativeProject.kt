package com.calsaro.client.feature.projects

/**
 * The building block of the product showcase: one project card.
 */
internal data class NativeProject(
    val id: String,
    val name: String,
    val category: String,
    val slogan: String,
    val summary: String,
    val path: String,
)
