/*
 * Shows the site's sections in native Compose instead of a web view. loadSitePage fetches a page's
 * HTML with Jsoup and flattens its headings, paragraphs, images and links into blocks in document
 * order. SiteContentScreen keeps one saveable string that selects what is shown: the section list,
 * a loaded page, the native projects screen, the company screen or its inquiry form. SitePage
 * loads on the IO dispatcher and retries by bumping a counter that re-keys its producer, and
 * RemoteImage fetches bitmaps the same way. InquiryForm checks the required fields locally and
 * then sends the inquiry through defaultCommercialUseCases.
 */
package com.calsaro.client

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsaro.client.data.remote.mmwBaseUrl
import com.calsaro.client.domain.usecase.defaultCommercialUseCases
import com.calsaro.client.feature.content.AllSectionsButton
import com.calsaro.client.feature.projects.NativeProjectsScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import java.net.URL

/**
 * Colours shared by every screen in this file.
 */
private val SiteGraphite = Color(0xFF202624)
private val SiteCanvas = Color(0xFFF5F6F3)
private val SiteMuted = Color(0xFF66716B)
private val SiteDanger = Color(0xFF9B2C2C)

/**
 * These values are stored in the saveable opened state. PROMOTIONS_PATH is both a real page path
 * and the start value when promotionsOnly is set.
 */
private const val PROMOTIONS_PATH = "promotions.html"
/**
 * The three markers are matched before the page-path branch, so they are never loaded as pages.
 */
private const val PROJECTS = "projects"
private const val COMPANY = "company"
private const val INQUIRY = "inquiry"

/** The site's sections, in display order; a project ref opens the native projects screen. */
private val sitePages = listOf(
    SitePageRef("Акции", PROMOTIONS_PATH, "img/promotions.png"),
    SitePageRef("Услуги", "services.html", "img/services.png"),
    SitePageRef("Доставка и оплата", "delivery.html", "img/delivery.png"),
    SitePageRef("Проекты", "projects.html", project = true),
)

/** Blocking: reads <base><path> and keeps its headings, paragraphs, images and links in order. */
internal fun loadSitePage(path: String): SitePageContent {
    // The base and path are joined with no separator, so paths are written without a leading
    // slash.
    val url = mmwBaseUrl + path
    // Jsoup waits at most 5 000 ms and throws on a timeout or a failing connection; SitePage
    // catches this with runCatching.
    val document = Jsoup.connect(url).timeout(5_000).get()
    // select returns matches in document order, so the blocks keep the page's order. A link that
    // wraps an image gives two blocks, the link first and then the image.
    val blocks = document.select("h1, h2, h3, p, img, a[href]").map { element ->
        when (element.tagName()) {
            "img" -> SiteContentBlock("image", imageUrl = element.absUrl("src"), alt = element.attr("alt"))
            "a" -> SiteContentBlock("link", text = element.text(), actionUrl = element.absUrl("href"))
            "p" -> SiteContentBlock("paragraph", text = element.text())
            else -> SiteContentBlock("heading", text = element.text())
        }
    }
    // attr on an empty selection gives "", so a page with no description meta has an empty
    // description.
    return SitePageContent(document.title(), document.select("meta[name=description]").attr("content"), url, blocks)
}

/**
 * The list of the site's sections, each opened natively, then the company screen and its inquiry
 * form. With promotionsOnly the promotions page is shown at once, with no list.
 */
