/*
 * Trades the entered email and code for a profile on the IO dispatcher, passes it on as a string
 * and saves the trimmed email; any failure becomes the error text.
 */
package com.calsaro.client.feature.profile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadProfile(
    onProfileJsonChange: (String?) -> Unit,
    profilePrefs: SharedPreferences,
    email: MutableState<String>,
    code: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val profile = withContext(Dispatchers.IO) {
            defaultProfileAuthUseCases.orderAccess(email.value.trim(), code.value)
        }
        onProfileJsonChange(profile.toString())
        // Runs only after a successful call, so a failed attempt never overwrites the stored
        // email.
        profilePrefs.edit().putString("email", email.value.trim()).apply()
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось открыть профиль."
    } finally {
        busy.value = false
    }
}
