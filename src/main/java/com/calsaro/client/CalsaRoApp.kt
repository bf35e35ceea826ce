/*
 * Hosts the app's top-level Compose shell around the tab content. A private list pairs each tab
 * label with its icon, and a tab's list index is the number kept in the saveable tab state. On
 * first composition CalsaRoApp restores the customer session from SecureProfileStore and reads the
 * backend's update manifest off the main thread. When the offered version is newer than the
 * installed one, it stores the version and its hash, and that makes the top bar show the update
 * banner. The banner, the bottom bar and MmwClientAppTabContent all read and write the same
 * remembered state holders.
 */
package com.calsaro.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsaro.client.data.local.SecureProfileStore
import com.calsaro.client.domain.session.CustomerSessionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// In the order MmwClientAppTabContent maps the tab numbers.
private val appTabs = listOf(
    "Главная" to Icons.Default.Home,
    "Акции" to Icons.Default.LocalOffer,
    "Каталог" to Icons.Default.Storefront,
    "Корзина" to Icons.Default.ShoppingCart,
    "Разделы" to Icons.Default.Menu,
    "Профиль" to Icons.Default.Person,
)

/**
 * The app's shell: the bottom bar of tabs, the kept customer session and, when the backend offers
 * a newer version, the update banner.
 */
@Composable
fun CalsaRoApp() {
    // The same context is used to read the stored profile, to check the installed version and to
    // start the update download.
    val context = LocalContext.current
    // rememberSaveable keeps the selected index across configuration changes; 0 selects the first
    // entry of appTabs.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    // The stored profile JSON is read and restored once, when the shell first enters composition;
    // later recompositions reuse this holder.
    val customerSession = remember { mutableStateOf(CustomerSessionState.restore(SecureProfileStore.load(context))) }
    val updateScope = rememberCoroutineScope()
    // The banner is shown only while this holds a version string; null hides it.
    val availableUpdate = remember { mutableStateOf<String?>(null) }
    // This and the two holders below are handed to MmwClientAppUpdateButton as holders rather than
    // values.
    val availableUpdateSha256 = remember { mutableStateOf<String?>(null) }
    val isDownloadingUpdate = remember { mutableStateOf(false) }
    val updateDownloadError = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the check runs once per entry into composition and not on recomposition.
    LaunchedEffect(Unit) {
        // A failed check offers nothing.
        val manifest = runCatching { withContext(Dispatchers.IO) { readUpdateManifest() } }.getOrNull()
        // Versions are compared part by part. For example, offered "1.10" against installed "1.9"
        // gives [1,10] against [1,9], and 10 > 9 makes it newer, while "1.2" against "1.2.0" is
        // equal and offers nothing.
        if (manifest != null && isNewerVersion(manifest.version, installedVersion(context))) {
            // The hash is stored before the version that makes the banner appear. A null hash here
            // comes from a manifest with a blank "sha256".
            availableUpdateSha256.value = manifest.sha256
            availableUpdate.value = manifest.version
        }
    }
    MaterialTheme {
        Scaffold(
            topBar = {
                availableUpdate.value?.let { version ->
                    Surface(color = Color(0xFFEAF3EE)) {
                        // The banner sits in the top bar slot, so statusBarsPadding keeps its text
                        // below the system status bar.
                        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
                            Text("Доступна новая версия Sample Shop $version", color = Color(0xFF202624), fontSize = 14.sp)
                            // A download error appears only while the banner is shown, between the
                            // title and the button.
                            updateDownloadError.value?.let { Text(it, color = Color(0xFF9B2C2C), fontSize = 13.sp) }
                            MmwClientAppUpdateButton(updateScope, context, isDownloadingUpdate, updateDownloadError, availableUpdateSha256, availableUpdate)
                        }
                    }
                }
            },
            bottomBar = {
                NavigationBar {
                    // Each pair is destructured into label and icon. The index is what tab stores,
                    // so the list order must match the tab numbers.
                    appTabs.forEachIndexed { index, (label, icon) ->
                        NavigationBarItem(
                            selected = tab.intValue == index,
                            onClick = { tab.intValue = index },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(label) },
                        )
                    }
                }
            },
        ) { padding ->
            MmwClientAppTabContent(padding, tab, customerSession.value.profileJson.orEmpty(), context, customerSession)
        }
    }
}
