/*
 * Sends the trimmed email, the token as typed and the chosen new code to the reset use case, and
 * returns the string it gives back.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState

import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases

internal suspend fun resetAccessCodeRequest(
    email: MutableState<String>,
    token: MutableState<String>,
    chosenCode: String,
): String = defaultProfileAuthUseCases.resetAccessCode(
    email = email.value.trim(),
    token = token.value,
    newCode = chosenCode,
)
