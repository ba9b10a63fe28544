/*
 * Shows the user's list of dishes read from CalendarDataStorage under the "base" key, with a
 * header, an optional ad banner, a type filter and overlays for adding, editing, viewing and
 * confirming deletion. CookingScreen keeps all screen state in remembered values: the dish list,
 * which overlay is open, the dish id each overlay refers to, the dish awaiting deletion and the
 * filter. DishRow only reports taps back through callbacks. Each save or delete writes to storage
 * in a coroutine and then calls reloadCookingDishes, which seeds the store if needed and replaces
 * the list contents. toUi and toDto copy the same six fields between the storage record and
 * CookingDish, and imeVisibleCompat hides the bottom bar while the keyboard is up.
 */
package com.example.calendarapp.core.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.MarqueeAnimationMode
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.calendarapp.ads.YandexBanner
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.store.StoreFeatures
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.components.HeaderPatternStrip
import com.example.calendarapp.core.ui.components.HeaderPatternSurface
import com.example.calendarapp.core.ui.components.LongPressDeletePopup
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import androidx.compose.runtime.snapshots.SnapshotStateList
import android.content.Context
import android.view.ViewTreeObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

const val COOKING_MAX_TITLE_LEN = 60
/**
 * Black at 30 percent opacity.
 */
val CookingOverlayDimColor = Color.Black.copy(alpha = 0.30f)
val CookingOverlayTextColor = Color(0xFF4D4D4D)
/**
 * Labels a dish type may carry; filtering compares typeLabel strings exactly, so a label outside
 * this list still works as its own filter value.
 */
val CookingDishTypes = listOf("суп", "горячее", "салат", "гарнир", "напиток", "десерт")

/**
 * onBack is reached from two places: the system back gesture and the header chevron.
 */
