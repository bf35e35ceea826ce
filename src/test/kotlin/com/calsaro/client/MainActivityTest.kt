package com.calsaro.client

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val backend = startBackend()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun startsWithSixTabsAndOpensTheProfile() {
        listOf("Главная", "Акции", "Каталог", "Корзина", "Разделы", "Профиль").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        rule.onNodeWithText("Профиль").performClick()
        rule.onNodeWithText("Профиль клиента").assertExists()
    }
}
