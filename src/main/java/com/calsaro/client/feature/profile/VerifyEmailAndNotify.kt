/*
 * Checks an emailed code off the main thread, then moves the profile sign-in flow to its next step
 * by writing shared Compose state. An existing profile goes back to login, and otherwise the
 * returned token leads to reset or new-profile entry.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.profile.ProfileAuthStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun verifyEmailAndNotify(
    existingProfile: Boolean,
    reset: Boolean,
    email: MutableState<String>,
    mailCode: MutableState<String>,
    token: MutableState<String>,
    step: MutableState<ProfileAuthStep>,
    code: MutableState<String>,
    notice: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = withContext(Dispatchers.IO) { verifyEmailCall(email, mailCode) }
        // This branch needs both the caller's flag and the reply's existingProfile field. It then
        // clears the token and code, so login uses the old code.
        if (existingProfile && result.optBoolean("existingProfile")) {
            token.value = ""
            step.value = ProfileAuthStep.LOGIN
            code.value = ""
            notice.value = "Почта подтверждена для существующего профиля. Войдите с прежним пятизначным кодом; повторная регистрация не нужна."
            return
        }
        token.value = result.optString("token")
        // A blank token throws, so the catch shows its message and the step stays as it was.
        if (token.value.isBlank()) throw IllegalStateException("Не удалось подтвердить email. Запросите новый код.")
        step.value = ProfileAuthStep.afterEmailVerification(resetRequested = reset, existingProfileConfirmed = false)
        notice.value =
            if (reset) {
                "Почта подтверждена. Задайте новый код доступа."
            } else {
                "Почта подтверждена. Заполните данные нового профиля."
            }
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось подтвердить email."
    } finally {
        // busy is cleared on every path, including the early return.
        busy.value = false
    }
}
