/*
 * Exposes only the profile and authentication subset of the email-code flow: code requests,
 * verification, registration, code reset and change, profile update, access ordering and logout.
 * Each method forwards to the injected CommercialRepository unchanged, with the same signatures as
 * the matching methods in CommercialUseCases.
 */
package com.calsaro.client.domain.usecase

import com.calsaro.client.data.repository.CommercialRepository
import com.calsaro.client.data.repository.DefaultCommercialRepository
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state besides the injected repository, so instances can be shared.
 */
class ProfileAuthUseCases(private val repository: CommercialRepository) {
    fun requestEmailCode(email: String): JSONObject = repository.requestEmailCode(email)

    fun verifyEmail(email: String, code: String): JSONObject = repository.verifyEmail(email, code)

    fun registerProfile(email: String, name: String, phone: String, code: String, token: String): JSONObject =
        repository.registerProfile(email, name, phone, code, token)

    fun requestCodeReset(email: String): JSONObject = repository.requestCodeReset(email)

    fun resetAccessCode(email: String, token: String, newCode: String): String =
        repository.resetAccessCode(email, token, newCode)

    fun updateProfile(email: String, code: String, name: String, displayName: String, dateOfBirth: String): JSONObject =
        repository.updateProfile(email, code, name, displayName, dateOfBirth)

    /**
     * The null default for sessionToken is forwarded as is.
     */
    fun orderAccess(email: String, code: String, sessionToken: String? = null): JSONObject =
        repository.orderAccess(email, code, sessionToken)

    /**
     * Declares JSONException so Java callers see it; Kotlin does not enforce it.
     */
    @Throws(JSONException::class)
    fun logout(sessionToken: String) {
        repository.orderLogout(sessionToken)
    }

    fun changeCode(email: String, currentCode: String, newCode: String): String =
        repository.changeCode(email, currentCode, newCode)
}

/**
 * Constructs its own DefaultCommercialRepository, separate from the instance behind
 * defaultCommercialUseCases.
 */
val defaultProfileAuthUseCases = ProfileAuthUseCases(DefaultCommercialRepository())
