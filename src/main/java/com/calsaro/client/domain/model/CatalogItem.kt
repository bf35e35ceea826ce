/*
 * Holds one catalogue entry, keeping the price and its label as text.
 */
package com.calsaro.client.domain.model

data class CatalogItem(
    val name: String,
    val category: String,
    val description: String,
    val unit: String,
    val price: String,
    val priceLabel: String
)
