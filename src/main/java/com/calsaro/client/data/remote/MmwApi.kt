package com.calsaro.client.data.remote

import com.calsaro.client.domain.model.CatalogItem
import com.calsaro.client.feature.profile.ProfileRequest
import com.calsaro.client.feature.profile.postProfile
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The one origin of the site and the API, read from the system property "mmw.base.url". Site
 * pages are <base><page>, the API is <base>api/….
 */
val mmwBaseUrl: String
    get() = System.getProperty("mmw.base.url", "https://studio-backend.example/")

/**
 * Sends a GET, or a POST of the JSON body, to <base><path> and returns the JSON answer whatever
 * the HTTP status, since refusals carry their "status" and "error" too.
 */
internal fun requestJson(path: String, body: JSONObject? = null): JSONObject {
    val connection = (URL(mmwBaseUrl + path).openConnection() as HttpURLConnection).apply {
        connectTimeout = 5_000
        readTimeout = 5_000
        setRequestProperty("Accept", "application/json")
        if (body != null) {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            outputStream.use { it.write(body.toString().toByteArray()) }
        }
    }
    try {
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().use { it.readText() })
    } finally {
        connection.disconnect()
    }
}

/**
 * The backend calls of DefaultCommercialRepository. A refused request throws an IOException whose
 * message is the server's "error" text.
 */
object MmwApi {
    private fun accepted(answer: JSONObject): JSONObject =
        if (answer.has("error")) throw IOException(answer.getString("error")) else answer

    private fun profile(request: ProfileRequest): JSONObject = accepted(postProfile(request))

    fun catalog(): List<CatalogItem> {
        val items = accepted(requestJson("api/catalog")).getJSONArray("items")
        return (0 until items.length()).map { i ->
            val item = items.getJSONObject(i)
            CatalogItem(
                item.getString("name"),
                item.getString("category"),
                item.getString("description"),
                item.getString("unit"),
                item.getString("price"),
                item.getString("priceLabel"),
            )
        }
    }

    fun sendInquiry(name: String, phone: String, email: String, organization: String, message: String): String {
        val inquiry = JSONObject().put("name", name).put("phone", phone).put("email", email)
            .put("organization", organization).put("message", message)
        return accepted(requestJson("api/inquiry", inquiry)).getString("message")
    }

    fun requestEmailCode(email: String): JSONObject = profile(ProfileRequest("email_status", email, ""))

    fun verifyEmail(email: String, code: String): JSONObject = profile(ProfileRequest("verify_email", email, code))

    fun registerProfile(email: String, name: String, phone: String, code: String, token: String): JSONObject =
        profile(
            ProfileRequest(
                "complete_registration", email, code, verificationToken = token,
                customer = JSONObject().put("name", name).put("phone", phone),
            )
        )

    fun requestCodeReset(email: String): JSONObject = profile(ProfileRequest("request_reset", email, ""))

    fun resetAccessCode(email: String, token: String, newCode: String): String =
        profile(ProfileRequest("reset_profile", email, newCode, verificationToken = token)).getString("message")

    /**
     * update_profile needs a session, so one is opened with the code first; the answer's
     * "customer" is returned.
     */
    fun updateProfile(email: String, code: String, name: String, displayName: String, dateOfBirth: String): JSONObject {
        val sessionToken = orderAccess(email, code).getString("sessionToken")
        val customer = JSONObject().put("name", name).put("displayName", displayName).put("dateOfBirth", dateOfBirth)
        return profile(ProfileRequest("update_profile", email, code, sessionToken = sessionToken, customer = customer))
            .getJSONObject("customer")
    }

    /** Logs in with the code, or reads the profile with the session token when no code is given. */
    fun orderAccess(email: String, code: String, sessionToken: String? = null): JSONObject =
        if (code.isNotEmpty()) {
            profile(ProfileRequest("login", email, code))
        } else {
            profile(ProfileRequest("profile", email, "", sessionToken = sessionToken.orEmpty()))
        }

    fun orderLogout(sessionToken: String) {
        profile(ProfileRequest("logout", "", "", sessionToken = sessionToken))
    }

    fun changeCode(email: String, currentCode: String, newCode: String): String =
        profile(ProfileRequest("change_pin", email, currentCode, newCode = newCode)).getString("message")
}
