/*
 * Renders client profile screens in Jetpack Compose. The first ProfileScreen treats a caller-owned
 * JSON string as the signed-in profile. While that string is absent, it walks the user through
 * email check, login, email verification, registration and code reset by posting ProfileRequest
 * actions on Dispatchers.IO and branching on the returned "status". Once the string is present, it
 * shows personal data, a code-change form, order and inquiry history, logout and a 60-second
 * refresh loop. The second overload is named ProfileSetupScreen on the JVM because its parameter
 * types erase to the same signature, and it drives a local ProfileSetupStep state whose handlers
 * validate input and advance the step in launched coroutines.
 */
package com.calsaro.client.feature.profile

import android.content.Context
import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsaro.client.displayStatus
import com.calsaro.client.domain.profile.ProfileAuthStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Colour palette shared by both screens and the helper composables at the end. Ink holds the same
 * value as Graphite, and only Emerald is internal, so it alone is visible elsewhere in the module.
 */
private val Graphite = Color(0xFF202624)
internal val Emerald = Color(0xFF78B69A)
private val Canvas = Color(0xFFF5F6F3)
private val Muted = Color(0xFF66716B)
private val Ink = Graphite
private val Accent = Color(0xFF006B53)
private val IgorSurface = Color.White
private val IgorDivider = Color(0xFFDCE3DE)
private val IgorDanger = Color(0xFF9B2C2C)

// The local steps of the second profile screen, apart from the domain ProfileAuthStep.
private enum class ProfileSetupStep { Email, Login, PhoneCode, EmailCode, Name, Done }

/**
 * Signed-in state lives entirely in profileJson, which the caller owns. Null, or any text that
 * does not parse as a JSON object, shows the sign-in flow. Each successful login, refresh, save or
 * code change passes the whole server response back through onProfileJsonChange. Logout passes "",
 * which fails to parse and so switches the screen back to the sign-in flow.
 */
