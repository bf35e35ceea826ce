/*
 * Shows a scrollable company information page with a call-to-action card, one tappable card per
 * info section and a dialog with the chosen section's text, and fetches an optional Telegram link
 * once in the background. Two pieces of remembered state drive the screen: the selected section
 * opens and closes the dialog, and the fetched link decides whether the Telegram button in the
 * contacts dialog is enabled. The inquiry button only calls the caller's callback, so navigation
 * to the form happens outside this screen. Because the link is observable state, a fetch that
 * finishes while the dialog is open re-enables the button without reopening the dialog.
 */
package com.calsaro.client

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsaro.client.data.remote.mmwBaseUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * File-private palette shared by the header, call-to-action card, section cards and dialog, so
 * changing one value restyles every place that uses it.
 */
private val CompanyGraphite = Color(0xFF202624)
private val CompanyEmerald = Color(0xFF78B69A)
private val CompanyCanvas = Color(0xFFF5F6F3)
private val CompanyMuted = Color(0xFF66716B)

@Composable
fun CompanyScreen(modifier: Modifier, onInquiry: () -> Unit) {
    val context = LocalContext.current
    // Null means no dialog is shown; a non-null value is the section whose body the dialog
    // displays.
    var selected by remember { mutableStateOf<CompanySection?>(null) }
    // Stays null until the fetch returns an accepted link, and also stays null after any failure,
    // which keeps the Telegram button disabled.
    var telegramLink by remember { mutableStateOf<String?>(null) }
    // Only a link pointing to t.me is accepted; any failure leaves the link unset
    LaunchedEffect(Unit) {
        // The Unit key runs this once each time the screen enters composition; leaving and
        // returning resets the remembered state and fetches again. The network work runs on the IO
        // dispatcher, and the result is assigned back on the effect's own context.
        telegramLink = withContext(Dispatchers.IO) {
            // Any exception, such as a bad URL, a timeout or malformed JSON, becomes null through
            // getOrNull.
            runCatching {
                // No separator is inserted, so the base URL must end with a slash for the path to
                // join correctly, for example a base ending in "/" giving ".../api/telegram-link".
                // Each timeout is 5 seconds, so a stalled server delays the result by up to about
                // 10 seconds.
                val connection = (URL(mmwBaseUrl + "api/telegram-link").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000
                    readTimeout = 5_000
                    setRequestProperty("Accept", "application/json")
                }
                try {
                    // A non-2xx status returns null without reading the response body.
                    if (connection.responseCode !in 200..299) null else {
                        JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optString("url")
                            .takeIf { it.startsWith("https://t.me/") }
                    }
                } finally {
                    // Runs even when reading or parsing throws, so the connection is closed before
                    // runCatching turns the error into null.
                    connection.disconnect()
                }
            }.getOrNull()
        }
    }
    // Rebuilt on every recomposition. The fourth argument is the kind key that the icon choice and
    // the contacts check compare against, and list order sets card order.
    val sections = listOf(
        CompanySection("О компании", "Развитие проектов от возможности до результата", "ORBITA-LAB — компания интеллектуальных проектов. Мы формируем проектные концепции, помогаем бизнесу разбирать сложные задачи и разрабатываем решения под конкретный запрос. Формат работы определяется после обсуждения цели, ресурсов и ограничений.", "about"),
        CompanySection("Как мы работаем", "От задачи к понятному следующему шагу", "1. Уточняем задачу и желаемый результат.\n\n2. Определяем доступные исходные данные и ограничения.\n\n3. Предлагаем возможный формат разработки или сотрудничества.\n\n4. Согласовываем объём работ отдельно.\n\nСамо описание концепции не означает, что проект запущен, профинансирован или гарантирует доход.", "process"),
        CompanySection("Контакты", "Связаться с командой ORBITA-LAB", "Для деловых запросов можно написать по электронной почте. В сообщении кратко опишите задачу, желаемый результат и удобный способ обратной связи.", "contacts"),
        CompanySection("Правовая информация", "Прозрачность и ответственное обращение с данными", "При отправке обращения приложение передаёт указанные пользователем контактные данные и сообщение в сервис ORBITA-LAB для обработки запроса. Не отправляйте через форму пароли, платёжные реквизиты или документы, которые не нужны для ответа. Полные юридические условия и сведения об обработке данных должны быть согласованы с опубликованными документами компании.", "legal")
    )

    // Padding comes after verticalScroll, so it is applied inside the scrolling content rather
    // than around the viewport.
    Column(modifier.fillMaxSize().background(CompanyCanvas).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("ORBITA-LAB", color = CompanyMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text("Компания и связь", color = CompanyGraphite, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Информация о компании и способах взаимодействия — в отдельном нативном разделе приложения.", color = CompanyMuted, fontSize = 14.sp, lineHeight = 21.sp)

        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = CompanyGraphite) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("ВАШ СЛЕДУЮЩИЙ ШАГ", color = CompanyEmerald, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("Есть идея, проект или непростая задача?", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, lineHeight = 27.sp)
                Text("Расскажите, что требуется — команда сможет оценить запрос и возможный формат работы.", color = Color(0xFFE2E9E4), fontSize = 13.sp, lineHeight = 20.sp)
                // The callback is passed through unchanged; this screen keeps no state for the
                // inquiry flow.
                Button(onClick = onInquiry, modifier = Modifier.fillMaxWidth()) {                    Icon(Icons.Default.Send, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Обсудить задачу в нативной форме")
                }
            }
        }

        // A tap stores that section in selected, which opens the dialog below; only one section
        // can be shown at a time.
        sections.forEach { section ->
            Card(onClick = { selected = section }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Any kind not listed, including "legal", falls back to the policy icon.
                    val icon = when (section.kind) {
                        "about" -> Icons.Default.Business
                        "process" -> Icons.Default.Info
                        "contacts" -> Icons.Default.Email
                        else -> Icons.Default.Policy
                    }
                    Surface(Modifier.size(46.dp), shape = RoundedCornerShape(12.dp), color = Color(0xFFEAF3EE)) { Icon(icon, null, Modifier.padding(11.dp), tint = CompanyGraphite) }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(section.title, color = CompanyGraphite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(section.subtitle, color = CompanyMuted, fontSize = 12.sp, lineHeight = 17.sp)
                    }
                    Icon(Icons.Default.ArrowForward, "Открыть раздел", tint = CompanyEmerald)
                }
            }
        }

        Text("ORBITA-LAB · Развитие проектов от возможности до результата", color = CompanyMuted, fontSize = 11.sp, lineHeight = 17.sp)
    }

    // The dialog exists only while selected is non-null; both dismissing and the confirm button
    // reset it to null.
    selected?.let { section ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = { TextButton({ selected = null }) { Text("Понятно") } },
            title = { Text(section.title, color = CompanyGraphite, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(section.body, color = CompanyGraphite, fontSize = 14.sp, lineHeight = 21.sp)
                    // Only an exact match with the "contacts" kind from the list above shows the
                    // contact buttons.
                    if (section.kind == "contacts") {
                        // runCatching swallows the failure when no app handles the mailto intent,
                        // so the tap silently does nothing. The subject is kept percent-encoded
                        // inside the URI.
                        OutlinedButton({ runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@orbita-lab.example?subject=ORBITA-LAB%20%E2%80%94%20%D0%B4%D0%B5%D0%BB%D0%BE%D0%B2%D0%BE%D0%B9%20%D0%B7%D0%B0%D0%BF%D1%80%D0%BE%D1%81"))) } }, modifier = Modifier.fillMaxWidth()) {                            Text("Написать по электронной почте")
                        }
                        // Enabled state follows telegramLink, so a link that arrives while the
                        // dialog is open enables the button on recomposition.
                        OutlinedButton(
                            onClick = { telegramLink?.let { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = telegramLink != null
                        ) {                            Icon(Icons.Default.Send, null)
                            Spacer(Modifier.width(8.dp))
                            // Uses the same null check as enabled, so the label and the button
                            // state always agree.
                            Text(if (telegramLink == null) "Telegram временно недоступен" else "Связаться в Telegram")
                        }
                        // Shown in the contacts dialog whether or not a link was fetched.
                        Text("Ссылка на Telegram запрашивается у действующего сервиса компании. Если сервис не возвращает подтверждённую ссылку, кнопка остаётся недоступной.", color = CompanyMuted, fontSize = 11.sp, lineHeight = 16.sp)
                    }
                }
            }
        )
    }
}
