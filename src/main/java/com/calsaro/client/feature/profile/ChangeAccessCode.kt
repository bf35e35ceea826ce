/*
 * Changes the account access code, then requests access again with the new code and passes the
 * result, as a string, to onProfileJsonChange. Both calls run one after the other on the IO
 * dispatcher. Only if both succeed is the trimmed email saved to profilePrefs, the notice set and
 * the three code inputs cleared. Any exception's message, or a fixed fallback, goes to error, and
 * changingCode returns to false in every case.
 */
package com.calsaro.client.feature.profile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun changeAccessCode(
    replacementCode: MutableState<String>,
    email: MutableState<String>,
    currentCodeForChange: MutableState<String>,
    notice: MutableState<String>,
    code: MutableState<String>,
    replacementCodeConfirm: MutableState<String>,
    error: MutableState<String>,
    changingCode: MutableState<Boolean>,
    onProfileJsonChange: (String) -> Unit,
    profilePrefs: SharedPreferences,
) {
    try {
        // Read once before suspending, so the change, the new access request and code.value all
        // use the same code even if the input is edited meanwhile.
        val newAccessCode = replacementCode.value
        val message =
            withContext(Dispatchers.IO) {
                defaultProfileAuthUseCases.changeCode(
                    email = email.value.trim(),
                    currentCode = currentCodeForChange.value,
                    newCode = newAccessCode,
                )
            }
        val refreshed =
            withContext(Dispatchers.IO) {
                defaultProfileAuthUseCases.orderAccess(
                    email = email.value.trim(),
                    code = newAccessCode,
                )
            }
        onProfileJsonChange(refreshed.toString())
        profilePrefs.edit()
            .putString("email", email.value.trim())
            .apply()
        notice.value = "$message Предыдущие сессии завершены; новый сеанс активен."
        code.value = newAccessCode
        currentCodeForChange.value = ""
        replacementCode.value = ""
        replacementCodeConfirm.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось изменить код доступа."
    } finally {
        changingCode.value = false
    }
}
