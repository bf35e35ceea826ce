package com.calsaro.client.feature.profile

import androidx.compose.runtime.MutableState

// Plain reads and writes of the profile helpers' state holders.
internal fun getEmail(state: MutableState<String>): String = state.value
internal fun <T> getStep(state: MutableState<T>): T = state.value
internal fun <T> setStep(state: MutableState<T>, value: T) { state.value = value }
internal fun setEmail(state: MutableState<String>, value: String) { state.value = value }
internal fun setCode(state: MutableState<String>, value: String) { state.value = value }
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setNotice(state: MutableState<String?>, value: String?) { state.value = value }
