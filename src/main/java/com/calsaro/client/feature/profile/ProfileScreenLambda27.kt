package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.profile.ProfileAuthStep
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Keeps the screen's state holders and forwards them, in this order, to the matching top-level
 * invoke; passing holders rather than values lets the callee read and write current state.
 */
internal class ProfileScreenLambda27(
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val mailCode: MutableState<String>,
    private val token: MutableState<String>,
    private val step: MutableState<ProfileAuthStep>,
    private val code: MutableState<String>,
    private val notice: MutableState<String>,
    private val error: MutableState<String>,
    private val profile: JSONObject?,
    private val onResult: (JSONObject) -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() =
        com.calsaro.client.feature.profile.invoke(scope, email, mailCode, token, step, code, notice, error, profile, onResult, busy, message)
}
