/*
 * Reloads the profile history by running orderSessionToken on the IO dispatcher with the data and
 * the email and code states, then hands its JSON string to the caller.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun refreshProfileHistory(
    onProfileJsonChange: (String?) -> Unit,
    data: JSONObject,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    noticeState: MutableState<String?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    // Any exception becomes the error text. The finally block only clears the busy flag, on
    // success and on failure alike; it never sets it.
    try {
        val json = withContext(Dispatchers.IO) {
            orderSessionToken(data, emailState, codeState)
        }
        onProfileJsonChange(json)
        noticeState.value = "История профиля обновлена."
    } catch (e: Exception) {
        errorState.value = e.message ?: "Не удалось обновить историю. Проверьте подключение."
    } finally {
        busyState.value = false
    }
}
