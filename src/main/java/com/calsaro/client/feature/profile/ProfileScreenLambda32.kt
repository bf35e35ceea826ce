package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * No step, code or busy holders are captured, so the callee cannot change those through this
 * callback.
 */
internal class ProfileScreenLambda32(
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val mailCode: MutableState<String>,
    private val token: MutableState<String>,
    private val onResult: (JSONObject) -> Unit,
    private val profile: JSONObject?,
    private val notice: MutableState<String>,
    private val error: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() = com.calsaro.client.feature.profile.invoke(scope, email, mailCode, token, onResult, profile, notice, error)
}
