package com.calsaro.client.feature.projects

/**
 * Brique de vitrine produit : cartes « projets ».
 */
internal data class NativeProject(
    val id: String,
    val name: String,
    val category: String,
    val slogan: String,
    val summary: String,
    val path: String,
)
