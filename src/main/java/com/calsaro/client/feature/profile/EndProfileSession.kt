/*
 * Signs the user out of the profile. The server logout runs on the IO dispatcher; the profile
 * JSON, the stored email and all the passed form states are then reset on the caller's context.
 */
package com.calsaro.client.feature.profile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.profile.ProfileAuthStep
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun endProfileSession(
    onProfileJsonChange: (String?) -> Unit,
    profilePrefs: SharedPreferences,
    activeSessionToken: String,
    stepState: MutableState<ProfileAuthStep>,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>
) {
    // Server-side logout failure is captured, not thrown; local sign-out proceeds regardless.
    val serverLogoutError = withContext(Dispatchers.IO) {
        // A blank token skips the server call and counts as success, so the notice is shown rather
        // than the error.
        if (activeSessionToken.isBlank()) {
            null
        } else {
            runCatching { defaultProfileAuthUseCases.logout(activeSessionToken) }.exceptionOrNull()
        }
    }
    onProfileJsonChange(null)
    // Removes only the "email" key and leaves other keys in these prefs; apply() writes
    // asynchronously.
    profilePrefs.edit().remove("email").apply()
    stepState.value = ProfileAuthStep.EMAIL
    emailState.value = ""
    codeState.value = ""
    busyState.value = false
    // Error and notice exclude each other: on failure only the error is set, on success only the
    // notice. A failure whose message is null leaves both null.
    errorState.value =
        serverLogoutError?.message?.let { "Вы вышли из профиля на устройстве, но сервер не подтвердил отзыв сессии: $it" }
    noticeState.value = if (serverLogoutError == null) "Сеанс завершён." else null
}
