/*
 * Starts the main activity, checks that all six tab labels exist, and checks that tapping Profile
 * opens the client profile screen.
 */
package com.calsaro.client

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun startsWithSixTabsAndOpensTheProfile() {
        listOf("Главная", "Акции", "Каталог", "Корзина", "Разделы", "Профиль").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        rule.onNodeWithText("Профиль").performClick()
        rule.onNodeWithText("Профиль клиента").assertExists()
    }
}
