/*
 * Sends a new profile registration through the shared use cases, reading the Compose state values
 * at call time.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import org.json.JSONObject

/**
 * Email, name and phone are trimmed before sending, while the chosen code and token are passed
 * unchanged.
 */
internal suspend fun registerProfileCall(
    chosenCode: String,
    email: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    token: MutableState<String>,
): JSONObject =
    defaultProfileAuthUseCases.registerProfile(
        email = email.value.trim(),
        name = name.value.trim(),
        phone = phone.value.trim(),
        code = chosenCode,
        token = token.value,
    )
