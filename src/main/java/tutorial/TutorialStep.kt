/*
 * Immutable value holding one tutorial step's title, description and Compose vector image,
 * compared by all three fields.
 */
package tutorial

import androidx.compose.ui.graphics.vector.ImageVector

data class TutorialStep(
    val title: String,
    val description: String,
    val imageVector: ImageVector
)
