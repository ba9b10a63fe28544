package com.example.calendarapp.core.ui.screens.events

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * Modal overlay for one event. It closes through system back, a tap on the dimmed backdrop, or the
 * handle. onDisable is only wired to the delete button and does not close the overlay itself.
 */
@Composable
private fun EventViewOverlay(event: CalendarEvent, onClose: () -> Unit, onDisable: () -> Unit) {
    val colors = AppChromeTheme.colors
    // Back is handled only while this overlay is composed, so it dismisses the overlay instead of
    // leaving the screen.
    BackHandler(onBack = onClose)
    Box(modifier = Modifier.fillMaxSize())
    {
        // The dimmed backdrop is declared before the panel so it draws underneath, and a tap
        // outside the panel closes the overlay.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.3f))
                .clickable { onClose() }
        )
        
        // Det faktiske overlay-panelet (centrert vertikalt)
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 12.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = colors.menuSurface,
            shadowElevation = 12.dp
        ) {
            
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                
                // The date column has a fixed width of 110dp and the title takes the remaining
                // width through weight, so the delete button stays at the right edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Tittelen med hjelpetekst
                    Column(
                        modifier = Modifier
                            .width(110.dp)
                            .padding(horizontal = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        Text(
                            text = event.displayDate,
                            style = MaterialTheme.typography.titleSmall,
                            color = colors.headerText
                        )
                        Text(
                            text = "",
                            style = EventWizardSubTitleStyle,
                            color = colors.headerText.copy(alpha = 0.78f)
                        )
                    }
                    
                    // Standard innhold
                    Text(
                        text = event.title,
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.headerText,
                        modifier = Modifier.weight(1f),
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis
                    )
                    
                    // Sletterar
                    AppChromeActionButton(onClick = onDisable) {
                        // The content description is what screen readers announce for this
                        // icon-only delete button.
                        Icon(
                            imageVector = Icons.Outlined.Delete,
                            contentDescription = "Slett",
                            tint = colors.icon
                        )
                    }
                }
                
                // Lukknings-handle
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .height(3.dp)
                        .width(44.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(colors.headerText.copy(alpha = 0.75f))
                        .clickable { onClose() }
                )
            }
        }
    }
}