@Composable
fun CookingScreen(onBack: () -> Unit) {
    val colors = AppChromeTheme.colors
    // Routes system back to onBack for as long as this screen is composed.
    BackHandler { onBack() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A snapshot list that reloadCookingDishes changes in place, so every reader recomposes; it
    // stays empty until the first load finishes.
    val dishes = remember { mutableStateListOf<CookingDish>() }
    var showAddDish by remember { mutableStateOf(false) }
    // null together with showAddDish = true means the overlay creates a new dish rather than
    // editing one.
    var editingDishId by remember { mutableStateOf<String?>(null) }
    var showViewDish by remember { mutableStateOf(false) }
    var viewingDishId by remember { mutableStateOf<String?>(null) }
    // While non-null, the delete confirmation dialog is shown for this dish.
    var pendingDeleteDish by remember { mutableStateOf<CookingDish?>(null) }
    // null shows every dish; otherwise only dishes whose typeLabel equals this value.
    var typeFilter by remember { mutableStateOf<String?>(null) }
    // Read on each composition and used only to hide the bottom bar.
    val imeVisible = imeVisibleCompat()

    // Local helper so every callback reloads with the same scope, context and list.
    fun reload() = reloadCookingDishes(scope, context, dishes)

    // Keyed on Unit, so the first load runs once on entry and not on recomposition.
    LaunchedEffect(Unit) {
        reload()
    }

    // Each overlay gets its dish by looking up the stored id in the current list; the lookup
    // reruns only when the id changes. An id missing from the list gives null, which
    // AddDishOverlay receives just as it does for a new dish.
    val editingDish = remember(editingDishId) { editingDishId?.let { id -> dishes.firstOrNull { it.id == id } } }
    // A null result leaves the view overlay empty; see the let below.
    val viewingDish = remember(viewingDishId) { viewingDishId?.let { id -> dishes.firstOrNull { it.id == id } } }
    // With no filter this is the live `dishes` list itself. With a filter it is a copy, recomputed
    // when `typeFilter` or the contents of `dishes` change.
    val visibleDishes = remember(typeFilter, dishes.toList()) {
        // Example: three dishes, one of which has the filtered label, give a one-item list.
        if (typeFilter == null) dishes else dishes.filter { it.typeLabel == typeFilter }
    }
    val headerAppearance = AppChromeTheme.headerAppearance
    // Every header size below is multiplied by this factor, e.g. 1.25 turns the 80.dp header into
    // 100.dp.
    val scale = AppChromeTheme.uiScale.scaleFactor
    val density = LocalDensity.current
    val headerHeight = 80.dp * scale
    val headerPaddingH = 8.dp * scale
    val headerPaddingV = 12.dp * scale
    val headerCorner = 20.dp * scale
    val headerContentHPad = 4.dp * scale
    val iconSize = 30.dp * scale
    val addIconSize = 24.dp * scale
    val iconButtonSize = 48.dp * scale
    val addButtonEndPadding = 12.dp * scale
    // Header pattern size in pixels: full display width by header height.
    val headerSizePx = IntSize(
        context.resources.displayMetrics.widthPixels.coerceAtLeast(1),
        with(density) { headerHeight.roundToPx() }.coerceAtLeast(1)
    )

    // Header and banner sit in the Scaffold bars, and the content Box applies the Scaffold's
    // padding so the list never sits under them.
    Scaffold(
        topBar = {
            Column {
                // Fills exactly the status bar height with the header color, so the header surface
                // continues under the status bar.
                HeaderPatternStrip(
                    colors.headerSurface,
                    Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars)
                )
                // Given the pixel size computed above: full display width by the scaled header
                // height.
                HeaderPatternSurface(
                    containerColor = colors.headerSurface,
                    fileReferenceSize = headerSizePx
                ) {
                    Column {
                        // Modifier order matters here: the outer padding insets the rounded
                        // backdrop from the edges, and the inner padding then keeps the icons
                        // inside it.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(headerHeight)
                                .padding(horizontal = headerPaddingH, vertical = headerPaddingV)
                                .background(headerAppearance.controlBackdropColor, RoundedCornerShape(headerCorner))
                                .padding(horizontal = headerContentHPad),
                            contentAlignment = Alignment.Center
                        ) {
                            // Back sits at the start, the title is centred by contentAlignment,
                            // and the add button sits at the end.
                            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart).size(iconButtonSize)) {
                                Icon(Icons.Filled.ChevronLeft, contentDescription = "Назад", modifier = Modifier.size(iconSize), tint = headerAppearance.iconTint)
                            }
                            Text("Моя готовка", color = headerAppearance.contentColor, style = MaterialTheme.typography.titleLarge)
                            // Clears any previous edit target so the overlay opens empty for a new
                            // dish.
                            IconButton(
                                onClick = {
                                    editingDishId = null
                                    showAddDish = true
                                },
                                modifier = Modifier.align(Alignment.CenterEnd).padding(end = addButtonEndPadding).size(iconButtonSize)
                            ) {
                                Icon(Icons.Filled.AddBox, contentDescription = "Добавить блюдо", modifier = Modifier.size(addIconSize), tint = headerAppearance.iconTint)
                            }
                        }
                        HorizontalDivider(thickness = 1.dp, color = headerAppearance.dividerColor)
                    }
                }
            }
        },
        bottomBar = {
            if (!showAddDish && !imeVisible) {
                // Shown only while the add/edit overlay is closed and the keyboard is hidden;
                // navigationBarsPadding keeps the banner above the system navigation bar.
                Column(Modifier.fillMaxWidth().background(colors.bottomBarSurface).navigationBarsPadding()) {
                    // Whether an ad is actually shown is decided by StoreFeatures.shouldShowAds.
                    YandexBanner(
                        adUnitId = "YOUR_YANDEX_AD_UNIT_ID",
                        enabled = StoreFeatures.shouldShowAds,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().background(colors.screenBackground).padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // The empty message tells apart having no dishes at all from having none of the
            // filtered type.
            if (visibleDishes.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = if (typeFilter == null) "Пока нет блюд. Добавьте то что умеете готовить." else "Нет блюд этого типа",
                        color = colors.secondaryText,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // Keys by id, so each row's remembered popup state follows its dish across
                    // reloads and filter changes; the ids must be unique, because LazyColumn
                    // rejects duplicate keys. Tapping the chip of the active type clears the
                    // filter; tapping any other chip switches the filter to that type.
                    items(visibleDishes, key = { it.id }) { dish ->
                        DishRow(
                            dish = dish,
                            isTypeSelected = typeFilter == dish.typeLabel,
                            onTypeClick = { typeFilter = if (typeFilter == dish.typeLabel) null else dish.typeLabel },
                            onTitleClick = {
                                viewingDishId = dish.id
                                showViewDish = true
                            },
                            onDelete = { pendingDeleteDish = dish },
                            onEdit = {
                                editingDishId = dish.id
                                showAddDish = true
                            }
                        )
                    }
                }
            }

            // Reached from a row's long-press popup or from the view overlay; dismissing only
            // clears the pending dish.
            pendingDeleteDish?.let { dish ->
                AppConfirmationDialog(
                    title = "Удалить блюдо?",
                    text = "${dish.typeLabel} — ${dish.title}",
                    confirmText = "Удалить",
                    dismissText = "Отмена",
                    tone = AppDialogTone.Destructive,
                    onConfirm = {
                        if (viewingDishId == dish.id) {
                            // If the view overlay shows the dish being deleted, it is closed first
                            // so it never shows a removed dish.
                            showViewDish = false
                            viewingDishId = null
                        }
                        scope.launch {
                            // The dialog stays up until the storage delete returns; only then is
                            // it cleared and the list reloaded.
                            CalendarDataStorage.deleteCookingRecipe(context, "base", dish.id)
                            pendingDeleteDish = null
                            reload()
                        }
                    },
                    onDismiss = { pendingDeleteDish = null }
                )
            }
            // Fades in over 120 ms and out over 90 ms; the same timings are used for the view
            // overlay.
            AnimatedVisibility(
                visible = showAddDish,
                enter = fadeIn(animationSpec = tween(durationMillis = 120)),
                exit = fadeOut(animationSpec = tween(durationMillis = 90))
            ) {
                // dish is null for a new dish. On save, a blank id is replaced by "cook_" followed
                // by the current millisecond clock, and that value becomes the storage key.
                AddDishOverlay(
                    dish = editingDish,
                    onClose = {
                        showAddDish = false
                        editingDishId = null
                    },
                    onSave = { dish ->
                        val safeId = dish.id.ifBlank { "cook_${System.currentTimeMillis()}" }
                        scope.launch {
                            // The overlay closes only after the write returns, and the reload then
                            // picks up the new or changed recipe.
                            CalendarDataStorage.saveCookingRecipe(context, "base", safeId, dish.toDto())
                            showAddDish = false
                            editingDishId = null
                            reload()
                        }
                    }
                )
            }

            AnimatedVisibility(
                visible = showViewDish,
                enter = fadeIn(animationSpec = tween(durationMillis = 120)),
                exit = fadeOut(animationSpec = tween(durationMillis = 90))
            ) {
                // If the id no longer resolves to a dish, nothing is drawn inside the animated
                // container.
                viewingDish?.let { dish ->
                    ViewDishOverlay(
                        dish = dish,
                        onClose = {
                            showViewDish = false
                            viewingDishId = null
                        },
                        onDelete = { pendingDeleteDish = dish }
                    )
                }
            }
        }
    }
}

