/*
 * Shows a button that downloads an app update and hands it to the installer, reporting the outcome
 * through the caller's shared states. A click launches a coroutine in the caller's scope and runs
 * the download on the IO dispatcher. It then sets an error message or clears the available update,
 * and always resets the downloading flag.
 */
package com.calsaro.client

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun MmwClientAppUpdateButton(
    updateScope: CoroutineScope,
    context: Context,
    isDownloadingUpdate: MutableState<Boolean>,
    updateDownloadError: MutableState<String?>,
    availableUpdateSha256: MutableState<String?>,
    availableUpdate: MutableState<String?>,
) {
    // Disabled while the downloading flag is set, and the label below switches on the same flag.
    TextButton(
        enabled = !isDownloadingUpdate.value,
        onClick = remember(updateScope, context) {
            {
                // Clears the previous attempt's message before starting another.
                updateDownloadError.value = null
                updateScope.launch {
                    isDownloadingUpdate.value = true
                    try {
                        // True when the system settings were opened to allow installing the update.
                        val openedSettings = withContext(Dispatchers.IO) {
                            downloadUpdateAndOpenInstaller(
                                context = context,
                                expectedSha256 = availableUpdateSha256.value,
                            )
                        }
                        // True means the Android settings were opened to allow installs, so the
                        // user is told to retry and the pending update stays set.
                        if (openedSettings) {
                            updateDownloadError.value = "Разрешите установку для Sample Shop в настройках Android, вернитесь в приложение и нажмите «Установить обновление» ещё раз."
                        } else {
                            availableUpdate.value = null
                        }
                    } catch (error: Exception) {
                        // Falls back to a generic message when the exception has none.
                        updateDownloadError.value = error.message ?: "Не удалось загрузить обновление. Проверьте подключение и повторите попытку."
                    } finally {
                        // Runs on success and failure alike, so the button is enabled again.
                        isDownloadingUpdate.value = false
                    }
                }
            }
        },
    ) {
        Text(if (isDownloadingUpdate.value) "Загрузка…" else "Установить обновление")
    }
}
