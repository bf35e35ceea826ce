/*
 * Calls the profile feature's suspend functions directly, each under runBlocking against the test
 * backend, with plain mutable states in place of a screen. The tests then check what the functions
 * left in those states and in the profile preferences. The shared step, notice, error and busy
 * states start as EMAIL, null, null and true. The last test checks ProfileAuthStep's pure mapping
 * from flags to steps, with no calls to the backend.
 */
package com.calsaro.client

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.calsaro.client.domain.profile.ProfileAuthStep
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import com.calsaro.client.feature.profile.changeAccessCode
import com.calsaro.client.feature.profile.endProfileSession
import com.calsaro.client.feature.profile.loadProfile
import com.calsaro.client.feature.profile.sendEmailCode
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileUseCaseFunctionsTest : BackendTest() {
    /**
     * The profile preferences that the functions write the signed-in email to, and clear it from.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("profile", Context.MODE_PRIVATE)
    private val step = mutableStateOf(ProfileAuthStep.EMAIL)
    private val notice = mutableStateOf<String?>(null)
    private val error = mutableStateOf<String?>(null)
    /**
     * busy starts true, so a false value afterwards shows that the function reset it.
     */
    private val busy = mutableStateOf(true)

    @Test
    fun sendEmailCodeMovesAKnownAddressToLoginAndANewOneToRegistration() = runBlocking {
        backend.register("known@example.com", "24680")
        // The known address has a trailing space and still leads to LOGIN, so the input is trimmed
        // before the check.
        sendEmailCode(mutableStateOf("known@example.com "), step, notice, error, busy)
        assertEquals(ProfileAuthStep.LOGIN, step.value)
        sendEmailCode(mutableStateOf("new@example.com"), step, notice, error, busy)
        // The same step state moves on to VERIFY_REGISTER for an unknown address.
        assertEquals(ProfileAuthStep.VERIFY_REGISTER, step.value)
        assertEquals("Код отправлен на почту. Проверьте также папку «Спам».", notice.value)
        // The code mailed to the new address is exactly five digits.
        assertTrue(backend.lastCode("new@example.com")!!.matches(Regex("\\d{5}")))
        assertFalse(busy.value)
    }

    @Test
    fun loadProfileHandsOnTheProfileOrShowsTheServersError() = runBlocking {
        backend.register("anna@example.com", "24680")
        var handedOn: String? = null
        // Spaces on both sides of the address; the preferences get the trimmed form.
        loadProfile({ handedOn = it }, prefs, mutableStateOf(" anna@example.com "), mutableStateOf("24680"), error, busy)
        assertEquals("anna@example.com", JSONObject(handedOn!!).getJSONObject("customer").getString("email"))
        assertEquals("anna@example.com", prefs.getString("email", null))

        handedOn = null
        // Reset between calls, so the assertions that follow reflect only the second call.
        busy.value = true
        loadProfile({ handedOn = it }, prefs, mutableStateOf("anna@example.com"), mutableStateOf("11111"), error, busy)
        assertNull(handedOn)
        // With a wrong code nothing is handed on, and the server's error text lands in error.
        assertEquals("Неверный код доступа.", error.value)
        assertFalse(busy.value)
    }

    @Test
    fun endProfileSessionSignsOutLocallyWhenTheServerRefuses() = runBlocking {
        // Seeds a remembered email so the test can see it removed.
        prefs.edit().putString("email", "anna@example.com").apply()
        var handedOn: String? = "signed in"
        val email = mutableStateOf("anna@example.com")
        step.value = ProfileAuthStep.LOGIN
        // The server refuses the session token no-such-session, and the local sign-out still goes
        // ahead.
        endProfileSession({ handedOn = it }, prefs, "no-such-session", step, email, mutableStateOf("24680"), busy, error, notice)
        assertNull(handedOn)
        assertNull(prefs.getString("email", null))
        assertEquals(ProfileAuthStep.EMAIL, step.value)
        assertEquals("", email.value)
        // The error reports a local sign-out whose server revocation was not confirmed, and notice
        // stays null.
        assertTrue(error.value!!.startsWith("Вы вышли из профиля на устройстве, но сервер не подтвердил отзыв сессии"))
        assertNull(notice.value)
    }

    @Test
    fun changeAccessCodeLeavesTheNewCodeWorking() = runBlocking {
        backend.register("anna@example.com", "24680")
        val code = mutableStateOf("24680")
        val changing = mutableStateOf(true)
        val fileNotice = mutableStateOf("")
        val fileError = mutableStateOf("")
        var handedOn = ""
        // code holds the current code and should take the new one; changing starts true and should
        // end false.
        changeAccessCode(
            mutableStateOf("13579"), mutableStateOf("anna@example.com"), mutableStateOf("24680"), fileNotice, code,
            mutableStateOf("13579"), fileError, changing, { handedOn = it }, prefs,
        )
        assertEquals("", fileError.value)
        assertEquals("13579", code.value)
        assertFalse(changing.value)
        // The profile handed on carries a fresh, non-blank sessionToken.
        assertTrue(JSONObject(handedOn).getString("sessionToken").isNotBlank())
        assertEquals("anna@example.com", defaultProfileAuthUseCases.orderAccess("anna@example.com", "13579").getJSONObject("customer").getString("email"))
    }

    @Test
    fun profileAuthStepsFollowTheFlags() {
        // When verification is required, an existing profile goes to VERIFY_EXISTING; otherwise
        // existence picks LOGIN or VERIFY_REGISTER.
        assertEquals(ProfileAuthStep.VERIFY_EXISTING, ProfileAuthStep.fromEmailCheck(requiresEmailVerification = true, profileExists = true))
        assertEquals(ProfileAuthStep.LOGIN, ProfileAuthStep.fromEmailCheck(requiresEmailVerification = false, profileExists = true))
        assertEquals(ProfileAuthStep.VERIFY_REGISTER, ProfileAuthStep.fromEmailCheck(requiresEmailVerification = false, profileExists = false))
        // After verification, a reset on a confirmed profile goes to LOGIN, a reset without one
        // goes to RESET, and a plain verification goes to REGISTER.
        assertEquals(ProfileAuthStep.LOGIN, ProfileAuthStep.afterEmailVerification(resetRequested = true, existingProfileConfirmed = true))
        assertEquals(ProfileAuthStep.RESET, ProfileAuthStep.afterEmailVerification(resetRequested = true, existingProfileConfirmed = false))
        assertEquals(ProfileAuthStep.REGISTER, ProfileAuthStep.afterEmailVerification(resetRequested = false, existingProfileConfirmed = false))
    }
}