@Composable
internal fun SiteContentScreen(modifier: Modifier, promotionsOnly: Boolean = false) {
    // Null shows the list; otherwise a page path, PROJECTS, COMPANY or INQUIRY.
    var opened by rememberSaveable { mutableStateOf(if (promotionsOnly) PROMOTIONS_PATH else null) }
    // Returning null shows the section list again.
    val back = { opened = null }
    // Any value other than null and the three markers is taken as a page path. With promotionsOnly
    // the page gets no back callback, so it shows no back button.
    when (val current = opened) {
        null -> SiteColumn(modifier) {
            Text("Разделы", color = SiteGraphite, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // A project ref opens the native projects screen instead of loading its path.
            sitePages.forEach { ref -> SectionCard(ref.title, ref.heroImage) { opened = if (ref.project) PROJECTS else ref.path } }
            // The empty hero image makes SectionCard draw no picture for this card.
            SectionCard("Компания", "") { opened = COMPANY }
        }
        // weight(1f) gives the projects screen all the height left under the back button.
        PROJECTS -> Column(modifier.fillMaxSize()) {
            OutlinedButton(onClick = back, modifier = Modifier.padding(8.dp), content = AllSectionsButton.content)
            NativeProjectsScreen(Modifier.weight(1f))
        }
        COMPANY -> Column(modifier.fillMaxSize()) {
            OutlinedButton(onClick = back, modifier = Modifier.padding(8.dp), content = AllSectionsButton.content)
            CompanyScreen(Modifier.weight(1f), onInquiry = { opened = INQUIRY })
        }
        // Leaving the form returns to the company screen, not to the section list.
        INQUIRY -> InquiryForm(modifier, onBack = { opened = COMPANY })
        else -> SitePage(modifier, current, onBack = back.takeUnless { promotionsOnly })
    }
}

@Composable
private fun SiteColumn(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the 20 dp padding scrolls together with the content.
    Column(
        modifier.fillMaxSize().background(SiteCanvas).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
private fun SectionCard(title: String, heroImage: String, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        // Hero images are relative to the base, like page paths.
        if (heroImage.isNotEmpty()) RemoteImage(mmwBaseUrl + heroImage, title)
        Text(title, Modifier.padding(16.dp), color = SiteGraphite, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun RemoteImage(url: String, description: String) {
    // Keyed on url, so a new url restarts the load. The initial null leaves the placeholder box
    // empty.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            // Any failure, including decodeStream returning null for unreadable data, yields null,
            // and no image is drawn.
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
        }
    }
    // The space is kept while the image loads, so the content below does not move.
    Box(Modifier.fillMaxWidth().height(140.dp).background(SiteCanvas)) {
        // Crop fills the fixed 140 dp box and cuts off what does not fit.
        bitmap?.let { Image(it, description, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

@Composable
private fun SitePage(modifier: Modifier, path: String, onBack: (() -> Unit)?) {
    val context = LocalContext.current
    // A retry only increments this value. The new key restarts produceState, which loads the page
    // again.
    var attempt by remember { mutableIntStateOf(0) }
    val page by produceState<Result<SitePageContent>?>(null, path, attempt) {
        // Resetting to null first shows the spinner again during a retry instead of the previous
        // error.
        value = null
        value = runCatching { withContext(Dispatchers.IO) { loadSitePage(path) } }
    }
    SiteColumn(modifier) {
        onBack?.let { OutlinedButton(onClick = it, content = AllSectionsButton.content) }
        // null means loading, a failed Result means the error view, and a successful one means the
        // content.
        val result = page
        val content = result?.getOrNull()
        when {
            result == null -> CircularProgressIndicator()
            // getOrNull is null only for a failed Result, because a loaded page is never null.
            content == null -> {
                Text("Не удалось загрузить раздел. Проверьте подключение.", color = SiteDanger)
                Button(onClick = { attempt++ }) { Text("Повторить") }
            }
            else -> {
                // An empty description shows as an empty text line.
                Text(content.description, color = SiteMuted, fontSize = 13.sp)
                // The kind strings must match the ones loadSitePage produces. "link" falls to the
                // last branch and opens its URL with ACTION_VIEW, and runCatching there ignores
                // the case where no app handles it.
                content.blocks.forEach { block ->
                    when (block.kind) {
                        "heading" -> Text(block.text, color = SiteGraphite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        "paragraph" -> Text(block.text, color = SiteGraphite, fontSize = 15.sp, lineHeight = 22.sp)
                        "image" -> RemoteImage(block.imageUrl, block.alt)
                        else -> OutlinedButton(onClick = {
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(block.actionUrl))) }
                        }) { Text(block.text) }
                    }
                }
            }
        }
    }
}

/** The native inquiry form of the company screen; it sends through CommercialUseCases.submitInquiry. */
@Composable
private fun InquiryForm(modifier: Modifier, onBack: () -> Unit) {
    // The labels are the field captions, the saveable keys and the positions used by the
    // destructuring below, so their order matters.
    val fields = listOf("Имя", "Телефон", "Email", "Организация", "Сообщение")
    // rememberSaveable is called in a loop over a fixed list, so the call order stays the same on
    // every composition; each label is its own key.
    val values = fields.map { rememberSaveable(it) { mutableStateOf("") } }
    // Destructuring takes the five holders in list order: name, phone, email, organization,
    // message.
    val (name, phone, email, organization, message) = values
    // busy, error and sent use plain remember, so they are lost on recreation while the typed
    // values stay.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    SiteColumn(modifier) {
        OutlinedButton(onClick = onBack) { Text("← Компания") }
        Text("Обсудить задачу", color = SiteGraphite, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // Only the "Сообщение" field is multi-line, and every field is disabled while a send runs.
        fields.forEachIndexed { i, label ->
            OutlinedTextField(
                value = values[i].value,
                onValueChange = { values[i].value = it; error = null },
                label = { Text(label) },
                singleLine = label != "Сообщение",
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // A new submit clears both messages first, so the error and the confirmation never show
        // from different attempts.
        error?.let { Text(it, color = SiteDanger, fontSize = 13.sp) }
        sent?.let { Text(it, color = Color(0xFF236B4D), fontSize = 13.sp) }
        Button(
            onClick = {
                // A blank name or message is refused here, before any request.
                val missing = listOfNotNull("имя".takeIf { name.value.isBlank() }, "сообщение".takeIf { message.value.isBlank() })
                if (missing.isNotEmpty()) {
                    // With both the name and the message blank, the parts join as "Укажите имя и
                    // сообщение."
                    error = "Укажите ${missing.joinToString(" и ")}."
                    return@Button
                }
                busy = true
                error = null
                sent = null
                scope.launch {
                    // The coroutine runs in the composition's scope, so leaving the screen cancels
                    // the send.
                    try {
                        sent = withContext(Dispatchers.IO) {
                            // All values are trimmed. Phone, email and organization may be empty,
                            // and the returned string is shown as the confirmation.
                            defaultCommercialUseCases.submitInquiry(name.value.trim(), phone.value.trim(), email.value.trim(), organization.value.trim(), message.value.trim())
                        }
                    } catch (e: Exception) {
                        // The exception's message is shown as it is, with a fixed fallback when it
                        // has none.
                        error = e.message ?: "Не удалось отправить обращение."
                    } finally {
                        // finally re-enables the form after success, failure or cancellation.
                        busy = false
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Отправляем…" else "Отправить") }
    }
}