/**
 * One card per dish. A tap opens the view overlay, a long press opens a delete popup at the press
 * position, the chip toggles the type filter and the pencil starts editing.
 */
@Composable
internal fun DishRow(
    dish: CookingDish,
    isTypeSelected: Boolean,
    onTypeClick: () -> Unit,
    onTitleClick: () -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit
) {
    val colors = AppChromeTheme.colors
    val primaryText = colors.primaryText
    var showDeleteMenu by remember { mutableStateOf(false) }
    // lastPressX is the last press position in pixels within the row, and cardWidthPx is updated
    // by onSizeChanged; the popup uses both to place itself over the card.
    var lastPressX by remember { mutableStateOf(0) }
    var cardWidthPx by remember { mutableStateOf(0) }

    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.TopStart) {
        Surface(
            modifier = Modifier.fillMaxWidth().onSizeChanged { size -> cardWidthPx = size.width },
            shape = RoundedCornerShape(12.dp),
            color = colors.surface,
            shadowElevation = 1.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) {
                        // onPress records the x position before the gesture is resolved, so the
                        // long-press popup opens where the finger went down; a plain tap opens the
                        // dish instead.
                        detectTapGestures(
                            onPress = { offset -> lastPressX = offset.x.toInt() },
                            onLongPress = { showDeleteMenu = true },
                            onTap = { onTitleClick() }
                        )
                    }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title whatever width the chip and edit button leave; a
                // title wider than that scrolls without end instead of wrapping.
                Text(
                    text = dish.title,
                    modifier = Modifier.weight(1f).basicMarquee(
                        iterations = Int.MAX_VALUE,
                        animationMode = MarqueeAnimationMode.Immediately
                    ),
                    color = primaryText,
                    fontSize = 16.sp,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The chip takes a fixed highlight color when its type is the active filter, and
                // the theme's surfaceVariant otherwise.
                Surface(
                    modifier = Modifier.clickable { onTypeClick() },
                    shape = RoundedCornerShape(8.dp),
                    color = if (isTypeSelected) Color(0xFFFFF0A8) else colors.surfaceVariant
                ) {
                    Text(dish.typeLabel, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = primaryText, style = MaterialTheme.typography.labelMedium)
                }
                Spacer(modifier = Modifier.width(6.dp))
                IconButton(
                    onClick = onEdit,
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(Icons.Filled.Edit, contentDescription = "Редактировать", tint = colors.secondaryText)
                }
            }
        }
        // Confirming hides the popup and then calls onDelete; in CookingScreen that only marks the
        // dish as pending, so the confirmation dialog still follows.
        LongPressDeletePopup(
            visible = showDeleteMenu,
            pressX = lastPressX,
            anchorWidth = cardWidthPx,
            onDismissRequest = { showDeleteMenu = false }
        ) {
            showDeleteMenu = false
            onDelete()
        }
    }

}

