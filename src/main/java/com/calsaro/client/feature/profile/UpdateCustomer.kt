/*
 * Passes the edited profile fields and the confirmation code to the update use case and returns
 * its JSON response; email and the name fields are trimmed, while the code and birth date go as
 * entered, and no dispatcher switch happens here.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState

import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases

import org.json.JSONObject

private suspend fun updateCustomer(
    email: MutableState<String>,
    profileConfirmCode: MutableState<String>,
    profileNameEdit: MutableState<String>,
    profileDisplayNameEdit: MutableState<String>,
    profileBirthDateEdit: MutableState<String>,
): JSONObject = defaultProfileAuthUseCases.updateProfile(
    email = email.value.trim(),
    code = profileConfirmCode.value,
    name = profileNameEdit.value.trim(),
    displayName = profileDisplayNameEdit.value.trim(),
    dateOfBirth = profileBirthDateEdit.value,
)
