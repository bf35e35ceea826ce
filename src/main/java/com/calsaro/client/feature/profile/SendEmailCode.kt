/*
 * Requests an email code for the trimmed address on the IO dispatcher. The response's two flags go
 * through ProfileAuthStep.fromEmailCheck to choose the next auth step, and the notice text follows
 * from that step.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.profile.ProfileAuthStep
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendEmailCode(
    emailState: MutableState<String>,
    stepState: MutableState<ProfileAuthStep>,
    noticeState: MutableState<String?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    try {
        val response = withContext(Dispatchers.IO) {
            defaultProfileAuthUseCases.requestEmailCode(emailState.value.trim())
        }
        // optBoolean yields false for a missing key, so a response lacking either flag still
        // produces a step.
        stepState.value = ProfileAuthStep.fromEmailCheck(
            response.optBoolean("requiresEmailVerification"),
            response.optBoolean("profileExists")
        )
        // Only VERIFY_EXISTING and LOGIN get their own text; every other step gets the code-sent
        // notice.
        noticeState.value = when (stepState.value) {
            ProfileAuthStep.VERIFY_EXISTING ->
                "Найден существующий профиль. Подтвердите почту, чтобы сохранить его и войти с прежним кодом доступа."
            ProfileAuthStep.LOGIN -> "Профиль найден. Введите действующий пятизначный код."
            else -> "Код отправлен на почту. Проверьте также папку «Спам»."
        }
    } catch (e: Exception) {
        // A failed request leaves the step unchanged, and busy is cleared in finally on both
        // paths.
        errorState.value = e.message ?: "Не удалось отправить код."
    } finally {
        busyState.value = false
    }
}
