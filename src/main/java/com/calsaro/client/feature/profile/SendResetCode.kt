/*
 * Requests a reset code for the trimmed email on the IO dispatcher, then moves to the reset
 * verification step and shows the response message or a fallback.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.profile.ProfileAuthStep
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendResetCode(
    email: MutableState<String>,
    step: MutableState<ProfileAuthStep>,
    mailCode: MutableState<String>,
    token: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val resp = withContext(Dispatchers.IO) {
            defaultProfileAuthUseCases.requestCodeReset(email.value.trim())
        }
        step.value = ProfileAuthStep.VERIFY_RESET
        // Blanks the code and token fields so the verify step starts empty.
        mailCode.value = ""
        token.value = ""
        notice.value = resp.optString(
            "message",
            "Если профиль существует, письмо отправлено."
        )
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось отправить код восстановления."
    } finally {
        // Cleared in finally so the button unlocks after both success and failure.
        busy.value = false
    }
}