@Composable
fun ProfileScreen(
    modifier: Modifier,
    profileJson: String?,
    onProfileJsonChange: (String) -> Unit
) {
    // Remembered, so the preferences handle is looked up once per composition. The file holds the
    // last used email under the key "email"; it is written after login, code change and logout,
    // and read below to prefill the field.
    val context = LocalContext.current
    val sharedPreferences = remember {
        context.getSharedPreferences("mmw_profile_session", Context.MODE_PRIVATE)
    }
    // The sign-in step is saveable, so a rotation or process restore resumes on the same step. It
    // starts at EMAIL and returns to EMAIL through «Вернуться», logout, or a verification_required
    // answer during registration.
    val step = rememberSaveable { mutableStateOf(ProfileAuthStep.EMAIL) }
    val email = rememberSaveable {
        // getString is nullable in its platform signature, hence the elvis. The lambda runs only
        // when there is no saved value, so later preference writes do not change this field while
        // the screen lives.
        mutableStateOf(sharedPreferences.getString("email", "") ?: "")
    }
    // accessCode is the five-digit login code and emailCode the one-time code from the letter.
    // Each is cleared as the step that used it succeeds and by «Вернуться».
    val accessCode = rememberSaveable { mutableStateOf("") }
    val emailCode = rememberSaveable { mutableStateOf("") }
    // newCode and newCodeRepeat are shared by the REGISTER and RESET branches. Each branch clears
    // both on success, and «Вернуться» clears them too.
    val newCode = rememberSaveable { mutableStateOf("") }
    val newCodeRepeat = rememberSaveable { mutableStateOf("") }
    // changeCodeRepeat belongs to the signed-in code-change form, yet «Вернуться» in the sign-in
    // flow also clears it.
    val changeCodeRepeat = rememberSaveable { mutableStateOf("") }
    // registerName and registerPhone keep the text as typed and are trimmed only when sent.
    // «Вернуться» leaves them, so they reappear if the user reaches REGISTER again.
    val registerName = rememberSaveable { mutableStateOf("") }
    val registerPhone = rememberSaveable { mutableStateOf("") }
    // verificationToken carries the token from one response into the next request. request_reset
    // and the verify actions store the returned value; registration success, reset success,
    // «Вернуться» and a verification_required answer clear it.
    val verificationToken = rememberSaveable { mutableStateOf("") }
    // The three edit fields are seeded from the profile's customer object by the effect keyed on
    // profileJson, so they restart from the server values after each profile change.
    val profileNameEdit = rememberSaveable { mutableStateOf("") }
    val profileDisplayNameEdit = rememberSaveable { mutableStateOf("") }
    val profileBirthDateEdit = rememberSaveable { mutableStateOf("") }
    // profileConfirmCode and ageConfirmed must be given again for every save. The same effect
    // clears them whenever profileJson changes, including after a successful save.
    val profileConfirmCode = rememberSaveable { mutableStateOf("") }
    val ageConfirmed = rememberSaveable { mutableStateOf(false) }

    // Parsed on every recomposition rather than remembered, so it always reflects the caller's
    // current string. runCatching turns a malformed string, including the "" set by logout, into
    // null, and null selects the sign-in UI.
    val profile = profileJson?.let { stored -> runCatching { JSONObject(stored) }.getOrNull() }
    // optString gives "" when the key is missing, and a null profile also yields "" through
    // orEmpty. A blank token therefore means there is no session to refresh.
    val activeSessionToken = profile?.optString("sessionToken").orEmpty()
    // The customer's email wins unless it is blank or the literal text "null"; in those cases the
    // typed email.value is used. Example: a customer object with no email key also falls back to
    // email.value.
    val activeProfileEmail = profile?.optJSONObject("customer")
        ?.optString("email")
        ?.takeUnless { value -> value.isBlank() || value == "null" }
        ?: email.value

    // Keyed on token and email, so signing in starts the loop and logging out stops it. An
    // accepted refresh that carries a different token or email restarts it. Compose cancels the
    // coroutine when the screen leaves composition.
    LaunchedEffect(activeSessionToken, activeProfileEmail) {
        // While the screen is visible, refresh the profile every 60 seconds.
        // A failed refresh keeps the previous profile.
        if (activeSessionToken.isBlank() || activeProfileEmail.isBlank()) return@LaunchedEffect
        // The first request goes out as soon as the effect starts, then one every 60 000 ms. A
        // restart right after login therefore refreshes at once.
        while (true) {
            try {
                // The blocking request runs on Dispatchers.IO. The status check and the callback
                // run back on the effect's own context.
                val refreshed = withContext(Dispatchers.IO) {
                    postProfile(ProfileRequest("profile", activeProfileEmail, "", sessionToken = activeSessionToken))
                }
                // Only an "authenticated" answer replaces the stored profile; a refusal, such as
                // an ended session, keeps the previous one.
                if (refreshed.optString("status") == "authenticated") onProfileJsonChange(refreshed.toString())
            } catch (e: Exception) {
                // Keep the previous profile.
            }
            // The wait follows every attempt, whether it succeeded, was refused or threw. Failures
            // are therefore retried at the same 60-second pace.
            delay(60_000L)
        }
    }

    // Runs on first composition and whenever profileJson changes. That includes each login, save,
    // code change, and accepted refresh whose text differs from the current one, so unsaved edits
    // are replaced by the server values. Without a profile the customer object is empty, and all
    // three fields become blank.
    LaunchedEffect(profileJson) {
        // Reset the edit form from the current profile.
        val customer: JSONObject = profile?.optJSONObject("customer") ?: JSONObject()
        // A missing key yields "" and the literal text "null" is dropped, so either case leaves
        // the field empty. The stored value is not trimmed or reformatted.
        profileNameEdit.value = customer.optString("name").takeUnless { value -> value == "null" }.orEmpty()
        profileDisplayNameEdit.value = customer.optString("displayName").takeUnless { value -> value == "null" }.orEmpty()
        profileBirthDateEdit.value = customer.optString("dateOfBirth").takeUnless { value -> value == "null" }.orEmpty()
        profileConfirmCode.value = ""
        ageConfirmed.value = false
    }

    // One flag serialises the sign-in, save, refresh and logout requests. While it is true, their
    // buttons and most fields are disabled. Like changingCode below, it is not saved: a request ends
    // with the screen that started it, and a restored true would never be cleared.
    val busy = remember { mutableStateOf(false) }
    // error and info are plain remember state: they are null again after recreation, and most
    // requests clear them before starting.
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // currentCode and newChangeCode are saveable like the other inputs, but their in-flight flag
    // changingCode is not.
    val currentCode = rememberSaveable { mutableStateOf("") }
    val newChangeCode = rememberSaveable { mutableStateOf("") }
    // changingCode gates only the three change-code fields and their button, independently of
    // busy. A code change and a busy-gated request can therefore run at the same time.
    val changingCode = remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when ProfileScreen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Padding comes after verticalScroll, so it lies inside the scrolled content and scrolls with
    // it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Профиль клиента", color = Graphite, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // The subtitle, like the whole body below, switches on whether profile parsed, not on
        // step.
        Text(
            if (profile == null) {
                "Войдите в существующий профиль или создайте новый. Для входа используйте email и свой пятизначный код доступа."
            } else {
                "Ваш профиль, личные данные и история обращений ACME-SERVICE."
            },
            color = Muted,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        // Signed-out branch: one email field above a block chosen by step. The signed-in branch
        // replaces all of it as soon as profile is non-null.
        if (profile == null) {
            // trimStart while typing keeps leading spaces out, and trailing ones are removed by
            // the trim().lowercase() that each request applies. The field is disabled in REGISTER
            // and RESET. In those steps the email sent with verificationToken can be changed only
            // by going back, which clears the token.
            OutlinedTextField(
                value = email.value,
                onValueChange = {
                    email.value = it.trimStart()
                    error.value = null
                },
                label = { Text("Email") },
                singleLine = true,
                enabled = !busy.value && step.value !in listOf(ProfileAuthStep.REGISTER, ProfileAuthStep.RESET),
                modifier = Modifier.fillMaxWidth()
            )
            // In the signed-out view, messages appear here, between the email field and the step
            // controls.
            error.value?.let { Text(it, color = IgorDanger, fontSize = 13.sp) }
            info.value?.let { Text(it, color = Color(0xFF236B4D), fontSize = 13.sp) }

            when (step.value) {
                // EMAIL step: asks the server whether the address has an account, then moves to
                // LOGIN or VERIFY_REGISTER accordingly.
                ProfileAuthStep.EMAIL -> {
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                error.value = null
                                info.value = null
                                busy.value = true
                                // Every request in this screen builds its email the same way.
                                // Surrounding spaces are dropped and letters folded to lower case,
                                // so "  AbC " reaches the server as "abc".
                                val normalized = email.value.trim().lowercase()
                                // runCatching covers both the network call and the response
                                // handling. Any exception ends in the generic "server unavailable"
                                // message, while refusals from the server arrive through the
                                // status branches.
                                runCatching {
                                    val response = withContext(Dispatchers.IO) {
                                        postProfile(ProfileRequest("email_status", normalized, ""))
                                    }
                                    // A status other than the two known ones shows the response's
                                    // "error" text, or the fallback message when that key is
                                    // absent.
                                    when (response.optString("status")) {
                                        "account_exists" -> step.value = ProfileAuthStep.LOGIN
                                        "verification_required" -> step.value = ProfileAuthStep.VERIFY_REGISTER
                                        else -> error.value = response.optString("error", "Не удалось обработать email.")
                                    }
                                }.onFailure { error.value = "Сервер временно недоступен." }
                                // Reached after success, refusal or a caught exception alike, so
                                // the button re-enables in each of those cases.
                                busy.value = false
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (busy.value) "Подождите…" else "Продолжить") }
                }

                // LOGIN step: the five-digit code plus the email already entered. «Забыли код?»
                // starts the reset path from here.
                ProfileAuthStep.LOGIN -> {
                    // Non-digits are dropped and the result is cut to five characters, so
                    // "12a34-56" becomes "12345".
                    OutlinedTextField(
                        value = accessCode.value,
                        onValueChange = { value ->
                            accessCode.value = value.filter { it.isDigit() }.take(5)
                            error.value = null
                        },
                        label = { Text("Пятизначный код") },
                        singleLine = true,
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The code is sent as typed, with no local length check. A short code gets
                    // whatever status the server returns.
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                error.value = null
                                busy.value = true
                                val normalized = email.value.trim().lowercase()
                                runCatching {
                                    val response = withContext(Dispatchers.IO) {
                                        postProfile(ProfileRequest("login", normalized, accessCode.value))
                                    }
                                    // invalid_code shows attemptsLeft, which optInt reads as 0
                                    // when the key is absent. Every other non-success status gets
                                    // one generic message pointing to the reset path.
                                    when (response.optString("status")) {
                                        "authenticated" -> {
                                            // On success the normalized email is saved for next
                                            // time. Then the whole response becomes the profile,
                                            // which flips this screen to the signed-in view and
                                            // starts the refresh loop.
                                            sharedPreferences.edit().putString("email", normalized).apply()
                                            onProfileJsonChange(response.toString())
                                            accessCode.value = ""
                                        }
                                        "invalid_code" -> error.value = "Неверный код. Осталось попыток: ${response.optInt("attemptsLeft")}."
                                        else -> error.value = "Неверный код. Если вы давно не заходили, нажмите «Забыли код?»."
                                    }
                                }.onFailure { error.value = "Сервер временно недоступен." }
                                busy.value = false
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (busy.value) "Входим…" else "Войти") }
                    // Asks the server to mail a reset code. On code_sent, the returned
                    // verificationToken is kept for the VERIFY_RESET request and any old letter
                    // code is cleared.
                    OutlinedButton(
                        onClick = {
                            coroutineScope.launch {
                                error.value = null
                                info.value = null
                                busy.value = true
                                val normalized = email.value.trim().lowercase()
                                runCatching {
                                    val response = withContext(Dispatchers.IO) {
                                        postProfile(ProfileRequest("request_reset", normalized, ""))
                                    }
                                    if (response.optString("status") == "code_sent") {
                                        verificationToken.value = response.optString("verificationToken")
                                        emailCode.value = ""
                                        step.value = ProfileAuthStep.VERIFY_RESET
                                        info.value = "Код отправлен на email."
                                    } else {
                                        error.value = response.optString("error", "Не удалось отправить код.")
                                    }
                                }.onFailure { error.value = "Сервер временно недоступен." }
                                busy.value = false
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Забыли код?") }
                }

                // Three verify steps share one form. isReset and isExistingEmail are read during
                // composition and captured by the click handler, so they match the step that drew
                // the button.
                ProfileAuthStep.VERIFY_REGISTER,
                ProfileAuthStep.VERIFY_RESET,
                ProfileAuthStep.VERIFY_EXISTING -> {
                    val isReset = step.value == ProfileAuthStep.VERIFY_RESET
                    val isExistingEmail = step.value == ProfileAuthStep.VERIFY_EXISTING
                    Text(
                        when {
                            isReset -> "Подтвердите email одноразовым кодом из письма."
                            isExistingEmail -> "Это существующий профиль. Подтверждение почты не создаст новый аккаунт и не изменит ваш прежний код доступа."
                            else -> "Код из письма станет первоначальным кодом доступа."
                        },
                        color = Muted, fontSize = 13.sp
                    )
                    // Same digits-only, five-character filter as the login code.
                    OutlinedTextField(
                        value = emailCode.value,
                        onValueChange = {
                            emailCode.value = it.filter { character -> character.isDigit() }.take(5)
                            error.value = null
                        },
                        label = { Text("Код из письма") },
                        singleLine = true,
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                error.value = null
                                info.value = null
                                busy.value = true
                                val normalized = email.value.trim().lowercase()
                                runCatching {
                                    val response = withContext(Dispatchers.IO) {
                                        // VERIFY_RESET sends verify_reset_email; the other two
                                        // steps send verify_email. Both include the current
                                        // verificationToken.
                                        val action = if (isReset) "verify_reset_email" else "verify_email"
                                        postProfile(ProfileRequest(action, normalized, emailCode.value, verificationToken = verificationToken.value))
                                    }
                                    // Either success status is accepted from either action. The
                                    // new verificationToken replaces the old one. The next step is
                                    // RESET after a reset, LOGIN for an existing email, and
                                    // REGISTER otherwise; only the LOGIN case shows an info line.
                                    when (response.optString("status")) {
                                        "email_verified", "reset_verified" -> {
                                            verificationToken.value = response.optString("verificationToken")
                                            emailCode.value = ""
                                            accessCode.value = ""
                                            step.value = when {
                                                isReset -> ProfileAuthStep.RESET
                                                isExistingEmail -> ProfileAuthStep.LOGIN
                                                else -> ProfileAuthStep.REGISTER
                                            }
                                            if (isExistingEmail) info.value = "Email подтверждён. Войдите со своим кодом доступа."
                                        }
                                        "invalid_code" -> error.value = "Неверный код. Осталось попыток: ${response.optInt("attemptsLeft")}."
                                        "code_expired" -> error.value = "Срок действия кода истёк. Отправьте код повторно."
                                        else -> error.value = response.optString("error", "Не удалось подтвердить email.")
                                    }
                                }.onFailure { error.value = "Сервер временно недоступен." }
                                busy.value = false
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (busy.value) "Проверяем…" else "Подтвердить email") }
                }

                // REGISTER step: name, phone, and a new five-digit access code entered twice.
                ProfileAuthStep.REGISTER -> {
                    Text("Email уже подтверждён. Теперь задайте отдельный пятизначный код доступа — это не код из письма.", color = Muted, fontSize = 13.sp, lineHeight = 19.sp)
                    // Name and phone accept any text; the only processing is the trim applied when
                    // they are sent.
                    OutlinedTextField(
                        value = registerName.value,
                        onValueChange = { registerName.value = it; error.value = null },
                        label = { Text("Имя клиента") },
                        singleLine = true,
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = registerPhone.value,
                        onValueChange = { registerPhone.value = it; error.value = null },
                        label = { Text("Телефон") },
                        singleLine = true,
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Masked with PasswordVisualTransformation; the state holds at most five
                    // digits after filtering.
                    OutlinedTextField(
                        value = newCode.value,
                        onValueChange = {
                            newCode.value = it.filter { character -> character.isDigit() }.take(5)
                            error.value = null
                        },
                        label = { Text("Новый код доступа") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = newCodeRepeat.value,
                        onValueChange = {
                            newCodeRepeat.value = it.filter { character -> character.isDigit() }.take(5)
                            error.value = null
                        },
                        label = { Text("Повторите код") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                // The match check runs before busy is set, so a mismatch returns
                                // without a request and leaves the button enabled. Two empty
                                // fields match, so a blank code still goes to the server, whose
                                // status then decides.
                                if (newCode.value != newCodeRepeat.value) {
                                    error.value = "Коды доступа не совпадают."
                                    return@launch
                                }
                                error.value = null
                                info.value = null
                                busy.value = true
                                val normalized = email.value.trim().lowercase()
                                runCatching {
                                    val response = withContext(Dispatchers.IO) {
                                        // complete_registration sends the new code as the code
                                        // argument, the token from verification, and a customer
                                        // object with the trimmed name and phone.
                                        postProfile(ProfileRequest("complete_registration", normalized, newCode.value, verificationToken = verificationToken.value, customer = JSONObject().put("name", registerName.value.trim()).put("phone", registerPhone.value.trim())))
                                    }
                                    // On registered, every sign-up input, token and code is
                                    // cleared and the flow returns to LOGIN, where the user signs
                                    // in with the code just chosen. verification_required sends
                                    // the user back to EMAIL without the token.
                                    when (response.optString("status")) {
                                        "registered" -> {
                                            registerName.value = ""
                                            registerPhone.value = ""
                                            newCode.value = ""
                                            newCodeRepeat.value = ""
                                            verificationToken.value = ""
                                            emailCode.value = ""
                                            accessCode.value = ""
                                            step.value = ProfileAuthStep.LOGIN
                                            info.value = "Профиль создан. Войдите с новым кодом доступа."
                                        }
                                        "pin_invalid" -> error.value = "Код должен быть пятизначным числом."
                                        "pin_repeated" -> error.value = "Придумайте отличный от кода из письма и не простой последовательный код."
                                        "verification_required" -> { step.value = ProfileAuthStep.EMAIL; verificationToken.value = ""; error.value = "Подтвердите почту заново." }
                                        else -> error.value = response.optString("error", "Не удалось завершить регистрацию.")
                                    }
                                }.onFailure { error.value = "Сервер временно недоступен." }
                                busy.value = false
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (busy.value) "Создаём…" else "Создать профиль") }
                }

                // RESET step: the same two masked fields as REGISTER, sent with reset_profile and
                // the token from VERIFY_RESET. Success clears the same state and returns to LOGIN.
                ProfileAuthStep.RESET -> {
                    Text("После сохранения новый код заменит старый. Повторите его, чтобы исключить опечатку.", color = Muted, fontSize = 13.sp)
                    OutlinedTextField(
                        value = newCode.value,
                        onValueChange = {
                            newCode.value = it.filter { character -> character.isDigit() }.take(5)
                            error.value = null
                        },
                        label = { Text("Новый код доступа") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = newCodeRepeat.value,
                        onValueChange = {
                            newCodeRepeat.value = it.filter { character -> character.isDigit() }.take(5)
                            error.value = null
                        },
                        label = { Text("Повторите код") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                // A mismatch is caught locally before any request, as in REGISTER.
                                if (newCode.value != newCodeRepeat.value) {
                                    error.value = "Коды доступа не совпадают."
                                    return@launch
                                }
                                error.value = null
                                info.value = null
                                busy.value = true
                                val normalized = email.value.trim().lowercase()
                                runCatching {
                                    val response = withContext(Dispatchers.IO) {
                                        postProfile(ProfileRequest("reset_profile", normalized, newCode.value, verificationToken = verificationToken.value))
                                    }
                                    // invalid_code here gets a message naming the letter code.
                                    // pin_invalid and pin_repeated reject the new code itself.
                                    when (response.optString("status")) {
                                        "pin_reset" -> {
                                            newCode.value = ""
                                            newCodeRepeat.value = ""
                                            verificationToken.value = ""
                                            emailCode.value = ""
                                            accessCode.value = ""
                                            step.value = ProfileAuthStep.LOGIN
                                            info.value = "Новый код сохранён. Войдите с ним."
                                        }
                                        "pin_invalid" -> error.value = "Код должен быть пятизначным цифровым числом."
                                        "pin_repeated" -> error.value = "Новый код должен отличаться от старого и не быть слишком простым."
                                        "invalid_code" -> error.value = "Неверный контрольный код из письма."
                                        else -> error.value = response.optString("error", "Не удалось обновить код доступа.")
                                    }
                                }.onFailure { error.value = "Сервер временно недоступен." }
                                busy.value = false
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (busy.value) "Сохраняем…" else "Сохранить новый код") }
                }
            }

            // «Вернуться» appears on every step except EMAIL and clears codes, token and messages;
            // it keeps the email and the registration name and phone. It is disabled while busy,
            // so the user cannot leave a step while its request is still running.
            if (step.value != ProfileAuthStep.EMAIL) {
                TextButton(
                    onClick = {
                        step.value = ProfileAuthStep.EMAIL
                        accessCode.value = ""
                        emailCode.value = ""
                        newCode.value = ""
                        newCodeRepeat.value = ""
                        changeCodeRepeat.value = ""
                        verificationToken.value = ""
                        error.value = null
                        info.value = null
                    },
                    enabled = !busy.value
                ) { Text("Вернуться") }
            }
            Text("Код доступа хранится в защищённом виде. Не передавайте его другим людям.", color = Muted, fontSize = 12.sp)
        } else {
            // Authenticated view
            val customer = profile.optJSONObject("customer") ?: JSONObject()
            // Header card built from customer. When the profile has no customer object, customer
            // is an empty object, so each optString below uses its fallback.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = Color.White
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Surface(
                            modifier = Modifier.size(64.dp),
                            shape = RoundedCornerShape(18.dp),
                            color = Canvas
                        ) {
                        }
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The fallback name is shown when the "name" key is absent.
                            Text(
                                customer.optString("name", "Клиент ACME-SERVICE"),
                                color = Graphite,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                "Личный профиль · единый для сайта и приложения",
                                color = Muted,
                                fontSize = 12.sp
                            )
                        }
                    }
                    // Email falls back to the typed address and phone to an empty line when their
                    // keys are absent.
                    Text(customer.optString("email", email.value), color = Muted, fontSize = 13.sp)
                    Text(customer.optString("phone", ""), color = Muted, fontSize = 13.sp)
                }
            }

            Text("Личные данные", color = Graphite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Изменения сохраняются в общем клиентском профиле ACME-SERVICE. Для подтверждения используйте текущий пятизначный код доступа — повторная регистрация не требуется.", color = Muted, fontSize = 13.sp, lineHeight = 19.sp)
            // Edits are length-capped as they are typed: 120 characters for the name, 60 for the
            // display name. Each keystroke anywhere in this form clears both messages.
            OutlinedTextField(
                value = profileNameEdit.value,
                onValueChange = { profileNameEdit.value = it.take(120); error.value = null; info.value = null },
                label = { Text("Имя клиента") },
                singleLine = true,
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = profileDisplayNameEdit.value,
                onValueChange = { profileDisplayNameEdit.value = it.take(60); error.value = null; info.value = null },
                label = { Text("По чему к Вам обращаться") },
                singleLine = true,
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth()
            )
            // Only digits and '-' are kept, at most 10 characters, matching the ГГГГ-ММ-ДД
            // placeholder. The format is not otherwise checked here, so "1-2-3" is sent as is.
            OutlinedTextField(
                value = profileBirthDateEdit.value,
                onValueChange = { profileBirthDateEdit.value = it.filter { char -> char.isDigit() || char == '-' }.take(10); error.value = null; info.value = null },
                label = { Text("Дата рождения") },
                placeholder = { Text("ГГГГ-ММ-ДД") },
                singleLine = true,
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth()
            )
            // The current access code, sent as the code argument of update_profile. The form-reset
            // effect clears it after each profile change.
            OutlinedTextField(
                value = profileConfirmCode.value,
                onValueChange = { profileConfirmCode.value = it.filter { c -> c.isDigit() }.take(5); error.value = null; info.value = null },
                label = { Text("Код доступа для подтверждения") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                enabled = !busy.value, modifier = Modifier.fillMaxWidth()
            )
            // Age confirmation
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checked state is local only. The save handler refuses to send while it is false,
                // and the reset effect unchecks it after each profile change.
                Checkbox(
                    checked = ageConfirmed.value,
                    onCheckedChange = { ageConfirmed.value = it; error.value = null; info.value = null },
                    enabled = !busy.value
                )
                Text("Подтверждаю, что мне исполнилось 18 лет.", color = Muted, fontSize = 12.sp, lineHeight = 17.sp)
            }
            Text(
                "Возраст рассчитывается по указанной дате рождения. Документальная проверка личности или возраста не выполняется.",
                color = Muted,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
            // Only the age box is checked locally; name, display name, birth date and code go to
            // the server as entered. The session token is read from the profile at click time, and
            // the email sent is email.value, not the customer email.
            Button(
                onClick = {
                    coroutineScope.launch {
                        if (!ageConfirmed.value) {
                            error.value = "Подтвердите, что вам исполнилось 18 лет."
                            return@launch
                        }
                        error.value = null
                        info.value = null
                        busy.value = true
                        runCatching {
                            val response = withContext(Dispatchers.IO) {
                                postProfile(ProfileRequest("update_profile", email.value.trim().lowercase(), profileConfirmCode.value, sessionToken = profile.optString("sessionToken"), customer = JSONObject().put("name", profileNameEdit.value.trim()).put("displayName", profileDisplayNameEdit.value.trim()).put("dateOfBirth", profileBirthDateEdit.value)))
                            }
                            // profile_updated hands the response up as the new profile, which
                            // rekeys the reset effect and reseeds the fields from it. info is set
                            // after the call and stays, because that effect does not touch it.
                            when (response.optString("status")) {
                                "profile_updated" -> {
                                    onProfileJsonChange(response.toString())
                                    profileConfirmCode.value = ""
                                    info.value = "Личные данные сохранены."
                                }
                                "invalid_code" -> error.value = "Проверьте текущий код доступа."
                                else -> error.value = response.optString("error", "Не удалось сохранить личные данные.")
                            }
                        }.onFailure { error.value = "Сервер временно недоступен." }
                        busy.value = false
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (busy.value) "Сохраняем…" else "Сохранить личные данные") }
            Text("Безопасность профиля", color = Graphite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Вы можете изменить пятизначный код доступа. После успешного изменения прежний код перестанет работать.", color = Muted, fontSize = 13.sp, lineHeight = 19.sp)
            // The three change-code fields follow changingCode, not busy, so they stay editable
            // during a save or refresh.
            OutlinedTextField(
                value = currentCode.value,
                onValueChange = { currentCode.value = it.filter { character -> character.isDigit() }.take(5); error.value = null; info.value = null },
                label = { Text("Текущий код доступа") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                enabled = !changingCode.value,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = newChangeCode.value,
                onValueChange = { newChangeCode.value = it.filter { character -> character.isDigit() }.take(5); error.value = null; info.value = null },
                label = { Text("Новый код доступа") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                enabled = !changingCode.value,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = changeCodeRepeat.value,
                onValueChange = { changeCodeRepeat.value = it.filter { character -> character.isDigit() }.take(5); error.value = null; info.value = null },
                label = { Text("Повторите новый код") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                enabled = !changingCode.value,
                modifier = Modifier.fillMaxWidth()
            )
            // In the signed-in view, error and info are drawn only here. Messages from saving
            // personal data, refreshing the history and changing the code all appear above this
            // button.
            error.value?.let { Text(it, color = IgorDanger, fontSize = 13.sp) }
            info.value?.let { Text(it, color = Color(0xFF236B4D), fontSize = 13.sp) }
            // Change code: the repeat must match before changingCode is set. The request carries
            // the current code as code and the new one as newCode, with no session token.
            Button(
                onClick = {
                    coroutineScope.launch {
                        if (newChangeCode.value != changeCodeRepeat.value) {
                            error.value = "Коды доступа не совпадают."
                            return@launch
                        }
                        changingCode.value = true
                        error.value = null
                        info.value = null
                        val normalized = email.value.trim().lowercase()
                        runCatching {
                            val response = withContext(Dispatchers.IO) {
                                postProfile(ProfileRequest("change_pin", normalized, currentCode.value, newCode = newChangeCode.value))
                            }
                            // pin_changed saves the email, replaces the profile with the response
                            // and clears all three fields. invalid_code asks the user to check the
                            // current code and sign in again.
                            when (response.optString("status")) {
                                "pin_changed" -> {
                                    sharedPreferences.edit().putString("email", normalized).apply()
                                    onProfileJsonChange(response.toString())
                                    currentCode.value = ""
                                    newChangeCode.value = ""
                                    changeCodeRepeat.value = ""
                                    accessCode.value = ""
                                    info.value = "Код доступа изменён."
                                }
                                "pin_invalid" -> error.value = "Код должен быть пятизначным числом."
                                "pin_repeated" -> error.value = "Новый код должен отличаться от текущего и не быть простым."
                                "invalid_code" -> error.value = "Проверьте текущий код доступа и войдите повторно."
                                else -> error.value = response.optString("error", "Не удалось изменить код доступа.")
                            }
                        }.onFailure { error.value = "Сервер временно недоступен." }
                        changingCode.value = false
                    }
                },
                enabled = !changingCode.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                // While the request runs, the label is replaced by a small spinner 18 dp high.
                if (changingCode.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(18.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Изменить код доступа")
                }
            }
            Text(
                "Не сообщайте код другим людям. После выхода из профиля для повторного входа потребуется новый код.",
                color = Muted,
                fontSize = 12.sp
            )
            HorizontalDivider()

            // History header. Its button re-fetches the profile, and the order and inquiry lists
            // below are read from whatever profile is then stored.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("История заявок", modifier = Modifier.weight(1f), color = Graphite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            error.value = null
                            info.value = null
                            busy.value = true
                            runCatching {
                                val response = withContext(Dispatchers.IO) {
                                    // Same profile action as the background loop, but it uses
                                    // email.value and the token read at click time, and it is
                                    // gated by busy.
                                    postProfile(ProfileRequest("profile", email.value.trim().lowercase(), "", sessionToken = profile.optString("sessionToken")))
                                }
                                // Like the background loop, a manual refresh replaces the
                                // profile only on status "authenticated". Any other status leaves
                                // the stored profile as it was and shows the server's error text.
                                if (response.optString("status") == "authenticated") {
                                    onProfileJsonChange(response.toString())
                                } else {
                                    // On refusal, the sign-in code field is also cleared.
                                    accessCode.value = ""
                                    error.value = response.optString("error", "Не удалось обновить профиль.")
                                }
                            }.onFailure { error.value = "Сервер временно недоступен." }
                            busy.value = false
                        }
                    },
                    enabled = !busy.value
                ) { Text(if (busy.value) "Обновляем…" else "Обновить") }
            }
            // A profile without an "orders" array, or with a non-array value there, counts as
            // empty and shows the placeholder line.
            val orders = profile.optJSONArray("orders") ?: JSONArray()
            if (orders.length() == 0) {
                Text("Заявок пока нет.", color = Muted)
            }
            for (i in 0 until orders.length()) {
                // Entries that are not JSON objects are skipped. The placeholder check above looks
                // only at length, so an array like [42] shows neither a card nor the placeholder.
                val order = orders.optJSONObject(i) ?: continue
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text("Заявка №${order.optString("orderNumber")}", color = Graphite, fontWeight = FontWeight.SemiBold)
                        // A missing status is shown as "new" after displayStatus maps it for
                        // display.
                        val status = order.optString("status", "new")
                        Text("Статус: ${displayStatus(status)}", color = Muted, fontSize = 13.sp)
                        // A missing subtotal shows "—" and a missing currency "UAH".
                        Text("Сумма: ${order.optString("subtotal", "—")} ${order.optString("currency", "UAH")}", color = Graphite, fontSize = 13.sp)
                        val createdAt = order.optString("createdAt")
                        // Only the first 10 characters are shown, which is the date part of an
                        // ISO-style timestamp. A missing key gives an empty date.
                        Text("Дата: ${createdAt.take(10)}", color = Muted, fontSize = 12.sp)
                    }
                }
            }

            Text("История обращений", color = Graphite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Inquiries use snake_case keys (inquiry_number, created_at), unlike the camelCase
            // order keys. They get the same skipping, status and date handling.
            val inquiries = profile.optJSONArray("inquiries") ?: JSONArray()
            if (inquiries.length() == 0) {
                Text("Обращений пока нет.", color = Muted)
            }
            for (i in 0 until inquiries.length()) {
                val inquiry = inquiries.optJSONObject(i) ?: continue
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text("Обращение №${inquiry.optString("inquiry_number")}", color = Graphite, fontWeight = FontWeight.SemiBold)
                        val status = inquiry.optString("status", "new")
                        Text("Статус: ${displayStatus(status)}", color = Muted, fontSize = 13.sp)
                        val createdAt = inquiry.optString("created_at")
                        Text("Дата: ${createdAt.take(10)}", color = Muted, fontSize = 12.sp)
                    }
                }
            }
            HorizontalDivider()

            // Logout posts the logout action but ignores its result and any exception; the local
            // sign-out below runs either way.
            OutlinedButton(
                onClick = {
                    coroutineScope.launch {
                        busy.value = true
                        val normalized = email.value.trim().lowercase()
                        runCatching {
                            withContext(Dispatchers.IO) {
                                postProfile(ProfileRequest("logout", normalized, "", sessionToken = profile.optString("sessionToken")))
                            }
                        }
                        // The email is kept so the next sign-in starts with it filled in.
                        sharedPreferences.edit().putString("email", normalized).apply()
                        // Passing "" makes profile parse to null. That shows the sign-in flow and
                        // blanks the token, so the refresh effect restarts and returns at its
                        // guard.
                        onProfileJsonChange("")
                        // Back to EMAIL with the login code and messages cleared; other sign-in
                        // inputs stay as they were.
                        step.value = ProfileAuthStep.EMAIL
                        accessCode.value = ""
                        error.value = null
                        info.value = null
                        busy.value = false
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (busy.value) "Завершаем сеанс…" else "Выйти из профиля") }
        }
    }
}

