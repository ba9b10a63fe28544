/*
 * Draws a backup selection tree as nested rows, each with an expand arrow, a title with optional
 * subtitle and a round three-state checkbox. Both checked and expanded state are held by the
 * caller as id sets, and rows only report taps through the two callbacks. A row's check state
 * comes from the enabled leaf ids beneath it, gathered by enabledNodeIds. Children are drawn by
 * the row calling itself with a deeper level inside an animated container.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.calendarapp.core.data.backup.BackupTreeNode
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * Renders one node and, while it is expanded, its whole subtree. Nothing changes on screen unless
 * the caller updates checkedIds or expandedIds in response to the callbacks.
 */
@Composable
internal fun BackupTreeNodeRow(
    node: BackupTreeNode,
    level: Int,
    checkedIds: Set<String>,
    expandedIds: Set<String>,
    onToggleExpanded: (String) -> Unit,
    onCheckedChange: (BackupTreeNode, Boolean) -> Unit,
) {
    val colors = AppChromeTheme.colors
    val hasChildren = node.children.isNotEmpty()
    val isExpanded = node.id in expandedIds
    // Only leaves under enabled branches count, so a disabled node yields an empty list and always
    // shows Unchecked.
    val enabledLeafIds = node.enabledNodeIds()
    // Example: with enabled leaves a and b, checkedIds {a} gives Partial, {a, b} gives Checked and
    // {} gives Unchecked. The isNotEmpty guard matters because all() on an empty list is true,
    // which would otherwise mark a node with no enabled leaves as Checked.
    val selectionState = when {
        enabledLeafIds.isNotEmpty() && enabledLeafIds.all { it in checkedIds } -> BackupSelectionState.Checked
        enabledLeafIds.any { it in checkedIds } -> BackupSelectionState.Partial
        else -> BackupSelectionState.Unchecked
    }
    // Turns the arrow from pointing right (0) to pointing down (90 degrees) when the node is in
    // expandedIds.
    val arrowRotation by animateFloatAsState(
        targetValue = if (isExpanded) 90f else 0f,
        label = "backupTreeArrow",
    )

    // Tapping the row body only toggles expansion, and only for enabled nodes that have children.
    // The start padding grows 20dp per level, so level 2 starts at 8 + 40 = 48dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = node.enabled && hasChildren) { onToggleExpanded(node.id) }
            .padding(start = (8 + level * 20).dp, end = 10.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 28dp slot is kept even when no arrow is shown, so leaf titles line up with
        // their siblings.
        Box(
            modifier = Modifier.size(28.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (hasChildren) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = if (isExpanded) "Свернуть" else "Развернуть",
                    modifier = Modifier.rotate(arrowRotation),
                    tint = if (node.enabled) colors.iconTint else colors.secondaryText,
                )
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The first Text line shows the title with its count, and top-level rows are SemiBold.
            // A disabledReason, when present, replaces the subtitle on the line below.
            Text(
                text = node.titleWithCount(),
                style = MaterialTheme.typography.bodyLarge,
                color = if (node.enabled) colors.primaryText else colors.secondaryText,
                fontWeight = if (level == 0) FontWeight.SemiBold else FontWeight.Normal,
            )
            (node.disabledReason ?: node.subtitle)?.takeIf { it.isNotBlank() }?.let { subtitle ->
                Text(
                    text = subtitle,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.secondaryText,
                )
            }
        }

        // The whole node is passed back, so the caller decides how a check change spreads to its
        // descendants.
        BackupTreeCheckbox(
            state = selectionState,
            enabled = node.enabled,
            onCheckedChange = { checked -> onCheckedChange(node, checked) },
        )
    }

    // Children get the same sets and callbacks, so the whole tree reads one shared state.
    AnimatedVisibility(
        visible = hasChildren && isExpanded,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        Column {
            node.children.forEach { child ->
                BackupTreeNodeRow(
                    node = child,
                    level = level + 1,
                    checkedIds = checkedIds,
                    expandedIds = expandedIds,
                    onToggleExpanded = onToggleExpanded,
                    onCheckedChange = onCheckedChange,
                )
            }
        }
    }
}

/**
 * Walks the tree depth first. A disabled node cuts off its entire subtree even if children are
 * enabled, and an enabled node without children returns its own id. Example: an enabled root with
 * an enabled leaf x and a disabled branch holding y gives [x].
 */
internal fun BackupTreeNode.enabledNodeIds(): List<String> {
    if (!enabled) return emptyList()
    return if (children.isEmpty()) listOf(id) else children.flatMap { it.enabledNodeIds() }
}

/**
 * A count of zero or below leaves the bare title, while a count of 3 gives "title (3)".
 */
private fun BackupTreeNode.titleWithCount(): String {
    return if (count > 0) "$title ($count)" else title
}

/**
 * Round tri-state checkbox in which Partial and Checked share the filled look and differ only in
 * the mark drawn inside.
 */
@Composable
private fun BackupTreeCheckbox(
    state: BackupSelectionState,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = AppChromeTheme.colors
    val checkedColor = Color(0xFFB0B0B0)
    val interactionSource = remember { MutableInteractionSource() }
    val isFilled = state != BackupSelectionState.Unchecked
    // Disabled takes precedence, so a disabled filled box still gets the card border colour.
    val borderColor = when {
        !enabled -> colors.cardBorder
        !isFilled -> colors.secondaryText.copy(alpha = 0.32f)
        else -> checkedColor
    }
    Box(
        modifier = Modifier.size(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // An 18dp circle in a 32dp box, clickable with no ripple because indication is null.
        Surface(
            modifier = Modifier
                .size(18.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                ) {
                    // A tap on Checked requests false, and a tap on Partial or Unchecked requests
                    // true, so tapping a partly selected node asks for everything below it.
                    onCheckedChange(state != BackupSelectionState.Checked)
                },
            shape = CircleShape,
            color = if (isFilled) checkedColor.copy(alpha = 0.95f) else colors.surface,
            border = BorderStroke(1.dp, borderColor),
        ) {
            Box(contentAlignment = Alignment.Center) {
                when (state) {
                    BackupSelectionState.Checked -> Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = "Включено",
                        modifier = Modifier.size(12.dp),
                        tint = Color.White,
                    )
                    // Partial is shown as a short white horizontal bar instead of the check icon.
                    BackupSelectionState.Partial -> Box(
                        modifier = Modifier
                            .size(width = 9.dp, height = 2.dp)
                            .background(
                                color = Color.White,
                                shape = RoundedCornerShape(1.dp),
                            ),
                    )
                    BackupSelectionState.Unchecked -> Unit
                }
            }
        }
    }
}
