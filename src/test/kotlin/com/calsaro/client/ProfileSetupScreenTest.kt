/*
 * Composes ProfileScreen on its own in the activity, with no client token and a callback that
 * ignores token changes. The tests walk its locally checked steps: the email format check, two
 * code confirmations in a row, and the settings form that compares the new codes. Each assertion
 * follows its action directly, with no wait for a backend answer.
 */
package com.calsaro.client

import androidx.compose.ui.Modifier
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.calsaro.client.feature.profile.ProfileScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileSetupScreenTest : AppTest() {
    // The second profile screen composed alone, in place of the app.
    private fun showScreen() = rule.activityRule.scenario.onActivity {
        // Replacing the content removes the app's tabs, so labels such as Email match only this
        // screen's fields.
        it.setContent { ProfileScreen(Modifier, clientToken = null, onClientTokenChange = {}) }
    }

    private fun enter(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    @Test
    fun localStepsLeadFromTheEmailToTheNameStep() {
        showScreen()
        rule.onNodeWithText("Email").performTextInput("abc")
        // The IME action submits the field, and that submission triggers the format check on abc.
        rule.onNodeWithText("Email").performImeAction()
        rule.onNodeWithText("Введите корректный email, например name@example.com.").assertExists()

        // Replacement overwrites abc, whereas performTextInput would append to it.
        rule.onNodeWithText("Email").performTextReplacement("anna@example.com")
        rule.onNodeWithText("Отправить код").performClick()
        rule.onNodeWithText("Проверьте почту.").assertExists()
        // The first confirmation leads to a second mail check prompt, and the second confirmation
        // leads to the data step.
        enter("Пятизначный код", "12345")
        rule.onNodeWithText("Подтвердить").performClick()
        rule.onNodeWithText("Проверьте письмо.").assertExists()
        enter("Пятизначный код", "54321")
        rule.onNodeWithText("Подтвердить").performClick()
        rule.onNodeWithText("Заполните данные.").assertExists()
    }

    @Test
    fun settingsRefuseMismatchingNewCodes() {
        showScreen()
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Сменить код доступа", substring = true).performClick()
        enter("Текущий код", "11111")
        enter("Новый код", "22222")
        enter("Повторите новый код", "33333")
        // The button can lie below the three fields, so it is scrolled into view before the click.
        rule.onNodeWithText("Создать подтверждение").performScrollTo().performClick()
        // 22222 and 33333 differ, so the form refuses with the mismatch message.
        rule.onNodeWithText("Новые коды не совпадают.").assertExists()
    }
}
