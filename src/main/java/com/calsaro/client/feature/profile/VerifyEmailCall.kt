/*
 * Sends the trimmed email and the untrimmed mail code to the shared verifyEmail use case and
 * returns its JSON reply.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import org.json.JSONObject

internal suspend fun verifyEmailCall(email: MutableState<String>, mailCode: MutableState<String>): JSONObject =
    defaultProfileAuthUseCases.verifyEmail(
        email = email.value.trim(),
        code = mailCode.value,
    )
