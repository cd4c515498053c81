package ru.braledex.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.braledex.admin.ui.PgPanel
import ru.braledex.admin.ui.pgMuted
import ru.braledex.admin.ui.pgText

@Composable
private fun ToolCard(title: String, subtitle: String, onClick: () -> Unit) {
    // Padding comes before clickable, so the 10dp bottom gap between cards stays outside the tap
    // area.
    PgPanel(modifier = Modifier
        .padding(bottom = 10.dp)
        .clickable(onClick = onClick)) {
        Text(title, color = pgText, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = pgMuted, fontSize = 13.sp)
    }
}

/**
 * Emits three siblings without its own container, so the caller's layout decides how they are
 * arranged.
 */
@Composable
private fun BackTitle(title: String, onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("< К инструментам") }
    Text(title, style = MaterialTheme.typography.titleLarge)
    // Keeps a 10dp gap between the title and whatever the caller places next.
    Spacer(Modifier.height(10.dp))
}