// Profile screen: holds the form state and the click handlers that validate
// input and start the coroutine work.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@JvmName("ProfileSetupScreen")
fun ProfileScreen(
    modifier: Modifier,
    clientToken: String?,
    onClientTokenChange: (String?) -> Unit,
) {
    // context supplies inputColors for the outlined fields built below.
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("mmw_client", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // Remembered per clientToken value, so the string is parsed again only when the token changes;
    // text that is not a JSON object gives null.
    val profile: JSONObject? = remember(clientToken) { clientToken?.let { runCatching { JSONObject(it) }.getOrNull() } }
    
    // selectedTab indexes the two tabs built below: 0 is «Главное», 1 is «Настройки». All state
    // here is plain remember, so a configuration change restarts the screen with empty inputs and
    // the token-derived step.
    var selectedTab by remember { mutableIntStateOf(0) }
    var displayName by remember { mutableStateOf("") }
    var sessionHint by remember { mutableStateOf("") }
    var phoneInput by remember { mutableStateOf("") }
    var verificationTicket by remember { mutableStateOf("") }
    var passwordInput by remember { mutableStateOf("") }
    var passwordRepeatInput by remember { mutableStateOf("") }
    var currentCodeInput by remember { mutableStateOf("") }
    var newCodeInput by remember { mutableStateOf("") }
    var repeatNewCodeInput by remember { mutableStateOf("") }
    // In-flight flag for changeAccessCode. It gates the settings code fields and their two
    // buttons.
    var pendingCodeChange by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var fieldError by remember { mutableStateOf<String?>(null) }
    // Every control gated on !busy is disabled while it is true. Each handler sets it before
    // launching and clears it in finally, so it drops back even if the coroutine is cancelled.
    var busy by remember { mutableStateOf(false) }
    // changeStep 1 shows the two entry buttons of the settings card, 2 shows the code-change form;
    // changeAccessCode sets it back to 1.
    var changeStep by remember { mutableIntStateOf(1) }
    var nameInput by remember { mutableStateOf("") }
    var surnameInput by remember { mutableStateOf("") }
    var birthDateInput by remember { mutableStateOf("") }
    var accessCodeFive by remember { mutableStateOf("") }
    var ageConfirmed by remember { mutableStateOf(false) }
    // The initial step mirrors the effect below, Email without a token and Name with one, so the
    // first frame already matches.
    var authStep by remember { mutableStateOf(if (clientToken == null) ProfileSetupStep.Email else ProfileSetupStep.Name) }
    var emailInput by remember { mutableStateOf("") }
    var phoneCodeInput by remember { mutableStateOf("") }
    var emailCodeInput by remember { mutableStateOf("") }

    // Runs on first composition and each token change. Losing the token returns to Email and
    // clears displayName and busy. Gaining one moves to Name and sets busy, which disables every
    // !busy control until a handler clears it.
    LaunchedEffect(clientToken) {
        if (clientToken == null) {
            authStep = ProfileSetupStep.Email
            displayName = ""
            busy = false
        } else {
            authStep = ProfileSetupStep.Name
            busy = true
        }
    }

    // Validates with the platform Patterns.EMAIL_ADDRESS, then advances to PhoneCode. The button's
    // "@" and "." test is a looser pre-check. The keyboard's Done action calls this directly, so
    // the pattern here is the only check on that path.
    fun submitEmail() {
        error = null
        fieldError = null
        if (!Patterns.EMAIL_ADDRESS.matcher(emailInput.trim()).matches()) {
            error = "Введите корректный email, например name@example.com."
            return
        }
        busy = true
        scope.launch {
            try {
                authStep = ProfileSetupStep.PhoneCode
            } finally {
                busy = false
            }
        }
    }

    // Needs exactly five characters in phoneCodeInput. CodeField already limits that field to
    // digits, so this is a five-digit check. Success advances to EmailCode.
    fun verifyCode() {
        error = null
        if (phoneCodeInput.length != 5) {
            error = "Введите все пять цифр."
            return
        }
        busy = true
        scope.launch {
            try {
                authStep = ProfileSetupStep.EmailCode
            } finally {
                busy = false
            }
        }
    }

    fun resendCode() {
        busy = true
        error = null
        fieldError = null
        scope.launch {
            busy = false
        }
    }

    // Checks emailCodeInput and moves from EmailCode to Name.
    fun confirmEmailCode() {
        error = null
        // Same five-digit rule as verifyCode, applied to emailCodeInput. nameInput is cleared
        // before the step switches to Name.
        if (emailCodeInput.length != 5) {
            error = "Введите пять цифр из письма."
            return
        }
        busy = true
        scope.launch {
            try {
                nameInput = ""
                authStep = ProfileSetupStep.Name
            } finally {
                busy = false
            }
        }
    }

    // Checks run in order and the first failure wins. A name of at least two trimmed characters, 7
    // to 15 phone digits and a non-blank verificationTicket share one message; then both codes
    // must be five long; then they must be equal.
    fun createAccessCode() {
        error = null
        // Only digits count toward the phone range: "+1234567890" has 10, inside 7..15, while
        // "+123" has 3 and fails even though the button was enabled.
        if (displayName.trim().length < 2 || phoneInput.filter(Char::isDigit).length !in 7..15 || verificationTicket.isBlank()) {
            error = "Укажите имя и корректный телефон."
            return
        }
        if (passwordInput.length != 5 || passwordRepeatInput.length != 5) {
            error = "Создайте код доступа из пяти цифр и повторите его."
            return
        }
        if (passwordInput != passwordRepeatInput) {
            error = "Коды доступа не совпадают."
            return
        }
        busy = true
        scope.launch {
            try {
                authStep = ProfileSetupStep.Done
            } finally {
                busy = false
            }
        }
    }

    // Reuses verifyCode, so it checks phoneCodeInput rather than the settings fields. On success
    // it sets authStep to EmailCode, which shows on the «Главное» tab.
    fun recoverCode() {
        verifyCode()
    }

    fun changeCode() {
        error = null
        if (passwordInput.length != 5 || passwordRepeatInput.length != 5 || verificationTicket.isBlank()) {
            error = "Введите и повторите новый код из пяти цифр."
            return
        }
        if (passwordInput != passwordRepeatInput) {
            error = "Новые коды не совпадают."
            return
        }
        busy = true
        scope.launch {
            try {
                authStep = ProfileSetupStep.Done
                selectedTab = 0
            } finally {
                busy = false
            }
        }
    }

    fun saveProfile() {
        error = null
        fieldError = null
        
        val isNameTooShort = nameInput.trim().length < 2
        val isBirthDateInvalid = birthDateInput.length != 10
        val isCodeInvalid = accessCodeFive.length != 5
        
        // All required fields must be present
        if (isNameTooShort || isBirthDateInvalid || isCodeInvalid || !ageConfirmed) {
            error = "Укажите имя, дату рождения, пятизначный код и подтвердите возраст 18+."
            return
        }
        
        busy = true
        scope.launch {
            try {
                authStep = ProfileSetupStep.Done
            } finally {
                busy = false
            }
        }
    }

    // Three local checks in order: all three codes five long, the two new codes equal, and the new
    // code different from the current one. Example: current "12345" with new and repeat "12345"
    // passes the first two checks and fails the third.
    fun changeAccessCode() {
        error = null
        fieldError = null
        if (currentCodeInput.length != 5 || newCodeInput.length != 5 || repeatNewCodeInput.length != 5) {
            error = "Введите текущий и новый код полностью — по пять цифр."
            return
        }
        if (newCodeInput != repeatNewCodeInput) {
            error = "Новые коды не совпадают."
            return
        }
        if (currentCodeInput == newCodeInput) {
            error = "Новый код должен отличаться от текущего."
            return
        }
        // Uses pendingCodeChange rather than busy, so the access-code fields and buttons are
        // gated separately from the registration flow.
        pendingCodeChange = true
        // After the checks pass, the three fields are cleared and changeStep returns to 1, which
        // closes the form.
        scope.launch {
            try {
                currentCodeInput = ""
                newCodeInput = ""
                repeatNewCodeInput = ""
                changeStep = 1
            } finally {
                pendingCodeChange = false
            }
        }
    }

    fun reset() {
        error = null
        fieldError = null
        busy = true
        scope.launch {
            busy = false
        }
    }

    fun startSession() {
        val sessionToken = profile?.optString("sessionToken") ?: ""
        busy = true
        scope.launch {
            busy = false
        }
    }

    val scrollState = rememberScrollState()

    // Horizontal 14 dp and vertical 18 dp padding, applied inside the scrolled content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 14.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Профиль", color = Ink, fontSize = 31.sp, fontWeight = FontWeight.Medium)

        // Tab row with no divider line; the indicator is offset to selectedTab and drawn in
        // Accent.
        SecondaryTabRow(
            selectedTabIndex = selectedTab,
            containerColor = Color.Transparent,
            contentColor = Accent,
            indicator = {
                TabRowDefaults.SecondaryIndicator(
                    Modifier.tabIndicatorOffset(selectedTab),
                    color = Accent,
                )
            },
            divider = {},
            modifier = Modifier.fillMaxWidth()
        ) {
            // The index from forEachIndexed is the value stored in selectedTab.
            listOf("Главное", "Настройки").forEachIndexed { i, t ->
                Tab(selected = selectedTab == i, onClick = { selectedTab = i }, text = { Text(t) })
            }
        }

        Spacer(Modifier.height(10.dp))

        // Tab 0 shows the sign-in and account steps; tab 1 shows the access-code card and the
        // reset button.
        if (selectedTab == 0) {
            Text(if (clientToken == null) "Регистрация" else "Аккаунт", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // Login and Email share a subtitle and, below, the same form. The Name text depends on
            // whether a token is present.
            Text(
                when (authStep) {
                    ProfileSetupStep.Login, ProfileSetupStep.Email -> "Укажите email."
                    ProfileSetupStep.PhoneCode -> "Проверьте почту."
                    ProfileSetupStep.EmailCode -> "Проверьте письмо."
                    ProfileSetupStep.Name -> if (clientToken == null) "Заполните данные." else "Информация."
                    ProfileSetupStep.Done -> "Сохранено."
                },
                color = Muted, fontSize = 14.sp,
            )
            // error appears under the subtitle on this tab. The settings tab draws its own copy
            // only inside the code form.
            ProfileError(error)

            when (authStep) {
                ProfileSetupStep.Login, ProfileSetupStep.Email -> {
                    // Leading and trailing spaces are removed on every change, so a space typed at
                    // the end vanishes at once. Done on the keyboard calls submitEmail without the
                    // button's enabled test.
                    OutlinedTextField(
                        value = emailInput,
                        onValueChange = { emailInput = it.trim(); error = null; fieldError = null },
                        enabled = !busy,
                        label = { Text("Email") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submitEmail() }),
                        singleLine = true,
                        shape = RoundedCornerShape(18.dp),
                        colors = context.inputColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = { submitEmail() },
                        enabled = !busy && emailInput.contains("@") && emailInput.contains("."),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Отправить код") }
                    // Jumps straight to PhoneCode without submitting an email; the label depends
                    // on whether a token is present.
                    TextButton(
                        onClick = { authStep = ProfileSetupStep.PhoneCode; error = null; fieldError = null },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (clientToken == null) "Уже есть вход, ввести код" else "Ввести код") }
                }

                ProfileSetupStep.PhoneCode -> {
                    // hideCode is fixed at false here, so the code is shown unmasked.
                    ProfileCodeCard(
                        code = phoneCodeInput,
                        onCodeChange = { phoneCodeInput = it; error = null },
                        hideCode = false,
                        onHideCodeChange = {},
                        busy = busy,
                        onConfirm = { verifyCode() },
                        onResend = { resendCode() },
                    )
                }

                ProfileSetupStep.EmailCode -> {
                    // The same card is used for the letter code: confirm goes to confirmEmailCode
                    // and resend to the shared resendCode.
                    ProfileCodeCard(
                        code = emailCodeInput,
                        onCodeChange = { emailCodeInput = it; error = null },
                        hideCode = false,
                        onHideCodeChange = {},
                        busy = busy,
                        onConfirm = { confirmEmailCode() },
                        onResend = { resendCode() },
                    )
                }

                ProfileSetupStep.Name -> {
                    if (clientToken == null) {
                        // Keeps letters and whitespace only, at most 20 characters; isError and
                        // supportingText follow fieldError.
                        OutlinedTextField(
                            value = displayName,
                            onValueChange = { displayName = it.filter { char -> char.isLetter() || char.isWhitespace() }.take(20) },
                            enabled = !busy,
                            label = { Text("Имя") },
                            singleLine = true,
                            isError = fieldError != null,
                            supportingText = { fieldError?.let { Text(it) } },
                            shape = RoundedCornerShape(18.dp),
                            colors = context.inputColors(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Keeps digits and '+', at most 16 characters; createAccessCode counts
                        // only the digits.
                        OutlinedTextField(
                            value = phoneInput,
                            onValueChange = { phoneInput = it.filter { char -> char.isDigit() || char == '+' }.take(16) },
                            enabled = !busy,
                            label = { Text("Телефон") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                            singleLine = true,
                            shape = RoundedCornerShape(18.dp),
                            colors = context.inputColors(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Both code fields go through CodeField, so each holds at most five
                        // digits.
                        CodeField("Код доступа", passwordInput, { passwordInput = it; error = null }, !busy, KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done))
                        CodeField("Повторите код", passwordRepeatInput, { passwordRepeatInput = it; error = null }, !busy, KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done))
                        // The button's test is looser than createAccessCode's: any digit enables
                        // it. The handler's 7..15 digit range, ticket check and equality check
                        // then report the remaining problems as error text.
                        Button(
                            onClick = { createAccessCode() },
                            enabled = !busy && displayName.trim().length >= 2 && phoneInput.any(Char::isDigit) && passwordInput.length == 5 && passwordRepeatInput.length == 5,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (busy) "Создаём..." else "Создать вход") }
                    } else {
                        // Authorized state: read-only fields
                        OutlinedTextField(
                            value = displayName.take(20),
                            onValueChange = {},
                            enabled = false,
                            label = { Text("Имя") },
                            singleLine = true,
                            shape = RoundedCornerShape(18.dp),
                            colors = context.inputColors(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Read-only; shows sessionHint, or "+7..." while it is blank.
                        OutlinedTextField(
                            value = sessionHint.ifBlank { "+7..." },
                            onValueChange = {},
                            label = { Text("Телефон") },
                            singleLine = true,
                            enabled = false,
                            shape = RoundedCornerShape(18.dp),
                            colors = context.inputColors(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Always shows five bullets and reads no state.
                        OutlinedTextField(
                            value = "•••••",
                            onValueChange = { },
                            enabled = false,
                            label = { Text("Код") },
                            singleLine = true,
                            shape = RoundedCornerShape(18.dp),
                            colors = context.inputColors(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // ifBlank substitutes "Готово." only when error is blank, such as "". A null error
                // shows nothing, and a non-blank one is shown unchanged.
                ProfileSetupStep.Done -> {
                    ProfileError(error?.ifBlank { "Готово." })
                }
            }
        } else {
            // Access code card
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = IgorSurface,
                border = androidx.compose.foundation.BorderStroke(1.dp, IgorDivider)
            ) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("Контроль доступа", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = Ink)
                    
                    // In changeStep 1, the start button clears the three code fields before
                    // opening the form. The recovery button has no enabled gate.
                    if (changeStep == 1) {
                        Button(onClick = { changeStep = 2; currentCodeInput = ""; newCodeInput = ""; repeatNewCodeInput = "" }, enabled = !pendingCodeChange, modifier = Modifier.fillMaxWidth()) { Text("Сменить код доступа$", fontWeight = FontWeight.Bold) }
                        OutlinedButton(onClick = { recoverCode() }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = IgorDanger)) {
                            Text("Забыли код восстановления?")
                        }
                    } else {
                        ProfilePanel("Сброс доступа$", "Введите свой код восстановления и подтвердите через код $00$00$00 с письма от # сообщества.")
                        // The only error text on this tab is drawn here, inside the form. In
                        // changeStep 1 an error set by recoverCode shows only on the «Главное»
                        // tab.
                        ProfileError(error)
                        // All three fields and the submit button follow pendingCodeChange. The
                        // keyboard options only set the IME key; no keyboard action is attached.
                        CodeField("Текущий код", currentCodeInput, { currentCodeInput = it; error = null }, !pendingCodeChange, KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done))
                        CodeField("Новый код", newCodeInput, { newCodeInput = it; error = null }, !pendingCodeChange, KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Next))
                        CodeField("Повторите новый код", repeatNewCodeInput, { repeatNewCodeInput = it; error = null }, !pendingCodeChange, KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done))
                        Button(onClick = { changeAccessCode() }, enabled = !pendingCodeChange, modifier = Modifier.fillMaxWidth()) { Text("Создать подтверждение") }
                        // Sets authStep to Login, which renders as the email form on the «Главное»
                        // tab; this tab stays selected. It is gated by busy, not
                        // pendingCodeChange.
                        TextButton(onClick = { authStep = ProfileSetupStep.Login; error = null; fieldError = null }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Уже есть вход, ввести код") }
                    }
                }
            }

            // The reset button below is enabled only when busy is false and authStep is Done, for
            // example after createAccessCode succeeds; it calls reset().
            Spacer(Modifier.height(20.dp))

            // Reset button
            Button(
                onClick = { reset() },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FF5252), contentColor = IgorDanger),
                enabled = !busy && authStep == ProfileSetupStep.Done
            ) {
                Text("Пересоздать мои данные", fontWeight = FontWeight.ExtraBold)
            }
        }
        // navigationBarsPadding wraps a 100 dp spacer, so the total height is 100 dp plus the
        // bottom inset. With a 24 dp inset, the last content can scroll 124 dp clear of the end.
        Spacer(Modifier.navigationBarsPadding().height(100.dp))
    }
}

/**
 * Draws nothing for null, so callers pass their error state directly.
 */
@Composable
private fun ProfileError(error: String?) {
    error?.let { Text(it, color = IgorDanger, fontSize = 13.sp) }
}

/**
 * Titled text block on a rounded surface in Canvas.
 */
@Composable
private fun ProfilePanel(title: String, text: String) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Canvas) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(text, color = Muted, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}

/**
 * Outlined field colours: Accent for focused border, label and cursor, and the divider and danger
 * colours for the unfocused and error borders. Every other colour keeps the material default.
 */
@Composable
private fun Context.inputColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = Accent,
    unfocusedBorderColor = IgorDivider,
    focusedLabelColor = Accent,
    cursorColor = Accent,
    errorBorderColor = IgorDanger,
)

