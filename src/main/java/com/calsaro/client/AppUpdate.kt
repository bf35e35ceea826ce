package com.calsaro.client

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.calsaro.client.data.remote.mmwBaseUrl
import com.calsaro.client.data.remote.requestJson
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Blocking read of the backend's update manifest, <base>api/app-update. */
internal fun readUpdateManifest(): UpdateManifest {
    val answer = requestJson("api/app-update")
    return UpdateManifest(answer.getString("version"), answer.optString("sha256").ifBlank { null })
}

internal fun installedVersion(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

/** Compares dotted versions number by number; a missing part counts as 0. */
internal fun isNewerVersion(offered: String, installed: String): Boolean {
    val offeredParts = offered.split('.').map { it.toIntOrNull() ?: 0 }
    val installedParts = installed.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(offeredParts.size, installedParts.size)) {
        val difference = offeredParts.getOrElse(i) { 0 }.compareTo(installedParts.getOrElse(i) { 0 })
        if (difference != 0) return difference > 0
    }
    return false
}

/**
 * Blocking. Without the permission to install packages it opens the system setting for this app
 * and returns true. Otherwise it downloads <base>api/app-update.apk into the cache, checks its
 * SHA-256 when one is given, opens the installer for it and returns false.
 */
internal fun downloadUpdateAndOpenInstaller(context: Context, expectedSha256: String?): Boolean {
    if (!context.packageManager.canRequestPackageInstalls()) {
        context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
        return true
    }
    val file = File(context.cacheDir, "updates/app-update.apk")
    file.parentFile?.mkdirs()
    val connection = (URL(mmwBaseUrl + "api/app-update.apk").openConnection() as HttpURLConnection).apply {
        connectTimeout = 5_000
        readTimeout = 30_000
    }
    try {
        connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
    } finally {
        connection.disconnect()
    }
    if (expectedSha256 != null) {
        val actual = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        if (!actual.equals(expectedSha256, ignoreCase = true)) {
            file.delete()
            throw IOException("Файл обновления повреждён: контрольная сумма не совпадает. Повторите загрузку.")
        }
    }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
    return false
}
