package com.example.calendarapp.core.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.R
import com.example.calendarapp.core.data.AppDataUsageConsent
import com.example.calendarapp.core.ui.theme.AppChromeTheme

private val welcomePages = listOf(
    WelcomePage("Привет! Здесь можно вести заметки по дням, задачи и напоминания, а для работы, цикла, готовки и расписаний завести отдельные календари."),
    WelcomePage(
        "Разреши собирать обезличенную статистику использования и показывать рекламу с учётом интересов — это помогает развивать приложение.",
        showsPrivacyPolicy = true
    ),
)

/**
 * First-run welcome: pages of text, the last one asks for the data usage choice, which is handed
 * to onAccept as Accepted or Declined.
 */
@Composable
fun WelcomeOnboardingScreen(onAccept: (AppDataUsageConsent) -> Unit) {
    val colors = AppChromeTheme.colors
    var pageIndex by remember { mutableIntStateOf(0) }
    var showPolicy by remember { mutableStateOf(false) }
    val page = welcomePages[pageIndex]
    val isLast = pageIndex == welcomePages.lastIndex
    Surface(modifier = Modifier.fillMaxSize(), color = colors.screenBackground) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(painter = painterResource(R.drawable.fox_logo4), contentDescription = null, modifier = Modifier.size(96.dp))
            Spacer(Modifier.height(24.dp))
            Text(text = page.text, color = colors.primaryText, fontSize = 18.sp, textAlign = TextAlign.Center)
            if (page.showsPrivacyPolicy) {
                TextButton(onClick = { showPolicy = true }, content = ComposableSingletonsFirstRunWelcomeDialogKt.privacy_policy_button)
            }
            Spacer(Modifier.height(24.dp))
            if (isLast) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(onClick = { onAccept(AppDataUsageConsent.Declined) }, modifier = Modifier.weight(1f)) {
                        Text("Отказаться", color = colors.primaryText)
                    }
                    Button(
                        onClick = { onAccept(AppDataUsageConsent.Accepted) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.drawerHeaderGradientStart, contentColor = colors.primaryText)
                    ) { Text("Принять") }
                }
            } else {
                Button(
                    onClick = { pageIndex += 1 },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.drawerHeaderGradientStart, contentColor = colors.primaryText)
                ) { Text("Далее") }
            }
        }
    }
    if (showPolicy) {
        AlertDialog(
            onDismissRequest = { showPolicy = false },
            confirmButton = { TextButton(onClick = { showPolicy = false }) { Text("Понятно") } },
            title = { Text("Политика конфиденциальности") },
            text = {
                Text("«Принять»: ${AppDataUsageConsent.Accepted.statusTitle}.\n«Отказаться»: ${AppDataUsageConsent.Declined.statusTitle}.")
            }
        )
    }
}
