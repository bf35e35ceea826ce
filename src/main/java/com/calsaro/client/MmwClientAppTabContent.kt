/*
 * Picks the screen for the current tab index and, on the profile screen, turns profile edits into
 * storage and session updates. The caller owns the tab counter, profile JSON and session state,
 * and the callbacks built here write back into them, which triggers recomposition.
 */
package com.calsaro.client

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.calsaro.client.data.local.SecureProfileStore
import com.calsaro.client.domain.session.CustomerSessionState
import com.calsaro.client.feature.content.ControlledSiteWebView
import com.calsaro.client.feature.profile.ProfileScreen

@Composable
internal fun MmwClientAppTabContent(
    padding: PaddingValues,
    tab: MutableIntState,
    sharedProfileJson: String,
    context: Context,
    customerSession: MutableState<CustomerSessionState>,
) {
    // Indices 0 to 4 map to fixed screens, and any other value, such as 5 or -1, falls through to
    // the profile screen.
    when (tab.intValue) {
        // Keyed on the tab state, so one stable lambda survives recompositions, and it writes this
        // screen's own index, 0, into the shared counter.
        0 -> ControlledSiteWebView(
            modifier = Modifier.padding(padding),
            page = "index.html",
            onTabRequest = remember(tab) { { tab.intValue = 0 } },
        )
        1 -> SiteContentScreen(modifier = Modifier.padding(padding), promotionsOnly = true)
        2 -> ControlledSiteWebView(
            modifier = Modifier.padding(padding),
            page = "catalog.html",
            onTabRequest = remember(tab) { { tab.intValue = 2 } },
        )
        3 -> ControlledSiteWebView(
            modifier = Modifier.padding(padding),
            page = "commercial.html#cart",
            onTabRequest = remember(tab) { { tab.intValue = 3 } },
        )
        4 -> SiteContentScreen(modifier = Modifier.padding(padding))
        else -> ProfileScreen(
            modifier = Modifier.padding(padding),
            profileJson = sharedProfileJson,
            onProfileJsonChange = remember(context) {
                { json: String? ->
                    // A null or blank profile means the customer signed out.
                    if (json.isNullOrBlank()) {
                        // Stored data is cleared before the session is marked signed out.
                        SecureProfileStore.clear(context)
                        customerSession.value = customerSession.value.signedOut()
                    } else {
                        // check throws IllegalStateException when save returns false, so the
                        // session only gets the new profile after it has been stored.
                        check(SecureProfileStore.save(context, json)) {
                            "Не удалось безопасно сохранить сеанс. Данные профиля не сохранены на устройстве."
                        }
                        customerSession.value = customerSession.value.withProfile(json)
                    }
                }
            },
        )
    }
}
