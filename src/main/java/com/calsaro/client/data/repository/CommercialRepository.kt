/*
 * Declares the calls the client makes to its commercial backend: catalogue lookup, inquiries, and
 * an account flow built on e-mail codes, covering code request, verification, registration, code
 * reset, profile update, order sign-in, sign-out and code change. Most calls hand back raw
 * JSONObject or String results, and callers parse them.
 */
package com.calsaro.client.data.repository

import com.calsaro.client.domain.model.CatalogItem
import org.json.JSONException
import org.json.JSONObject

interface CommercialRepository {
    fun catalog(): List<CatalogItem>

    fun sendInquiry(name: String, phone: String, email: String, organization: String, message: String): String

    fun requestEmailCode(email: String): JSONObject

    fun verifyEmail(email: String, code: String): JSONObject

    fun registerProfile(email: String, name: String, phone: String, code: String, token: String): JSONObject

    fun requestCodeReset(email: String): JSONObject

    fun resetAccessCode(email: String, token: String, newCode: String): String

    fun updateProfile(email: String, code: String, name: String, displayName: String, dateOfBirth: String): JSONObject

    /**
     * The session token defaults to null, so callers may sign in with only the e-mail and code.
     */
    fun orderAccess(email: String, code: String, sessionToken: String? = null): JSONObject

    /**
     * orderLogout is the only method that declares JSONException, so Java callers must handle it
     * for this call alone.
     */
    @Throws(JSONException::class)
    fun orderLogout(sessionToken: String)

    fun changeCode(email: String, currentCode: String, newCode: String): String
}
