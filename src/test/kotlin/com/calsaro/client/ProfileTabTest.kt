/*
 * Drives the profile tab from end to end against the test backend: enter an email, then log in,
 * register or reset the code, and act on the signed-in profile. The helpers scroll to each field
 * or button and replace its text. Tests wait for the texts that mark each step because requests
 * finish asynchronously. Several tests cross-check the outcome outside the screen, through
 * defaultProfileAuthUseCases, SecureProfileStore or a direct HTTP post. The qualifier sets a 411dp
 * by 1600dp device.
 */
package com.calsaro.client

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.calsaro.client.data.local.SecureProfileStore
import com.calsaro.client.domain.usecase.defaultCommercialUseCases
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ProfileTabTest : AppTest() {
    /**
     * The address and code registered in most tests; code is also signIn's default.
     */
    private val email = "anna@example.com"
    private val code = "24680"

    /** A new access code the stand-in accepts: not simple, not the current one, not the mailed one. */
    private fun newCodeOtherThan(mailed: String?) = if (mailed == "13579") "97531" else "13579"

    /**
     * Replacement rather than input, so typing into a field again, as logIn does after a wrong
     * code, starts from an empty field.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** A shown text, not a field's content. */
    private fun assertShown(text: String) = rule.onNode(hasText(text) and !hasSetTextAction()).assertExists()

    /**
     * Opens the Profile tab and submits the address; the next step depends on whether the backend
     * knows the address.
     */
    private fun enterEmail(address: String = email) {
        rule.onNodeWithText("Профиль").performClick()
        type("Email", address)
        click("Продолжить")
    }

    private fun logIn(accessCode: String) {
        // Waits because the code field appears only after the email check has answered.
        rule.waitForText("Пятизначный код")
        type("Пятизначный код", accessCode)
        click("Войти")
    }

    /**
     * Ends on the sign-out button, whose presence marks a signed-in profile.
     */
    private fun signIn(accessCode: String = code) {
        enterEmail()
        logIn(accessCode)
        rule.waitForText("Выйти из профиля")
    }

    @Test
    fun signsInWithTheCodeAfterAWrongOne() {
        backend.register(email, code)
        enterEmail()
        logIn("11111")
        // After one wrong code the message reports 4 attempts left, and the correct code is still
        // accepted afterwards.
        rule.waitForText("Неверный код. Осталось попыток: 4.")
        logIn(code)
        rule.waitForText("Выйти из профиля")
        rule.onNodeWithText(email).assertExists()
    }

    @Test
    fun registersANewProfileAndSignsInWithItsCode() {
        // An unregistered address leads to the mailed-code step, and the code is read from the
        // backend instead of a mailbox.
        enterEmail()
        rule.waitForText("Код из письма")
        val mailed = backend.lastCode(email)!!
        type("Код из письма", mailed)
        click("Подтвердить email")
        rule.waitForText("Имя клиента")
        // If the mailed code is 13579 the chosen code is 97531; for any other mailed code it is
        // 13579.
        val chosen = newCodeOtherThan(mailed)
        type("Имя клиента", "Ольга")
        type("Телефон", "+380501112233")
        type("Новый код доступа", chosen)
        type("Повторите код", chosen)
        click("Создать профиль")
        // Creating the profile does not sign in; it returns to the code field, so logIn finishes
        // the flow.
        rule.waitForText("Профиль создан. Войдите с новым кодом доступа.")
        logIn(chosen)
        rule.waitForText("Выйти из профиля")
        // assertShown skips editable fields, so the name typed into a field cannot satisfy this
        // check.
        assertShown("Ольга")
    }

    @Test
    fun resetsAForgottenCodeAndSignsInWithTheNewOne() {
        backend.register(email, code)
        enterEmail()
        rule.waitForText("Забыли код?")
        // Forgot code sends a mail code to the registered address and leads through email
        // confirmation to the reset form.
        click("Забыли код?")
        rule.waitForText("Код отправлен на email.")
        val mailed = backend.lastCode(email)!!
        type("Код из письма", mailed)
        click("Подтвердить email")
        rule.waitForText("Сохранить новый код")
        val chosen = newCodeOtherThan(mailed)
        type("Новый код доступа", chosen)
        type("Повторите код", chosen)
        click("Сохранить новый код")
        rule.waitForText("Новый код сохранён. Войдите с ним.")
        logIn(chosen)
        rule.waitForText("Выйти из профиля")
    }

    @Test
    fun savesPersonalDataOnlyWithTheAgeConfirmed() {
        backend.register(email, code)
        signIn()
        type("Имя клиента", "Мария")
        // Saving personal data takes the access code as confirmation, in addition to the age
        // checkbox.
        type("Код доступа для подтверждения", code)
        click("Сохранить личные данные")
        rule.waitForText("Подтвердите, что вам исполнилось 18 лет.")
        // The refused save leaves the stored name Анна on screen.
        assertShown("Анна")

        // onNode requires exactly one match, so the age checkbox must be the only toggleable node.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        click("Сохранить личные данные")
        rule.waitForText("Личные данные сохранены.")
        assertShown("Мария")
        // Reads the name back through the use cases, so the server copy is checked, not just the
        // screen.
        assertEquals("Мария", defaultProfileAuthUseCases.orderAccess(email, code).getJSONObject("customer").getString("name"))
    }

    @Test
    fun changesTheCodeSoOnlyTheNewOneLogsIn() {
        backend.register(email, code)
        signIn()
        type("Текущий код доступа", code)
        type("Новый код доступа", "13579")
        type("Повторите новый код", "13579")
        click("Изменить код доступа")
        rule.waitForText("Код доступа изменён.")
        // Only the new code grants order access now; the old code makes orderAccess throw
        // IOException.
        assertEquals(email, defaultProfileAuthUseCases.orderAccess(email, "13579").getJSONObject("customer").getString("email"))
        assertThrows(IOException::class.java) { defaultProfileAuthUseCases.orderAccess(email, code) }
    }

    @Test
    fun showsNewInquiriesAndOrdersAfterARefresh() {
        backend.register(email, code)
        signIn()
        // One inquiry is sent through the use cases and one order is posted like the site's cart
        // form; both are created outside the app.
        val inquiry = defaultCommercialUseCases.submitInquiry("Анна", "", email, "", "Нужна консультация")
        val order = postOrder("email" to email, "name" to "Анна", "item" to "Консультация", "quantity" to "2")
        // Both answers contain № followed by digits, and group 1 takes the number, so №1001 gives
        // 1001.
        val number = Regex("№(\\d+)")
        click("Обновить")
        rule.waitForText("Заявка №${number.find(order)!!.groupValues[1]}")
        rule.waitForText("Обращение №${number.find(inquiry)!!.groupValues[1]}")
        // Exactly two status lines appear, one for each new record.
        rule.onAllNodesWithText("Статус: Новый").assertCountEquals(2)
    }

    /** Posts the site's cart form to api/order and returns the answer page. */
    private fun postOrder(vararg fields: Pair<String, String>): String {
        // baseUrl is joined to api/order with no separator, so it has to end with a slash.
        val connection = URL(backend.baseUrl() + "api/order").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The body joins k=v pairs with &. Only the values are URL-encoded as UTF-8; the keys are
        // sent as written.
        connection.outputStream.use { out ->
            out.write(fields.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
        }
        // Any answer other than 200 fails the test before the body is read.
        assertEquals(200, connection.responseCode)
        // Reads the whole answer page as text and disconnects only after that.
        return connection.inputStream.bufferedReader().use { it.readText() }.also { connection.disconnect() }
    }

    @Test
    fun signingOutReturnsToTheEmailStepAndForgetsTheProfile() {
        backend.register(email, code)
        signIn()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A signed-in profile is kept in SecureProfileStore, and signing out must clear it.
        assertNotNull(SecureProfileStore.load(context))
        click("Выйти из профиля")
        rule.waitForText("Продолжить")
        assertNull(SecureProfileStore.load(context))
    }

    @Test
    fun staysSignedInAfterTheActivityIsRecreated() {
        backend.register(email, code)
        signIn()
        // Recreation must keep the session; the sign-out button and the email show that it did.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Выйти из профиля")
        rule.onNodeWithText(email).assertExists()
    }

    @Test
    fun stateSavedDuringRequestsRestoresTheirButtonsEnabled() {
        backend.register(email, code)
        signIn()
        val buttons = listOf("Изменить код доступа", "Обновить")
        // Takes the OnClick lambdas of both buttons so the clicks can be fired back to back,
        // without the test rule synchronising between them.
        val clicks = buttons.map { rule.onNodeWithText(it).fetchSemanticsNode().config[SemanticsActions.OnClick].action!! }
        val activity = rule.activity
        // The parcel carries the saved state across the destroyed activity, in the way the system
        // keeps it across process death.
        val saved = Parcel.obtain()
        clicks.forEach { it() }
        // Queued behind the clicks' coroutines: the state is saved, as the system keeps it, while their
        // requests are under way.
        CoroutineScope(mainThread).launch {
            // Saves the instance state and flattens the bundle into the parcel while the two
            // requests are still running.
            Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, it) }.writeToParcel(saved, 0)
        }
        // Lets the queued save and the clicks' requests run to completion.
        rule.waitForIdle()
        // The process ends, and a new one starts the activity from that state.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // Writing left the parcel's position at its end, so it is rewound before the bundle is
        // read back.
        saved.setDataPosition(0)
        // Builds a new MainActivity from the unparcelled bundle, which plays the part of the new
        // process.
        Robolectric.buildActivity(MainActivity::class.java).setup(Bundle.CREATOR.createFromParcel(saved))
        // Both restored buttons must be enabled, so the busy state saved during the requests must
        // not come back.
        buttons.forEach { rule.onNodeWithText(it).performScrollTo().assertIsEnabled() }
    }

    @Test
    fun keepsTheProfileWhenABackgroundRefreshIsRefused() {
        backend.register(email, code)
        signIn()
        // A code change elsewhere ends this session, so the next background refresh is refused.
        defaultProfileAuthUseCases.changeCode(email, code, "13579")
        // Moves the compose clock 60 seconds forward so the background refresh gets its turn.
        rule.mainClock.advanceTimeBy(60_000)
        // The text Клиент ACME-SERVICE must never appear, and Анна stays on screen.
        rule.assertTextNeverShows("Клиент ACME-SERVICE")
        assertShown("Анна")
    }
}