// A masked field that keeps at most five digits.
@Composable
private fun CodeField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions,
    masked: Boolean = true,
) {
    // Filtering happens before the callback, so caller state never holds more than five digits:
    // pasting "12-34-56" delivers "12345". masked = false shows the digits as typed.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(5)) },
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(18.dp),
        colors = LocalContext.current.inputColors(),
        modifier = Modifier.fillMaxWidth(),
    )
}

// The five-digit code from the letter, with confirm and resend; hideCode masks the digits.
@Composable
private fun ProfileCodeCard(
    code: String,
    onCodeChange: (String) -> Unit,
    hideCode: Boolean,
    onHideCodeChange: (Boolean) -> Unit,
    busy: Boolean,
    onConfirm: () -> Unit,
    onResend: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = IgorSurface,
        border = androidx.compose.foundation.BorderStroke(1.dp, IgorDivider)
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The code field's masking follows hideCode, and every control in the card is disabled
            // while busy.
            CodeField("Пятизначный код", code, onCodeChange, !busy, KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done), masked = hideCode)
            // The label names the action a press requests: «Показать код» when the code is masked,
            // «Скрыть код» when it is not.
            TextButton(onClick = { onHideCodeChange(!hideCode) }, enabled = !busy) { Text(if (hideCode) "Показать код" else "Скрыть код") }
            Button(onClick = onConfirm, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Подтвердить") }
            OutlinedButton(onClick = onResend, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Отправить код повторно") }
        }
    }
}
