/*
 * Registers a new profile: the trimmed form values go to the register use case on the IO
 * dispatcher, and then the form switches to the login step with the chosen code kept and the other
 * inputs cleared.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState

import com.calsaro.client.domain.profile.ProfileAuthStep
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun createProfile(
    newCode: MutableState<String>,
    email: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    token: MutableState<String>,
    code: MutableState<String>,
    step: MutableState<ProfileAuthStep>,
    mailCode: MutableState<String>,
    registerCodeConfirm: MutableState<String>,
    notice: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Read once before suspending, so the code that is sent and the code stored afterwards
        // match even if newCode changes meanwhile.
        val chosen = newCode.value
        val response = withContext(Dispatchers.IO) {
            defaultProfileAuthUseCases.registerProfile(
                email = email.value.trim(),
                name = name.value.trim(),
                phone = phone.value.trim(),
                token = token.value.trim(),
                code = chosen.trim(),
            )
        }
        // Reached only if registration did not throw; email is kept for the login step.
        code.value = chosen
        step.value = ProfileAuthStep.LOGIN
        mailCode.value = ""
        token.value = ""
        name.value = ""
        phone.value = ""
        newCode.value = ""
        registerCodeConfirm.value = ""
        notice.value = response.optString(
            "message",
            "Профиль создан. Войдите с выбранным пятизначным кодом доступа.",
        )
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось создать профиль."
    } finally {
        // Runs on success and failure alike, so busy is always cleared.
        busy.value = false
    }
}
