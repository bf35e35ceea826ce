/*
 * Shows a scrollable catalogue of project concepts from a fixed in-file list and, after a card is
 * tapped, a detail view for that one project in the same column. The only state is the selected
 * project id, kept in saveable state. A card tap sets it, and both the outline button and the
 * system back gesture clear it. Every recomposition works out the project again from that id. The
 * detail view's button builds a web address from the project's path and hands it to whatever
 * activity handles a view intent.
 */
package com.calsaro.client.feature.projects

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed catalogue whose list order is the order of the cards. Each entry's id is what the screen
 * stores as its selection, so ids must be unique and stable. A saved id that matches no entry
 * falls back to the list view.
 */
private val nativeProjects = listOf(
    NativeProject("aladin", "ALADIN RESIDENCE", "Жилой девелопмент", "Ваш дом. Ваша территория. Ваша жизнь.", "Концепция жилого проекта с таунхаусами, территорией и поэтапной моделью развития. Параметры продукта определяются после проверки участка, рынка и экономики.", "aladin.html"),
    NativeProject("carpathia", "CARPATHIA ECO LODGE", "Туризм и отдых", "STAY. EXPERIENCE. CONNECT WITH NATURE.", "Концепция размещения и отдыха с фокусом на природное окружение, впечатления гостей и бережное взаимодействие с территорией.", "carpathia.html"),
    NativeProject("nexus-work", "NEXUS WORK", "Рабочая и деловая среда", "WORK. CONNECT. GROW.", "Концепция пространства для работы, профессиональных связей и развития деловой активности.", "nexus-work.html"),
    NativeProject("logistics", "NEXUS LOGISTICS", "Логистика и инфраструктура", "Связность. Потоки. Инфраструктура.", "Проектная концепция логистической инфраструктуры. Конкретная конфигурация и параметры требуют отдельной проверки локации и операционной модели.", "logistics.html"),
    NativeProject("agrohub", "AGROHUB", "Агроинфраструктура", "Инфраструктура для агропроектов.", "Концепция агроинфраструктурного проекта. Состав объектов, услуги и модель работы определяются после проверки потребностей территории и рынка.", "agrohub.html"),
    NativeProject("energy", "ENERGY PARK", "Энергетика и промышленная инфраструктура", "ENERGY. INFRASTRUCTURE. INDUSTRY.", "Концепция энергетической и промышленной инфраструктуры. Технические параметры, площадка и модель реализации требуют отдельного подтверждения.", "energy.html")
)

/**
 * Renders either the card list or one project's details, depending on whether the saved id
 * resolves to an entry. The modifier applies only to the outer scrolling column.
 */
@Composable
fun NativeProjectsScreen(modifier: Modifier = Modifier) {
    // A nullable String fits in the saved-state bundle, so the open project survives rotation and
    // process recreation. Null means the list is shown.
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Looked up on each recomposition rather than stored. With duplicate ids the first match wins,
    // and an unknown id yields null, which shows the list.
    val project = nativeProjects.firstOrNull { it.id == selected.value }

    // Intercepts back only while details are open, so on the list the gesture passes on to the
    // enclosing handler or activity.
    BackHandler(enabled = project != null) { selected.value = null }

    // Both views share this one scroll state, so switching views keeps the current offset, clamped
    // to the new content height, instead of returning to the top.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ProjectCanvas)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Branches on the resolved project rather than the raw id, so a stale id still renders the
        // list instead of an empty screen.
        if (project == null) {
            Text("Проекты ORBITA-GROUP", color = ProjectGraphite, fontSize = 27.sp, fontWeight = FontWeight.Bold)
            Text("Проектные концепции — от идеи и территории до модели реализации. Все проекты представлены как концепции, а не как объявление о запуске.", color = ProjectMuted, fontSize = 14.sp, lineHeight = 21.sp)
            // Tapping a card only writes its id into state. The detail view appears on the
            // recomposition that this write triggers.
            nativeProjects.forEach { item ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { selected.value = item.id },
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(1.dp)
                ) {
                    Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                        Text(item.category.uppercase(), color = ProjectMuted, fontSize = 10.sp, letterSpacing = 1.1.sp)
                        Text(item.name, color = ProjectGraphite, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                        Text(item.slogan, color = ProjectGraphite, fontSize = 14.sp, lineHeight = 20.sp)
                        Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFEAF3EE)) {
                            Text("КОНЦЕПЦИЯ", color = Color(0xFF006B53), fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("О проекте", color = ProjectGraphite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.width(6.dp))
                            // The null content description keeps the arrow out of accessibility
                            // output, since the text beside it carries the meaning.
                            Icon(Icons.Default.ArrowForward, null, tint = ProjectEmerald)
                        }
                    }
                }
            }
        } else {
            // Has the same effect as the back gesture handled above: clearing the id returns to
            // the list.
            OutlinedButton(onClick = { selected.value = null }) { Text("← Все проекты") }
            Text(project.category.uppercase(), color = ProjectMuted, fontSize = 11.sp, letterSpacing = 1.2.sp)
            Text(project.name, color = ProjectGraphite, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 33.sp)
            Text(project.slogan, color = ProjectGraphite, fontSize = 17.sp, fontWeight = FontWeight.Medium, lineHeight = 25.sp)
            Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFFEAF3EE)) {
                Text("Проектная концепция: параметры продукта определяются после подтверждения участка, потребности рынка и экономической модели.", color = Color(0xFF006B53), fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(13.dp))
            }
            Text("О проекте", color = ProjectGraphite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(project.summary, color = ProjectMuted, fontSize = 15.sp, lineHeight = 23.sp)
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Статус: проектная концепция", fontWeight = FontWeight.Bold)
                    Text("Статус проекта требует отдельного подтверждения", color = ProjectMuted, fontSize = 13.sp)
                    Text("Актуальные сведения по проекту уточняются отдельно")
                }
            }
            // Opens the project's page outside the app. The screen's own state is left unchanged,
            // so the same details are still showing on return.
            Button(
                onClick = {
                    val url = "https://projects-site.example/" + project.path
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ProjectGraphite, contentColor = Color.White)
            ) { Text("Посмотреть проект на сайте") }
            Text("Сведения о проекте могут уточняться по мере проверки исходных данных.", color = ProjectMuted, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * Shared palette for the screen. Top-level vals are initialized with the file, so declaring them
 * after the composable does not affect their use inside it.
 */
private val ProjectGraphite = Color(0xFF202624)
private val ProjectEmerald = Color(0xFF78B69A)
private val ProjectCanvas = Color(0xFFF5F6F3)
private val ProjectMuted = Color(0xFF66716B)
