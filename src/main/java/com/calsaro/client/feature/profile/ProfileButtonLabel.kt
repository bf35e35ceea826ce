/*
 * Shows the in-progress label while busy is true and the sign-in label otherwise, recomposing
 * whenever busy changes.
 */
package com.calsaro.client.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ProfileButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Проверяем…" else "Войти в профиль")
}
