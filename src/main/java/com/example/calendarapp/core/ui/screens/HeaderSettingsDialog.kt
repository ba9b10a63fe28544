/*
 * Builds the header style editor: a tabbed panel for gradient, solid colour, image-file and
 * symbol-colour editing, plus a small preview thumbnail of a header style. The panel keeps no copy
 * of the settings. It draws from the settings it is given and reports each edit as a new
 * HeaderStyleSettings copy through onSettingsChange, so the caller must pass the result back
 * before the change shows. The caller also owns the selected tab, which
 * initialHeaderSettingsEditorTab can seed. The file tab lists stored images and confirms deletions
 * through a dialog. While an image is being framed, it shows HeaderFilePreviewFrame, which lays
 * out a crop frame at the output aspect ratio and sends gestures to
 * HeaderFilePreviewGestureHandler.
 */
package com.example.calendarapp.core.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.components.AppAlertDialog
import com.example.calendarapp.core.ui.components.HeaderPatternSurface
import com.example.calendarapp.core.ui.header.HeaderFilePreviewState
import com.example.calendarapp.core.ui.header.HeaderFileImage
import com.example.calendarapp.core.ui.header.HeaderImageTransform
import com.example.calendarapp.core.ui.header.StoredHeaderImage
import com.example.calendarapp.core.ui.header.rememberStoredHeaderImageBitmap
import com.example.calendarapp.core.ui.screens.createcalendar.theme_picker.HeaderGradientPickerContent
import com.example.calendarapp.core.ui.screens.createcalendar.theme_picker.HeaderSolidColorPickerContent
import com.example.calendarapp.core.ui.screens.createcalendar.theme_picker.ColorPickerSliderPanel
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.example.calendarapp.core.ui.theme.HeaderStyleMode
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import com.example.calendarapp.core.ui.theme.buildHeaderAppearanceColors
import com.example.calendarapp.core.ui.screens.createcalendar.theme_picker.toHex

/**
 * Picks the editor tab to open for the current style. Pattern has no tab of its own in the panel,
 * so it opens on the gradient tab along with Gradient.
 */
fun initialHeaderSettingsEditorTab(settings: HeaderStyleSettings): HeaderSettingsEditorTab = when (settings.styleMode) {
    HeaderStyleMode.Solid -> HeaderSettingsEditorTab.SolidHeader
    HeaderStyleMode.File -> HeaderSettingsEditorTab.FileHeader
    HeaderStyleMode.Gradient,
    HeaderStyleMode.Pattern -> HeaderSettingsEditorTab.GradientHeader
}

/**
 * Caller-driven editor for header settings. Tab clicks, picker edits, file picks, stored-image
 * selection, frame transforms and deletions each go out through their callback. The only local
 * state is which symbol-colour sub-tab is shown.
 */
