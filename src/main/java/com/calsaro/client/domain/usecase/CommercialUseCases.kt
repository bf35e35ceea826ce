/*
 * Gives callers one entry point for catalog loading, inquiry submission and the email-code account
 * flow, all backed by a CommercialRepository. Each method passes its arguments through unchanged
 * and returns the repository's result as is. No validation, caching or retry is added here. The
 * injected repository is the only state, and the top-level default instance binds it to
 * DefaultCommercialRepository.
 */
package com.calsaro.client.domain.usecase

import com.calsaro.client.data.repository.CommercialRepository
import com.calsaro.client.data.repository.DefaultCommercialRepository
import com.calsaro.client.domain.model.CatalogItem
import org.json.JSONException
import org.json.JSONObject

/**
 * Takes the repository as a constructor argument, so any CommercialRepository implementation,
 * including a test double, can sit behind these methods.
 */
class CommercialUseCases(private val repository: CommercialRepository) {
    fun loadCatalog(): List<CatalogItem> = repository.catalog()

    fun submitInquiry(
        name: String,
        phone: String,
        email: String,
        organization: String,
        message: String,
    ): String = repository.sendInquiry(name, phone, email, organization, message)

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
     * sessionToken defaults to null, so callers without a session can pass only email and code;
     * the null goes to orderAccess unchanged.
     */
    fun orderAccess(email: String, code: String, sessionToken: String? = null): JSONObject =
        repository.orderAccess(email, code, sessionToken)

    /**
     * The annotation declares JSONException for Java callers only, since Kotlin does not check
     * exceptions; the call returns nothing and relies on the repository's side effect.
     */
    @Throws(JSONException::class)
    fun logout(sessionToken: String) {
        repository.orderLogout(sessionToken)
    }

    fun changeCode(email: String, currentCode: String, newCode: String): String =
        repository.changeCode(email, currentCode, newCode)
}

/**
 * Built the first time this file's top-level members are used, then shared by every caller that
 * takes this instance.
 */
val defaultCommercialUseCases = CommercialUseCases(DefaultCommercialRepository())
