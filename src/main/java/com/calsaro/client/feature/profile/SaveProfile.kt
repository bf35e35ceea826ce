/*
 * Sends the edited name, display name and birth date, confirmed by profileConfirmCode, to the
 * profile update use case on the IO dispatcher. The returned customer is stored under "customer"
 * in data, changing the caller's object, and the whole object's text goes to onProfileJsonChange.
 * Then the confirm code and age check are cleared and a notice is shown. Failures set error, and
 * busy is reset to false either way.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun saveProfile(
    data: JSONObject,
    onProfileJsonChange: (String) -> Unit,
    email: MutableState<String>,
    profileConfirmCode: MutableState<String>,
    profileNameEdit: MutableState<String>,
    profileDisplayNameEdit: MutableState<String>,
    profileBirthDateEdit: MutableState<String>,
    ageConfirmed: MutableState<Boolean>,
    notice: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val customer = withContext(Dispatchers.IO) {
            defaultProfileAuthUseCases.updateProfile(
                email = email.value,
                code = profileConfirmCode.value,
                displayName = profileDisplayNameEdit.value,
                dateOfBirth = profileBirthDateEdit.value,
                name = profileNameEdit.value,
            )
        }
        data.put("customer", customer)
        onProfileJsonChange(data.toString())
        profileConfirmCode.value = ""
        ageConfirmed.value = false
        notice.value = "Данные профиля сохранены."
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось сохранить профиль."
    } finally {
        busy.value = false
    }
}
