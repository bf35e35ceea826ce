/*
 * Implements the repository by passing each call straight to the matching MmwApi function, with
 * the same argument order, and returning that function's value unchanged. No parsing, checking or
 * caching happens here, so results and any exceptions come directly from MmwApi.
 */
package com.calsaro.client.data.repository

import com.calsaro.client.data.remote.MmwApi
import com.calsaro.client.domain.model.CatalogItem
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no fields, so every instance behaves the same.
 */
class DefaultCommercialRepository : CommercialRepository {
    override fun catalog(): List<CatalogItem> = MmwApi.catalog()
    override fun sendInquiry(name: String, phone: String, email: String, organization: String, message: String): String =
        MmwApi.sendInquiry(name, phone, email, organization, message)

    override fun requestEmailCode(email: String): JSONObject = MmwApi.requestEmailCode(email)
    override fun verifyEmail(email: String, code: String): JSONObject = MmwApi.verifyEmail(email, code)
    /**
     * Arguments keep the interface order (email, name, phone, code, token) when they are
     * forwarded, so this mapping must change if either signature changes.
     */
    override fun registerProfile(email: String, name: String, phone: String, code: String, token: String): JSONObject =
        MmwApi.registerProfile(email, name, phone, code, token)

    override fun requestCodeReset(email: String): JSONObject = MmwApi.requestCodeReset(email)
    override fun resetAccessCode(email: String, token: String, newCode: String): String =
        MmwApi.resetAccessCode(email, token, newCode)

    override fun updateProfile(email: String, code: String, name: String, displayName: String, dateOfBirth: String): JSONObject =
        MmwApi.updateProfile(email, code, name, displayName, dateOfBirth)

    /**
     * Override parameters take the interface's null default for sessionToken, and the value, null
     * or not, is passed through as given.
     */
    override fun orderAccess(email: String, code: String, sessionToken: String?): JSONObject =
        MmwApi.orderAccess(email, code, sessionToken)

    /**
     * The annotation repeats the interface's declaration so that Java callers see JSONException as
     * checked here too.
     */
    @Throws(JSONException::class)
    override fun orderLogout(sessionToken: String) = MmwApi.orderLogout(sessionToken)
    override fun changeCode(email: String, currentCode: String, newCode: String): String =
        MmwApi.changeCode(email, currentCode, newCode)
}
