/*
 * Checks the site-backed tabs and the native sections screens. For the web tabs, the test finds
 * the WebView in the activity's view tree and calls its WebViewClient directly with hand-built
 * requests. Links, contacts and project cards are checked through the intents that the shadow
 * activity records. Native sections are reached through the Разделы tab and then a section card.
 */
package com.calsaro.client

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteContentTest : AppTest() {
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Removes and returns the next recorded intent, or null when none remain.
     */
    private fun nextIntent(): Intent? = shadowOf(rule.activity).nextStartedActivity
    /**
     * Depth-first search from the decor view that returns the first WebView found, or null if none
     * exists.
     */
    private fun webView(v: View = rule.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }
    /**
     * A main-frame GET with a gesture and no headers; only the URL varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    private fun openSections(section: String) {
        rule.onNodeWithText("Разделы").performClick()
        click(section)
    }

    @Test
    fun siteTabsLoadTheirPagesKeepTheSiteInsideAndReturnToTheStart() {
        val base = backend.baseUrl()
        // Each site tab is paired with the page it loads relative to the base URL; the cart tab
        // loads a page fragment.
        listOf("Главная" to "index.html", "Каталог" to "catalog.html", "Корзина" to "commercial.html#cart").forEach { (tab, page) ->
            rule.onNodeWithText(tab).performClick()
            rule.waitForIdle()
            val view = webView()!!
            // The shadow records the last URL passed to loadUrl.
            assertEquals(base + page, shadowOf(view).lastLoadedUrl)
            val client = shadowOf(view).webViewClient
            rule.runOnUiThread {
                // The foreign host is overridden (true) and sent out as an intent, while a page
                // under the base URL stays in the WebView (false).
                assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/page.html")))
                assertFalse(client.shouldOverrideUrlLoading(view, request(base + "services.html")))
            }
            nextIntent()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://other.example/page.html", it.dataString) }
            // Only the foreign URL produced an intent.
            assertNull(nextIntent())
            rule.runOnUiThread {
                // Loading services.html and reporting its start takes the view off the tab's start
                // page, and the back link then appears.
                view.loadUrl(base + "services.html")
                client.onPageStarted(view, base + "services.html", null)
            }
            rule.onNodeWithText("← Все разделы").performClick()
            // The back link reloads the tab's start page and then disappears.
            assertEquals(base + page, shadowOf(view).lastLoadedUrl)
            rule.onNodeWithText("← Все разделы").assertDoesNotExist()
        }
    }

    @Test
    fun promotionsTabShowsThePromotionsPage() {
        rule.onNodeWithText("Акции").performClick()
        // The promotions text is a Compose node, found by substring once it has loaded.
        rule.waitForText("первая консультация бесплатно", substring = true)
        rule.onNodeWithText("Условия").assertExists()
        rule.onNodeWithText("← Все разделы").assertDoesNotExist()
    }

    @Test
    fun sectionShowsItsBlocksAndGoesBack() {
        openSections("Услуги")
        rule.waitForText("Студия ведёт проект на всех этапах", substring = true)
        rule.onNodeWithText("Как мы работаем").assertExists()
        // Going back shows the list of sections again, including Доставка и оплата, and the Услуги
        // block is gone.
        click("← Все разделы")
        rule.onNodeWithText("Доставка и оплата").assertExists()
        rule.onNodeWithText("Как мы работаем").assertDoesNotExist()
    }

    @Test
    fun projectOpensItsSitePage() {
        openSections("Проекты")
        click("ALADIN RESIDENCE")
        click("Посмотреть проект на сайте")
        // The project card's button opens the project's page on its site with ACTION_VIEW.
        nextIntent()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://projects-site.example/aladin.html", it.dataString) }
    }

    @Test
    fun companyCardsOpenDialogsAndContactsReachMailAndTelegram() {
        openSections("Компания")
        click("О компании")
        rule.onNodeWithText("компания интеллектуальных проектов", substring = true).assertExists()
        // Closes the dialog so the Контакты card can be reached.
        rule.onNodeWithText("Понятно").performClick()
        click("Контакты")
        rule.onNodeWithText("Написать по электронной почте").performClick()
        // The email contact uses ACTION_SENDTO with a mailto URI that starts with the company
        // address.
        nextIntent()!!.let { assertEquals(Intent.ACTION_SENDTO, it.action); assertTrue(it.dataString!!.startsWith("mailto:info@orbita-lab.example")) }
        // The Telegram button is waited for because it appears only after its link has loaded.
        rule.waitForText("Связаться в Telegram")
        rule.onNodeWithText("Связаться в Telegram").assertIsEnabled().performClick()
        // The intent opens backend.telegramUrl exactly as given.
        nextIntent()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(backend.telegramUrl, it.dataString) }
    }

    @Test
    fun telegramStaysUnavailableWithoutAConfirmedLink() {
        // With this link, Telegram stays unavailable: the active button never appears and the
        // disabled one is shown instead.
        backend.telegramUrl = "https://example.com/orbita"
        openSections("Компания")
        click("Контакты")
        rule.assertTextNeverShows("Связаться в Telegram")
        rule.onNodeWithText("Telegram временно недоступен").assertIsNotEnabled()
    }

    @Test
    fun inquiryFormRefusesABlankMessageAndSendsAFilledOne() {
        openSections("Компания")
        click("Обсудить задачу в нативной форме")
        rule.onNodeWithText("Имя").performTextInput("Анна")
        rule.onNodeWithText("Email").performTextInput("anna@example.com")
        rule.onNodeWithText("Сообщение").performTextInput("   ")
        click("Отправить")
        rule.onNodeWithText("Укажите сообщение.").assertExists()
        // The backend's refusal text does not appear within one second, so the refusal came from
        // the local check.
        rule.assertTextNeverShows("Опишите задачу", 1_000)
        // The text is appended to the three spaces, which makes the message non-blank.
        rule.onNodeWithText("Сообщение").performTextInput("Нужен дизайн-проект")
        click("Отправить")
        rule.waitForText("Обращение №1001 принято. Мы свяжемся с вами.")
    }
}
