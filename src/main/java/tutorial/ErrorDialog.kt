/*
 * Builds a dark Material 3 AlertDialog whose body is one row per entry of the file-level tips
 * list, with the icon beside the title and description. The caller decides whether it is shown:
 * every way out only calls onDismiss, so the dialog closes only when the caller stops composing
 * it.
 */
package tutorial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed and file-level, so every showing lists the same three tips in this order;
 * FaceCaptureFlowTest opens the dialog and looks for the first description's exact text.
 */
private val tips = listOf(
    TutorialStep("Fill the frame", "Keep your whole face inside the oval frame.", Icons.Default.Face),
    TutorialStep("Even light", "Face a light source so your face is evenly lit, without strong shadows.", Icons.Default.Info),
    TutorialStep("Hold still", "When the chip turns green, hold still and tap the capture button.", Icons.Default.CheckCircle),
)

/**
 * The help dialog: tips for a good capture. Its button, Back and a tap outside all call onDismiss.
 */
@Composable
fun ErrorDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E293B),
        titleContentColor = Color.White,
        textContentColor = Color.White,
        title = { Text("How to capture your face", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                tips.forEach { step ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The null content description keeps the icons out of accessibility, so
                        // CaptureHost.texts() sees only each step's title and description.
                        Icon(step.imageVector, null, modifier = Modifier.size(24.dp), tint = Color(0xFF22C55E))
                        Column {
                            Text(step.title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            Text(step.description, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Got it", color = Color(0xFF22C55E)) }
        },
    )
}
