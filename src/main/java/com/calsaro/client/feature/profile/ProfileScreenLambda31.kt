package com.calsaro.client.feature.profile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.calsaro.client.domain.profile.ProfileAuthStep
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Same forwarding with prefs added; the overload is picked by parameter types, so reordering
 * arguments can select another overload or fail to compile.
 */
internal class ProfileScreenLambda31(
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val mailCode: MutableState<String>,
    private val token: MutableState<String>,
    private val step: MutableState<ProfileAuthStep>,
    private val code: MutableState<String>,
    private val notice: MutableState<String>,
    private val onResult: (JSONObject) -> Unit,
    private val prefs: SharedPreferences,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() =
        com.calsaro.client.feature.profile.invoke(scope, email, mailCode, token, step, code, notice, onResult, prefs, busy, error)
}
