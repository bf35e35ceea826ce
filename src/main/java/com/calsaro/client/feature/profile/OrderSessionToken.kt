/*
 * Requests access with the trimmed email, the current code and the sessionToken read from data,
 * and returns the result's string form; unlike its neighbours it does not switch dispatcher.
 */
package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import org.json.JSONObject

fun orderSessionToken(
    data: JSONObject,
    email: MutableState<String>,
    code: MutableState<String>,
): String = defaultProfileAuthUseCases.orderAccess(
    email = email.value.trim(),
    code = code.value,
    sessionToken = data.optString("sessionToken"),
).toString()
