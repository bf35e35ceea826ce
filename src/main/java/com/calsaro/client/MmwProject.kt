/*
 * Describes a project with plain text fields, where stage falls back to a fixed default string.
 */
package com.calsaro.client

internal data class MmwProject(
    val name: String,
    val slogan: String,
    val category: String,
    val description: String,
    val stage: String = "Концепция · проект не запущен",
)