/**
 * Runs in the caller's scope: it seeds the "base" recipes if needed, reads them, then clears the
 * list and adds the mapped dishes. If two reloads overlap, each replaces the whole contents, and
 * the last one to finish decides the list.
 */
internal fun reloadCookingDishes(scope: CoroutineScope, context: Context, dishes: SnapshotStateList<CookingDish>) {
    scope.launch {
        CalendarDataStorage.ensureCookingRecipesSeeded(context, "base")
        val recipes = CalendarDataStorage.getCookingRecipes(context, "base")
        dishes.clear()
        dishes.addAll(recipes.map { it.toUi() })
    }
}

/**
 * Reports the keyboard as visible if either the root window insets say so or the Compose ime inset
 * has a bottom padding above zero.
 */
@Composable
fun imeVisibleCompat(): Boolean {
    val view = LocalView.current
    var imeVisibleByInsets by remember { mutableStateOf(false) }
    // Keyed on the view: the layout listener is added once per view and removed when the effect
    // leaves composition.
    DisposableEffect(view) {
        // A layout listener reads the root insets, so the view's own insets listener is left in
        // place.
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // When the root insets are unavailable, the result is false.
            imeVisibleByInsets = ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener) }
    }
    // The second signal covers cases where the ime inset changes before the layout listener fires.
    val imeBottomPadding = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    return imeVisibleByInsets || imeBottomPadding > 0.dp
}

/**
 * Copies all six fields from the storage record into the UI model.
 */
private fun CalendarDataStorage.CookingRecipe.toUi(): CookingDish =
    CookingDish(id = id, title = title, typeLabel = typeLabel, shortDesc = shortDesc, ingredients = ingredients, steps = steps)

/**
 * The inverse of toUi, used when saving; the id is copied as it is, even when blank.
 */
internal fun CookingDish.toDto(): CalendarDataStorage.CookingRecipe =
    CalendarDataStorage.CookingRecipe(id = id, title = title, typeLabel = typeLabel, shortDesc = shortDesc, ingredients = ingredients, steps = steps)
