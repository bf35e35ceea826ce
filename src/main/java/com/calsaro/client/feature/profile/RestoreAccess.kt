/*
 * Restores access with a new code. The reset request runs on the IO dispatcher. On success, its
 * message becomes the notice, the new code is kept in code, and the form returns to the login
 * step.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState

import com.calsaro.client.domain.profile.ProfileAuthStep

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun restoreAccess(
    newCode: MutableState<String>,
    email: MutableState<String>,
    token: MutableState<String>,
    notice: MutableState<String>,
    code: MutableState<String>,
    registerCodeConfirm: MutableState<String>,
    mailCode: MutableState<String>,
    step: MutableState<ProfileAuthStep>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Captured before the request, so the stored code matches the one that was sent.
        val chosen = newCode.value
        val message = withContext(Dispatchers.IO) {
            resetAccessCodeRequest(email, token, chosen)
        }
        notice.value = message
        code.value = chosen
        newCode.value = ""
        registerCodeConfirm.value = ""
        mailCode.value = ""
        token.value = ""
        step.value = ProfileAuthStep.LOGIN
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось восстановить доступ."
    } finally {
        busy.value = false
    }
}