@Composable
fun HeaderSettingsEditorPanel(
    settings: HeaderStyleSettings,
    selectedTab: HeaderSettingsEditorTab,
    headerFilePreviewState: HeaderFilePreviewState?,
    storedHeaderImages: List<StoredHeaderImage>,
    selectedStoredHeaderImageId: String?,
    headerFrameOutputSize: IntSize,
    headerFrameSizeLabel: String,
    headerFileMessage: String?,
    onSelectedTabChange: (HeaderSettingsEditorTab) -> Unit,
    onSettingsChange: (HeaderStyleSettings) -> Unit,
    onPickHeaderFile: () -> Unit,
    onSelectStoredHeaderImage: (String) -> Unit,
    onHeaderFileTransformChange: (HeaderImageTransform) -> Unit,
    onDeleteCurrentHeaderFile: (String) -> Unit,
) {
    val colors = AppChromeTheme.colors
    val scrollState = rememberScrollState()
    // Remembered inside this composable, so the text/buttons sub-tab resets to HeaderText whenever
    // the panel leaves composition.
    var symbolTab by remember { mutableStateOf(HeaderSymbolColorTab.HeaderText) }
    // The order of this list sets the tab order and the index that selectedIndex and the indicator
    // use.
    val tabs = listOf(
        HeaderSettingsEditorTab.GradientHeader,
        HeaderSettingsEditorTab.SolidHeader,
        HeaderSettingsEditorTab.FileHeader,
        HeaderSettingsEditorTab.SymbolColors,
    )
    // Falls back to the first tab when selectedTab is not in the list, so the TabRow index and
    // tabPositions lookup stay in range.
    val selectedIndex = tabs.indexOf(selectedTab).takeIf { it >= 0 } ?: 0
    // Derives the header colours with the text and button overrides cleared. The symbol-colour
    // pickers can then show the style's own default colours when no override is set.
    val headerAppearance = buildHeaderAppearanceColors(
        colors,
        settings.copy(headerTextColorHex = null, headerButtonsColorHex = null),
    )

    // The editing card takes the remaining height through weight(1f) and scrolls vertically inside
    // its own bounds.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.screenBackground)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(12.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.cardBorder),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                TabRow(
                    selectedTabIndex = selectedIndex,
                    containerColor = colors.surface,
                    contentColor = colors.primaryText,
                    indicator = { tabPositions ->
                        TabRowDefaults.Indicator(
                            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedIndex]),
                            color = colors.iconTint,
                        )
                    },
                ) {
                    // Each tab click first reports the new tab, then switches the style mode to
                    // match. Choosing a style tab therefore also makes that style active, not just
                    // visible.
                    tabs.forEach { tab ->
                        Tab(
                            selected = selectedTab == tab,
                            onClick = {
                                onSelectedTabChange(tab)
                                when (tab) {
                                    HeaderSettingsEditorTab.GradientHeader -> {
                                        onSettingsChange(
                                            settings.copy(
                                                styleMode = HeaderStyleMode.Gradient,
                                            ),
                                        )
                                    }

                                    // HeaderStyleMode.Solid is passed positionally here, as in the
                                    // other Solid and Gradient copies in this file.
                                    HeaderSettingsEditorTab.SolidHeader -> {
                                        onSettingsChange(
                                            settings.copy(
                                                HeaderStyleMode.Solid,
                                                HeaderStyleMode.Solid,
                                            ),
                                        )
                                    }

                                    HeaderSettingsEditorTab.FileHeader -> {
                                        onSettingsChange(
                                            settings.copy(
                                                styleMode = HeaderStyleMode.File,
                                            ),
                                        )
                                    }

                                    // The symbol-colour tab leaves the style mode alone, since
                                    // those colours apply to every header style.
                                    HeaderSettingsEditorTab.SymbolColors -> Unit
                                }
                            },
                            text = { Text(tab.title) },
                        )
                    }
                }

                when (selectedTab) {
                    HeaderSettingsEditorTab.GradientHeader -> {
                        // The picker always receives a Gradient copy, even when the current mode
                        // is Pattern. Whatever it returns is copied with Gradient passed
                        // positionally again before it reaches the caller.
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            val gradientSettings = settings.copy(
                                HeaderStyleMode.Gradient,
                                HeaderStyleMode.Gradient,
                            )
                            HeaderGradientPickerContent(
                                settings = gradientSettings,
                                onSettingsChange = { updated ->
                                    onSettingsChange(
                                        updated.copy(
                                            HeaderStyleMode.Gradient,
                                            HeaderStyleMode.Gradient,
                                        ),
                                    )
                                },
                            )
                        }
                    }

                    // Each colour chosen in the picker is sent back with the Solid mode reapplied
                    // and the new hex stored in solidColorHex.
                    HeaderSettingsEditorTab.SolidHeader -> {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(
                                text = "Текущий цвет: ${settings.solidColorHex}",
                                style = MaterialTheme.typography.bodyMedium,
                                color = colors.secondaryText,
                            )
                            // colorHex only seeds the picker. The line above reflects later
                            // changes as they come back through settings.
                            HeaderSolidColorPickerContent(
                                colorHex = settings.solidColorHex,
                                onColorChange = { hex ->
                                    onSettingsChange(
                                        settings.copy(
                                            HeaderStyleMode.Solid,
                                            HeaderStyleMode.Solid,
                                            solidColorHex = hex,
                                        ),
                                    )
                                },
                            )
                        }
                    }

                    // The pick and select callbacks are wrapped so the settings switch to File
                    // mode before the outer callback runs. Selecting a stored image also writes
                    // its id into fileImageId.
                    HeaderSettingsEditorTab.FileHeader -> {
                        HeaderFileTabContent(
                            headerFilePreviewState = headerFilePreviewState,
                            storedHeaderImages = storedHeaderImages,
                            selectedStoredHeaderImageId = selectedStoredHeaderImageId,
                            headerFrameOutputSize = headerFrameOutputSize,
                            headerFrameSizeLabel = headerFrameSizeLabel,
                            headerFileMessage = headerFileMessage,
                            onPickHeaderFile = {
                                onSettingsChange(
                                    settings.copy(
                                        styleMode = HeaderStyleMode.File,
                                    ),
                                )
                                onPickHeaderFile()
                            },
                            onSelectStoredHeaderImage = { imageId ->
                                onSettingsChange(
                                    settings.copy(
                                        styleMode = HeaderStyleMode.File,
                                        fileImageId = imageId,
                                    ),
                                )
                                onSelectStoredHeaderImage(imageId)
                            },
                            onHeaderFileTransformChange = onHeaderFileTransformChange,
                            onDeleteStoredHeaderImage = onDeleteCurrentHeaderFile,
                        )
                    }

                    // These pickers write only the header text or button overrides and keep the
                    // rest of the settings, whichever style tab was active before.
                    HeaderSettingsEditorTab.SymbolColors -> {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                text = "Эти цвета применяют" +
                                        "ся ко всем шапкам приложения.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = colors.secondaryText,
                            )

                            // The ordinal works as the tab index because the tabs below are built
                            // from HeaderSymbolColorTab.entries in declaration order.
                            TabRow(
                                selectedTabIndex = symbolTab.ordinal,
                                containerColor = colors.surface,
                                contentColor = colors.primaryText,
                                indicator = { tabPositions ->
                                    TabRowDefaults.Indicator(
                                        modifier = Modifier.tabIndicatorOffset(tabPositions[symbolTab.ordinal]),
                                        color = colors.iconTint,
                                    )
                                },
                            ) {
                                HeaderSymbolColorTab.entries.forEach { tab ->
                                    Tab(
                                        selected = symbolTab == tab,
                                        onClick = { symbolTab = tab },
                                        text = { Text(tab.title) },
                                    )
                                }
                            }

                            when (symbolTab) {
                                HeaderSymbolColorTab.HeaderText -> {
                                    // Without a stored override, the picker starts from the
                                    // derived default text colour as hex. The first change then
                                    // writes an explicit headerTextColorHex.
                                    ColorPickerSliderPanel(
                                        selectedColor = settings.headerTextColorHex ?: headerAppearance.contentColor.toHex(),
                                        pastelMode = false,
                                        onHexChange = { hex ->
                                            onSettingsChange(
                                                settings.copy(
                                                    headerTextColorHex = hex,
                                                ),
                                            )
                                        },
                                        showCalendarPreview = false,
                                    )
                                }

                                HeaderSymbolColorTab.HeaderButtons -> {
                                    // Same fallback as the text picker, using the derived icon
                                    // tint as the starting button colour.
                                    ColorPickerSliderPanel(
                                        selectedColor = settings.headerButtonsColorHex ?: headerAppearance.iconTint.toHex(),
                                        pastelMode = false,
                                        onHexChange = { hex ->
                                            onSettingsChange(
                                                settings.copy(
                                                    headerButtonsColorHex = hex,
                                                ),
                                            )
                                        },
                                        showCalendarPreview = false,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fixed 54dp-high preview of a header style. It shows the stored image for File mode and the
 * pattern or colour surface otherwise.
 */
@Composable
fun HeaderStylePreviewThumb(
    settings: HeaderStyleSettings,
    modifier: Modifier = Modifier,
) {
    val colors = AppChromeTheme.colors
    // The image id is passed only in File mode, so other modes pass null and get the pattern
    // surface.
    val fileImageBitmap = rememberStoredHeaderImageBitmap(
        imageId = settings.fileImageId.takeIf { settings.styleMode == HeaderStyleMode.File },
    )

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.cardBorder),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A File-mode style with no bitmap returned, for example an id that no longer
            // resolves, falls through to the pattern surface rather than an empty box.
            if (settings.styleMode == HeaderStyleMode.File && fileImageBitmap != null) {
                // The default HeaderImageTransform is used, so the thumbnail ignores any framing
                // the user saved for this image.
                HeaderFileImage(
                    sourceBitmap = fileImageBitmap,
                    transform = HeaderImageTransform(),
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // styleOverride makes the surface draw these settings instead of the app's current
                // header. The empty content lambda leaves only the background.
                HeaderPatternSurface(
                    containerColor = colors.headerSurface,
                    styleOverride = settings,
                    modifier = Modifier.fillMaxSize(),
                ) {
                }
            }
        }
    }
}

/**
 * File-tab body. It offers a pick button, a scrollable strip of stored images, the exact output
 * size label, an optional message and, while a picked file is pending, the framing preview.
 */
@Composable
private fun HeaderFileTabContent(
    headerFilePreviewState: HeaderFilePreviewState?,
    storedHeaderImages: List<StoredHeaderImage>,
    selectedStoredHeaderImageId: String?,
    headerFrameOutputSize: IntSize,
    headerFrameSizeLabel: String,
    headerFileMessage: String?,
    onPickHeaderFile: () -> Unit,
    onSelectStoredHeaderImage: (String) -> Unit,
    onHeaderFileTransformChange: (HeaderImageTransform) -> Unit,
    onDeleteStoredHeaderImage: (String) -> Unit,
) {
    val colors = AppChromeTheme.colors
    // Holds the id waiting for delete confirmation. A non-null value is also what shows the dialog
    // below.
    var pendingDeleteImageId by remember { mutableStateOf<String?>(null) }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedButton(
            onClick = onPickHeaderFile,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = colors.surface,
                contentColor = colors.primaryText,
            ),
            border = ButtonDefaults.outlinedButtonBorder,
        ) {
            Icon(
                imageVector = Icons.Filled.AddCircle,
                contentDescription = "Выбрать файл шапки",
                tint = colors.primaryText,
            )
            Spacer(Modifier.size(8.dp))
            Text("Выбрать файл шапки")
        }

        // The heading and the strip appear only when at least one stored image exists.
        if (storedHeaderImages.isNotEmpty()) {
            Text(
                text = "Загруженные шапки",
                style = MaterialTheme.typography.titleSmall,
                color = colors.primaryText,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A stored image is marked selected only when no new file preview is open. That
                // keeps a stored image from looking active while a freshly picked file is being
                // framed.
                storedHeaderImages.forEach { image ->
                    StoredHeaderImageThumb(
                        image = image,
                        selected = image.id == selectedStoredHeaderImageId &&
                            headerFilePreviewState == null,
                        onClick = { onSelectStoredHeaderImage(image.id) },
                        onDeleteRequest = { pendingDeleteImageId = image.id },
                    )
                }
            }
        }

        Text(
            text = "Точный размер готовой шапки для этого устройства: $headerFrameSizeLabel",
            style = MaterialTheme.typography.bodyMedium,
            color = colors.secondaryText,
        )

        // Shown only when the caller passes a message; null hides the line.
        headerFileMessage?.let { message ->
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = colors.secondaryText,
            )
        }

        // The framing editor appears only while a picked file is being previewed.
        if (headerFilePreviewState != null) {
            HeaderFilePreviewFrame(
                state = headerFilePreviewState,
                outputSize = headerFrameOutputSize,
                onTransformChange = onHeaderFileTransformChange,
            )
        }
    }

    // Placed outside the Column so the dialog does not take space in the layout. Confirm reads the
    // pending id, passes it to the delete callback, then clears it. Dismiss just clears it.
    AppAlertDialog(
        visible = pendingDeleteImageId != null,
        title = "Удалить шапку?",
        text = "Эту загруженную шапку потом придётся выбирать заново из галереи.",
        confirmText = "Удалить",
        dismissText = "Отмена",
        tone = AppDialogTone.Destructive,
        onConfirm = {
            pendingDeleteImageId?.let(onDeleteStoredHeaderImage)
            pendingDeleteImageId = null
        },
        onDismiss = { pendingDeleteImageId = null },
    )
}

