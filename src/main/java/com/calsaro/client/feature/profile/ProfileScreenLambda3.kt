package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.profile.ProfileAuthStep
import kotlinx.coroutines.CoroutineScope

internal class ProfileScreenLambda3(
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val mailCode: MutableState<String>,
    private val token: MutableState<String>,
    private val step: MutableState<ProfileAuthStep>,
    private val code: MutableState<String>,
) : Function0<Unit> {
    /**
     * Resolves to the six-argument invoke overload, so the argument order must match its parameter
     * list.
     */
    override fun invoke() = com.calsaro.client.feature.profile.invoke(scope, email, mailCode, token, step, code)
}
