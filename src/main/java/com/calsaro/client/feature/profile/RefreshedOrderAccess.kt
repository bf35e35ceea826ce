/*
 * Asks the shared auth use cases for order access using the active profile's email and session
 * token.
 */
package com.calsaro.client.feature.profile

import com.calsaro.client.domain.usecase.defaultProfileAuthUseCases
import org.json.JSONObject

internal suspend fun refreshedOrderAccess(
    activeProfileEmail: String,
    activeSessionToken: String,
): JSONObject = defaultProfileAuthUseCases.orderAccess(activeProfileEmail, "", activeSessionToken)
