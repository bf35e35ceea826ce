package com.calsaro.client.feature.profile

import android.content.Context
import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsaro.client.domain.profile.ProfileAuthStep
import kotlinx.coroutines.launch
import org.json.JSONObject

// Profile screen: holds the form state and the click handlers that validate
// input and start the coroutine work.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    modifier: Modifier,
    clientToken: String?,
    onClientTokenChange: (String?) -> Unit,
) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("mmw_client", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // Malformed JSON yields null instead of throwing. The value is recomputed only when
    // clientToken changes.
    val profile: JSONObject? = remember(clientToken) { clientToken?.let { runCatching { JSONObject(it) }.getOrNull() } }
    
    // Plain remember means form state survives recomposition but not a configuration change or
    // process death.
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
    var pendingCodeChange by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var fieldError by remember { mutableStateOf<String?>(null) }
    // consent doubles as the busy flag, and every control gated on !consent is disabled while it
    // is true. Each handler sets it before launching and clears it in finally, so it drops back
    // even if the coroutine is cancelled.
    var consent by remember { mutableStateOf(false) }
    var changeStep by remember { mutableIntStateOf(1) }
    var nameInput by remember { mutableStateOf("") }
    var surnameInput by remember { mutableStateOf("") }
    var birthDateInput by remember { mutableStateOf("") }
    var accessCodeFive by remember { mutableStateOf("") }
    var ageConfirmed by remember { mutableStateOf(false) }
    var authStep by remember { mutableStateOf(if (clientToken == null) ProfileAuthStep.Email else ProfileAuthStep.Name) }
    var emailInput by remember { mutableStateOf("") }
    var phoneCodeInput by remember { mutableStateOf("") }
    var emailCodeInput by remember { mutableStateOf("") }

    LaunchedEffect(clientToken) {
        if (clientToken == null) {
            authStep = ProfileAuthStep.Email
            displayName = ""
            consent = false
        } else {
            authStep = ProfileAuthStep.Name
            consent = true
        }
    }

    fun submitEmail() {
        error = null
        fieldError = null
        // Validation runs synchronously before any coroutine starts. On failure only error is set,
        // and authStep stays at the email step.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailInput.trim()).matches()) {
            error = "Введите корректный email, например name@example.com."
            return
        }
        consent = true
        scope.launch {
            try {
                authStep = ProfileAuthStep.PhoneCode
            } finally {
                consent = false
            }
        }
    }

    // Moves from PhoneCode to EmailCode. Only the length is checked here, and it must be exactly
    // five characters.
    fun verifyCode() {
        error = null
        if (phoneCodeInput.length != 5) {
            error = "Введите все пять цифр."
            return
        }
        consent = true
        scope.launch {
            try {
                authStep = ProfileAuthStep.EmailCode
            } finally {
                consent = false
            }
        }
    }

    fun resendCode() {
        consent = true
        error = null
        fieldError = null
        scope.launch {
            consent = false
        }
    }

    // Checks emailCodeInput rather than phoneCodeInput, and moves from EmailCode to Name.
    fun confirmPhoneCode() {
        error = null
        if (emailCodeInput.length != 5) {
            error = "Введите пять цифр из письма."
            return
        }
        consent = true
        scope.launch {
            try {
                // nameInput is emptied before the Name step so that step starts blank.
                nameInput = ""
                authStep = ProfileAuthStep.Name
            } finally {
                consent = false
            }
        }
    }

    fun createAccessCode() {
        error = null
        // Only digits count toward the phone length, so "+79991234567" has 11 and passes the 7..15
        // range. The name must keep at least two characters after trimming, and verificationTicket
        // must not be blank.
        if (displayName.trim().length < 2 || phoneInput.filter(Char::isDigit).length !in 7..15 || verificationTicket.isBlank()) {
            error = "Укажите имя и корректный телефон."
            return
        }
        // Lengths are checked before equality, so the mismatch message only appears once both
        // codes are complete.
        if (passwordInput.length != 5 || passwordRepeatInput.length != 5) {
            error = "Создайте код доступа из пяти цифр и повторите его."
            return
        }
        if (passwordInput != passwordRepeatInput) {
            error = "Коды доступа не совпадают."
            return
        }
        consent = true
        scope.launch {
            try {
                authStep = ProfileAuthStep.Done
            } finally {
                consent = false
            }
        }
    }

    // Shares verifyCode's rule: phoneCodeInput must be exactly five characters, and success moves
    // authStep to EmailCode.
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
        consent = true
        scope.launch {
            try {
                authStep = ProfileAuthStep.Done
                selectedTab = 0
            } finally {
                consent = false
            }
        }
    }

    fun saveProfile() {
        error = null
        fieldError = null
        
        val isNameTooShort = nameInput.trim().length < 2
        val isAgeInvalid = birthDateInput.length != 10
        val isCodeInvalid = accessCodeFive.length != 5
        
        // All required fields must be present
        if (isNameTooShort || isAgeInvalid || isCodeInvalid || !ageConfirmed) {
            error = "Укажите имя, дату рождения, пятизначный код и подтвердите возраст 18+."
            return
        }
        
        consent = true
        scope.launch {
            try {
                authStep = ProfileAuthStep.Done
            } finally {
                consent = false
            }
        }
    }

    fun changeAccessCode() {
        error = null
        fieldError = null
        // Rules are checked in order: all three codes must be exactly five characters, the new
        // code must match its repeat, and then the new code must differ from the current one. Only
        // the first failing rule is reported.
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
        // Uses pendingCodeChange rather than consent, so the access-code fields and buttons are
        // gated separately from the registration flow.
        pendingCodeChange = true
        scope.launch {
            try {
                // On success all three code fields are emptied and changeStep returns to 1.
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
        consent = true
        scope.launch {
            consent = false
        }
    }

    fun startSession() {
        val sessionToken = profile?.optString("sessionToken") ?: ""
        consent = true
        scope.launch {
            consent = false
        }
    }

    val scrollState = rememberScrollState()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 14.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Профиль", color = Ink, fontSize = 31.sp, fontWeight = FontWeight.Medium)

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
            // The list position is the tab index: 0 shows the registration flow and 1 shows the
            // access-code card.
            listOf("Главное", "Настройки").forEachIndexed { i, t ->
                Tab(selected = selectedTab == i, onClick = { selectedTab = i }, text = { Text(t) })
            }
        }

        Spacer(Modifier.height(10.dp))

        if (selectedTab == 0) {
            Text(if (clientToken == null) "Регистрация" else "Аккаунт", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                when (authStep) {
                    // Login and Email share one prompt and the same email form.
                    ProfileAuthStep.Login, ProfileAuthStep.Email -> "Укажите email."
                    ProfileAuthStep.PhoneCode -> "Проверьте почту."
                    ProfileAuthStep.EmailCode -> "Проверьте письмо."
                    ProfileAuthStep.Name -> if (clientToken == null) "Заполните данные." else "Информация."
                    ProfileAuthStep.Done -> "Сохранено."
                },
                color = Muted, fontSize = 14.sp,
            )
            ProfileError(error)

            when (authStep) {
                ProfileAuthStep.Login, ProfileAuthStep.Email -> {
                    OutlinedTextField(
                        value = emailInput,
                        onValueChange = { emailInput = it.trim(); error = null; fieldError = null },
                        enabled = !consent,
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
                        enabled = !consent && emailInput.contains("@") && emailInput.contains("."),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Отправить код") }
                    // Goes straight to PhoneCode without running submitEmail's pattern check.
                    TextButton(
                        onClick = { authStep = ProfileAuthStep.PhoneCode; error = null; fieldError = null },
                        enabled = !consent,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (clientToken == null) "Уже есть вход, ввести код" else "Ввести код") }
                }

                ProfileAuthStep.PhoneCode -> {
                    ProfileCodeCard(
                        code = phoneCodeInput,
                        onCodeChange = { phoneCodeInput = it; error = null },
                        hideLabel = false,
                        onHideLabelChange = {},
                        busy = consent,
                        onConfirm = { verifyCode() },
                        onResend = { resendCode() },
                    )
                }

                ProfileAuthStep.EmailCode -> {
                    ProfileCodeCard(
                        code = emailCodeInput,
                        onCodeChange = { emailCodeInput = it; error = null },
                        hideLabel = false,
                        onHideLabelChange = {},
                        busy = consent,
                        onConfirm = { confirmPhoneCode() },
                        onResend = { resendCode() },
                    )
                }

                ProfileAuthStep.Name -> {
                    if (clientToken == null) {
                        OutlinedTextField(
                            value = displayName,
                            onValueChange = { displayName = it.filter { char -> char.isLetter() || char.isWhitespace() }.take(20) },
                            enabled = !consent,
                            label = { Text("Имя") },
                            singleLine = true,
                            isError = fieldError != null,
                            supportingText = { fieldError?.let { Text(it) } },
                            shape = RoundedCornerShape(18.dp),
                            colors = context.inputColors(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = phoneInput,
                            onValueChange = { phoneInput = it.filter { char -> char.isDigit() || char == '+' }.take(16) },
                            enabled = !consent,
                            label = { Text("Телефон") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                            singleLine = true,
                            shape = RoundedCornerShape(18.dp),
                            colors = context.inputColors(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        CodeField("Код доступа", passwordInput, { passwordInput = it; error = null }, !consent, KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done))
                        CodeField("Повторите код", passwordRepeatInput, { passwordRepeatInput = it; error = null }, !consent, KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done))
                        Button(
                            onClick = { createAccessCode() },
                            enabled = !consent && displayName.trim().length >= 2 && phoneInput.any(Char::isDigit) && passwordInput.length == 5 && passwordRepeatInput.length == 5,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (consent) "Создаём..." else "Создать вход") }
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

                ProfileAuthStep.Done -> {
                    // Only a blank non-null error is replaced: null stays null, while "" becomes
                    // "Готово.".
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
                    
                    if (changeStep == 1) {
                        Button(onClick = { changeAccessCode(); currentCodeInput = ""; newCodeInput = ""; repeatNewCodeInput = "" }, enabled = !pendingCodeChange, modifier = Modifier.fillMaxWidth()) { Text("Сменить код доступа$", fontWeight = FontWeight.Bold) }
                        OutlinedButton(onClick = { recoverCode() }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = IgorDanger)) {
                            Text("Забыли код восстановления?")
                        }
                    } else {
                        ProfilePanel("Сброс доступа$", "Введите свой код восстановления и подтвердите через код $00$00$00 с письма от # сообщества.")
                        ProfileError(error)
                        CodeField("Текущий код", currentCodeInput, { currentCodeInput = it; error = null }, !pendingCodeChange, KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done))
                        CodeField("Новый код", newCodeInput, { newCodeInput = it; error = null }, !pendingCodeChange, KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Next))
                        CodeField("Повторите новый код", repeatNewCodeInput, { repeatNewCodeInput = it; error = null }, !pendingCodeChange, KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done))
                        Button(onClick = { changeAccessCode() }, enabled = !pendingCodeChange, modifier = Modifier.fillMaxWidth()) { Text("Создать подтверждение") }
                        TextButton(onClick = { authStep = ProfileAuthStep.Login; error = null; fieldError = null }, enabled = !consent, modifier = Modifier.fillMaxWidth()) { Text("Уже есть вход, ввести код") }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Reset button
            Button(
                onClick = { reset() },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FF5252), contentColor = IgorDanger),
                enabled = !consent && authStep == ProfileAuthStep.Done
            ) {
                Text("Пересоздать мои данные", fontWeight = FontWeight.ExtraBold)
            }
        }
        // navigationBarsPadding adds the bar inset before the 100 dp height, so the spacer is
        // inset + 100 dp tall. This lets the last control scroll clear of the navigation bar.
        Spacer(Modifier.navigationBarsPadding().height(100.dp))
    }
}
