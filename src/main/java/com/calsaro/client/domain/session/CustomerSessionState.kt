/*
 * Stores the signed-in customer's profile as a raw JSON string, and a non-blank payload means the
 * customer is authenticated. Each change returns a new copy.
 */
package com.calsaro.client.domain.session

data class CustomerSessionState private constructor(
    val profileJson: String?,
) {
    val isAuthenticated: Boolean
        get() = !profileJson.isNullOrBlank()

    fun withProfile(profileJson: String): CustomerSessionState {
        // Blank input raises IllegalArgumentException, so withProfile never produces a state that
        // holds a blank payload.
        require(profileJson.isNotBlank()) { "An authenticated profile payload must not be blank." }
        return copy(profileJson = profileJson)
    }

    fun signedOut(): CustomerSessionState = copy(profileJson = null)

    companion object {
        // Blank stored payloads are treated as signed out.
        fun restore(profileJson: String?): CustomerSessionState {
            // For example, "  " becomes null, so isAuthenticated is false.
            val normalizedProfile = profileJson?.takeIf(String::isNotBlank)
            return CustomerSessionState(profileJson = normalizedProfile)
        }
    }
}
