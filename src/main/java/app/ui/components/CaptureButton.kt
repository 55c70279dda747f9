package app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * isEnabled drives the look, while a click needs both isEnabled and not isLoading.
 */
@Composable
fun CaptureButton(
    onClick: () -> Unit,
    isEnabled: Boolean,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Dynamic animations like the bullseye - opacity and scale with clear visual feedback
    val opacity by animateFloatAsState(
        targetValue = if (isEnabled) 1f else 0.4f
    )

    // Unlike opacity, scale is not animated and jumps straight between values.
    val scale = if (isEnabled) 1f else 0.95f

    // Dynamic elevation - higher when enabled for better depth
    val elevation = if (isEnabled) 8.dp else 2.dp

    // Bullseye styling
    val outerRingColor = Color.White.copy(alpha = 0.5f)
    val ringWidth = 3.dp
    // Padding is applied last, so the content gets 72 - 2 × 5 = 62dp, enough for the 60dp inner
    // circle.
    val totalPadding = 5.dp // Spacing between the outer ring and Bullseye

    // Order matters here. Scale and alpha affect everything after them, clip before border keeps
    // the ring and ripple circular, and clickable before padding keeps the full 72dp tappable.
    Box(
        modifier = modifier
            .scale(scale)
            .alpha(opacity)
            .size(72.dp) // Good touch target
            .shadow(elevation, CircleShape)
            .clip(CircleShape)
            .border(ringWidth, outerRingColor, CircleShape)
            .clickable(enabled = isEnabled && !isLoading, onClick = onClick)
            .padding(all = totalPadding),
        contentAlignment = Alignment.Center
    ) {
        // Loading overrides both states: the spinner replaces the bullseye, and clicks stay
        // disabled even when isEnabled is true.
        if (isLoading) {
            // Loading state - simple circular progress with good contrast
            CircularProgressIndicator(
                modifier = Modifier.size(40.dp),
                color = Color.White,
                strokeWidth = 3.dp
            )
        } else {
            // Dynamic Bullseye button with dual-color states
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .background(
                        color = if (isEnabled) {
                            Color.Green.copy(alpha = 0.77f) // Green is 'Go' Active state
                        } else {
                            Color.Gray.copy(alpha = 0.5f) // Transparent Grey is 'Stop' Disabled state
                        },
                        shape = CircleShape
                    )
                    .border(
                        width = 2.dp,
                        color = if (isEnabled) Color.Green.copy(alpha = 0.77f) else Color.Gray.copy(alpha = 0.3f),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Simple bullseye - just an indicator lock when disabled, nothing when enabled (green is clear enough)
                if (!isEnabled) {
                    // Shown only when disabled and not loading, since loading skips this whole
                    // branch.
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = "Capture Disabled",
                        modifier = Modifier.size(24.dp),
                        tint = Color.White
                    )
                }
                // No inner circle needed when enabled - the green color change is the visual feedback
            }
        }
    }
}