/**
 * Draws the picked image behind a crop frame whose aspect ratio matches the output size, on a
 * canvas tall enough to drag the image around it. Frame geometry goes to both the image and the
 * gesture handler so they agree on where the frame is. A null state still draws the empty canvas
 * and the frame.
 */
@Composable
internal fun HeaderFilePreviewFrame(
    state: HeaderFilePreviewState?,
    outputSize: IntSize,
    onTransformChange: (HeaderImageTransform) -> Unit,
) {
    val colors = AppChromeTheme.colors
    val density = LocalDensity.current
    // The gesture handler is handed this State rather than the value. A long-lived handler can
    // then read the newest preview state without being recreated on each recomposition.
    val latestHeaderFilePreviewState = rememberUpdatedState(state)
    val outputWidth = outputSize.width.toFloat()
    // The height is clamped to 1 so the aspect ratio is not divided by zero.
    val outputHeight = outputSize.height.coerceAtLeast(1)
    val aspectRatio = outputWidth / outputHeight
    val sourceBitmap = state?.sourceBitmap

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.cardBorder),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                val availableWidthPx = constraints.maxWidth.toFloat()
                // The frame uses 92% of the available width, matching fillMaxWidth(0.92f) on the
                // border box, so the computed frame and the drawn border line up. Example: 400 px
                // available with a 1080×360 output gives aspectRatio 3, a 368 px wide by about
                // 122.7 px high frame, and frameLeftPx 16.
                val previewWidthPx = (availableWidthPx * 0.92f).coerceAtLeast(1f)
                val previewHeightPx = (previewWidthPx / aspectRatio).coerceAtLeast(1f)
                val frameSize = IntSize(
                    width = previewWidthPx.toInt().coerceAtLeast(1),
                    height = previewHeightPx.toInt().coerceAtLeast(1),
                )
                val frameLeftPx = ((availableWidthPx - previewWidthPx) / 2f).coerceAtLeast(0f)

                // baseScale is the larger of the two fit ratios, so the bitmap covers the frame in
                // both directions. The canvas must then fit the scaled image height plus a 32dp
                // margin. Example with the 368×122.7 frame, a 2000×1000 bitmap and density 2:
                // baseScale is max(0.184, 0.123) = 0.184, giving 184 + 64 = 248 px.
                val previewImageHeightPx = if (sourceBitmap != null) {
                    val baseScale = maxOf(
                        previewWidthPx / sourceBitmap.width.coerceAtLeast(1),
                        previewHeightPx / sourceBitmap.height.coerceAtLeast(1),
                    )
                    maxOf(
                        previewHeightPx,
                        sourceBitmap.height * baseScale + with(density) { 32.dp.toPx() },
                    )
                } else {
                    with(density) { 300.dp.toPx() }
                }
                // The canvas is never shorter than 300dp. In the example, 248 px becomes 600 px,
                // and frameTopPx becomes (600 − 122.7) / 2 ≈ 238.7.
                val previewCanvasHeightPx = previewImageHeightPx
                    .coerceAtLeast(with(density) { 300.dp.toPx() })

                // frameTopPx is measured inside the canvas height, where the border is centred,
                // and it is never negative.
                val frameTopPx = ((previewCanvasHeightPx - previewHeightPx) / 2f).coerceAtLeast(0f)
                // Remembered so that a recomposition during a gesture does not restart it.
                val gestureHandler = remember(sourceBitmap, previewWidthPx, previewHeightPx, onTransformChange) {
                    HeaderFilePreviewGestureHandler(
                        sourceBitmap,
                        latestHeaderFilePreviewState,
                        previewWidthPx,
                        previewHeightPx,
                        onTransformChange,
                    )
                }

                // pointerInput restarts its gesture handling when the bitmap or the handler
                // instance changes. The faint translucent background marks the draggable area
                // around the frame.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(with(density) { previewCanvasHeightPx.toDp() })
                        .background(Color(0x0A000000), RoundedCornerShape(10.dp))
                        .pointerInput(sourceBitmap, gestureHandler),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (state != null) {
                        // The image is placed relative to the frame, through the reference crop
                        // size and viewport offset, so the transform matches the frame the user sees.
                        HeaderFileImage(
                            sourceBitmap = state.sourceBitmap,
                            transform = state.transform,
                            modifier = Modifier.fillMaxSize(),
                            referenceCropSizeOverride = frameSize,
                            referenceViewportOffsetPx = Offset(frameLeftPx, frameTopPx),
                            clipToBounds = false,
                        )
                    }

                    // Aligned to the centre at 92% width and the frame height, this border covers
                    // the same rectangle as frameLeftPx, frameTopPx and frameSize.
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .fillMaxWidth(0.92f)
                            .height(with(density) { previewHeightPx.toDp() })
                            .border(2.dp, Color(0xFFFEEA08), RoundedCornerShape(10.dp)),
                    )
                }
            }
        }
    }
}

