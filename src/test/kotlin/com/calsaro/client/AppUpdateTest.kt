/*
 * Checks the in-app update flow against the test backend. Each test waits for the banner
 * announcing Sample Shop 1.1.0, then drives the install button and inspects the intent the
 * activity starts, as recorded by Robolectric's shadow. The shared install helper first sets
 * whether the package manager allows package install requests, so each test picks the permission
 * branch it exercises. Tests that change backend fields do so after the banner is shown, so the
 * change reaches the download or the manifest read of a recreated activity.
 */
package com.calsaro.client

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest : AppTest() {
    private fun install(allowed: Boolean) {
        // The permission flag is set before the click because the click is the step that consults
        // it.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(allowed)
        rule.waitForText("Доступна новая версия Sample Shop 1.1.0")
        rule.onNodeWithText("Установить обновление").performClick()
    }

    @Test
    fun newerVersionShowsTheBanner() {
        rule.waitForText("Доступна новая версия Sample Shop 1.1.0")
        rule.onNodeWithText("Установить обновление").assertExists()
    }

    @Test
    fun withoutPermissionItOpensTheSetting() {
        install(allowed = false)
        rule.waitForText("Разрешите установку для Sample Shop", substring = true)
        // nextStartedActivity removes the intent it returns, so each call yields the next recorded
        // intent, or null once none remain.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // The settings screen is addressed to this app's own package through a package: URI.
        assertEquals("package:com.calsaro.client", intent.dataString)
        // After the detour to settings, the banner's install button is still there.
        rule.onNodeWithText("Установить обновление").assertExists()
    }

    @Test
    fun withPermissionItOpensTheInstallerForTheDownload() {
        install(allowed = true)
        // Waits up to 10 seconds for the banner text to disappear, which here marks the download
        // as finished before the intent is read.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Доступна новая версия", substring = true)).fetchSemanticsNodes().isEmpty() }
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.calsaro.client.updates", intent.data!!.authority)
        // The APK is handed to the installer as a content URI under the updates authority, and its
        // path updates/app-update.apk matches the cache file checked next.
        assertEquals("content://com.calsaro.client.updates/updates/app-update.apk", intent.dataString)
        // The downloaded file must equal the backend's package byte for byte.
        assertArrayEquals(backend.updatePackage, File(rule.activity.cacheDir, "updates/app-update.apk").readBytes())
    }

    @Test
    fun wrongChecksumShowsTheErrorAndStartsNothing() {
        rule.waitForText("Доступна новая версия Sample Shop 1.1.0")
        // The package served now differs from the one the banner announced, so verification of the
        // download fails.
        backend.updatePackage = "tampered package".toByteArray()
        install(allowed = true)
        rule.waitForText("контрольная сумма не совпадает", substring = true)
        // Null means neither the installer nor the settings screen was started.
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        rule.onNodeWithText("Установить обновление").assertExists()
    }

    @Test
    fun theInstalledVersionOffersNothing() {
        rule.waitForText("Доступна новая версия Sample Shop 1.1.0")
        // 1.0.0 is reported as the available version, and the recreated activity must never show
        // the banner for it.
        backend.updateVersion = "1.0.0"
        rule.activityRule.scenario.recreate() // the new activity reads the manifest again
        rule.assertTextNeverShows("Доступна новая версия")
    }
}

