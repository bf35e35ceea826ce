package com.calsaro.client.feature.content

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content of the button that leads back to the list of all sections.
 */
object AllSectionsButton {
    /**
     * Kept in an object so every use of the back button shares one lambda instance.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "← Все разделы")
    }
}
