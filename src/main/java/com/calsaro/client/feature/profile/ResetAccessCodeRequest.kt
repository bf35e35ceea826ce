package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState

import com.calsaro.client.domain.usecase.getDefaultProfileAuthUseCases

internal suspend fun resetAccessCodeRequest(
    email: MutableState<String>,
    token: MutableState<String>,
    chosenCode: String,
): String = getDefaultProfileAuthUseCases().resetAccessCode(
    email = email.value.trim(),
    verificationCode = token.value,
    newAccessCode = chosenCode,
)
