package com.calsaro.client.feature.profile

import com.calsaro.client.data.remote.requestJson
import org.json.JSONObject

/**
 * One request to <base>api/profile: the action with the e-mail and code, and whatever else that
 * action needs.
 */
data class ProfileRequest(
    val action: String,
    val email: String,
    val code: String,
    val newCode: String = "",
    val verificationToken: String = "",
    val sessionToken: String = "",
    val customer: JSONObject? = null,
)

/** Blocking; returns the JSON answer whatever the HTTP status. */
fun postProfile(request: ProfileRequest): JSONObject = requestJson(
    "api/profile",
    JSONObject()
        .put("action", request.action)
        .put("email", request.email)
        .put("code", request.code)
        .put("newCode", request.newCode)
        .put("verificationToken", request.verificationToken)
        .put("sessionToken", request.sessionToken)
        .put("customer", request.customer ?: JSONObject()),
)