/**
 * Thumbnail for one stored header image, with a separate round close button that only requests
 * deletion.
 */
@Composable
private fun StoredHeaderImageThumb(
    image: StoredHeaderImage,
    selected: Boolean,
    onClick: () -> Unit,
    onDeleteRequest: () -> Unit,
) {
    val colors = AppChromeTheme.colors
    val imageBitmap = rememberStoredHeaderImageBitmap(image.id)

    // The outer box is 10dp wider and 12dp taller than the card inside it. The card sits at the
    // bottom start, so the 25dp close button at the top end overlaps the card's corner instead of
    // covering the image.
    Box(
        modifier = Modifier.size(width = 142.dp, height = 70.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .size(width = 132.dp, height = 58.dp),
            shape = RoundedCornerShape(10.dp),
            color = colors.surface,
            border = BorderStroke(
                width = 1.dp,
                color = if (selected) Color(0xFFFEEA08) else colors.cardBorder,
            ),
        ) {
            // While no bitmap is available, an empty box keeps the card at full size.
            if (imageBitmap != null) {
                HeaderFileImage(
                    sourceBitmap = imageBitmap,
                    transform = HeaderImageTransform(),
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Box(modifier = Modifier.fillMaxSize())
            }
        }

        // This is a separate clickable layered above the card, so tapping it asks for deletion and
        // does not select the image.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(25.dp)
                .background(color = colors.surface, shape = CircleShape)
                .border(width = 1.dp, color = colors.cardBorder, shape = CircleShape)
                .clickable(onClick = onDeleteRequest),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Удалить шапку",
                modifier = Modifier.size(12.dp),
                tint = colors.primaryText,
            )
        }
    }
}
