/*
 * Renders the annotation list screen in Compose: a lazy column of annotation rows with a trailing
 * end item, a centred empty-state message, an action-bar footer and a clear-all confirmation
 * dialog. Row gestures only write local state: the dragged index, the accumulated drag offset, the
 * drop target index and per-row slide states. When a row sets showPrompt or
 * showDeleteConfirmationDialog to true, a LaunchedEffect reports the move through
 * onItemPositionSet and then resets that state. Each composition also publishes the row height in
 * pixels through itemHeightPx. DeleteDialog supplies the confirm and cancel alert for the
 * clear-all flow.
 */
package com.pspdfkit.internal.ui.annotations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.AlertDialog
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import com.pspdfkit.R
import com.pspdfkit.internal.annotations.AnnotationHeaderValues
import com.pspdfkit.internal.annotations.AnnotationListState
import com.pspdfkit.internal.annotations.createFooterStyle
import com.pspdfkit.internal.utilities.ResourceUtils
import com.pspdfkit.internal.views.outline.annotations.AnnotationListItem
import io.nutrient.presentation.utils.modifier.debugTestTag
import io.nutrient.presentation.utils.touch.SlideState
import kotlinx.coroutines.launch

/** Height of a list item in pixels, updated on every composition of the annotations list. */
internal var itemHeightPx: Int = 0
    /**
     * Only code in this file can write the value. Readers elsewhere see the height from the most
     * recent composition, or 0 before the list has composed once.
     */
    private set

/**
 * Draws nothing if the state has no theme. Otherwise it wires each row's callbacks to local state
 * and passes committed moves, deletions, clear-all and edit requests to the caller's lambdas.
 */
@Composable
internal fun AnnotationsListComposable(
    state: AnnotationListState,
    onItemClick: (AnnotationListItem) -> Unit,
    onDeleteConfirmed: (AnnotationListItem) -> Unit,
    onItemPositionSet: (AnnotationListItem, AnnotationListItem, Int) -> Unit,
    onClearAll: () -> Unit,
    onEditAnnotations: () -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // A null theme ends the composition early, so the list, footer and any open dialog all
    // disappear until a theme is present.
    val colors = state.theme ?: return
    val itemsList = state.items

    val headerValues = AnnotationHeaderValues(
        context, LocalDensity.current,
    )
    var deleteClearAnnotationsDialog by remember { mutableStateOf(false) }
    // Collects rows whose delete action fired. The delete effect reads only the first entry and
    // then clears the list.
    val deleteAnnotationsList = remember { mutableStateListOf<AnnotationListItem>() }
    var prevOffset by remember { mutableFloatStateOf(0f) }
    var showDeleteConfirmationDialog by remember { mutableStateOf(false) }
    var showPrompt by remember { mutableStateOf(false) }
    // -1 means no drag is in progress. The first onDrag from a row sets this to that row's index.
    var selectedOption by remember { mutableIntStateOf(-1) }
    var landscapeItemIndex by remember { mutableIntStateOf(0) }
    // Filled once from the initial items. Items added later have no entry until a row writes one,
    // so the row lookup falls back to NONE.
    val itemsListStates = remember {
        mutableStateMapOf<AnnotationListItem, SlideState>().apply {
            putAll(itemsList.associateWith { SlideState.NONE })
        }
    }

    // Applies a finished drag and resets the drag state.
    LaunchedEffect(showPrompt) {
        // The effect is keyed on showPrompt. Setting it back to false at the end is what lets the
        // next drag end start the effect again, because a second true would not change the key.
        if (showPrompt) {
            launch {
                val fromIndex = selectedOption
                val toIndex = landscapeItemIndex
                // With six items, dragging row 2 onto target 5 calls onItemPositionSet(items[2],
                // items[5], 5). An idle drag (-1), an out-of-range target or dropping on the same
                // row reports nothing.
                if (fromIndex in itemsList.indices && toIndex in itemsList.indices && fromIndex != toIndex) {
                    onItemPositionSet(itemsList[fromIndex], itemsList[toIndex], toIndex)
                }
                // Every row returns to NONE, so any row left slid open by the gesture closes
                // again.
                itemsList.forEach { itemsListStates[it] = SlideState.NONE }
                prevOffset = 0f
                selectedOption = -1
                landscapeItemIndex = 0
                showPrompt = false
            }
        }
    }

    // After a delete, this runs only if a drag had set selectedOption. It reports a move of that
    // row onto the deleted item at its current index; indexOf gives -1 if the item is already gone
    // from the list. The pending deletes and the drag state are then cleared.
    LaunchedEffect(showDeleteConfirmationDialog) {
        if (showDeleteConfirmationDialog) {
            launch {
                val fromIndex = selectedOption
                val target = deleteAnnotationsList.firstOrNull()
                if (fromIndex in itemsList.indices && target != null) {
                    onItemPositionSet(itemsList[fromIndex], target, itemsList.indexOf(target))
                }
                deleteAnnotationsList.clear()
                itemsList.forEach { itemsListStates[it] = SlideState.NONE }
                prevOffset = 0f
                selectedOption = -1
                showDeleteConfirmationDialog = false
            }
        }
    }

    with(LocalDensity.current) {
        // Converts the dp height with the current density and truncates. For example, 56 dp at
        // density 2.75 gives 154 px.
        itemHeightPx = headerValues.itemHeight.toPx().toInt()
    }

    Column(
        modifier = modifier
            .background(
                color = Color(colors.backgroundColor),
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the list all height left after the footer and dialog, which keeps the
        // footer at the bottom.
        Box(modifier = Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.TopStart) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = rememberLazyListState(),
            ) {
                // Rows are addressed by position, so isDragged and the drag offset follow
                // selectedOption as an index. Only the dragged row receives a non-zero offset.
                items(itemsList.size) { index ->
                    val item = itemsList[index]
                    AnnotationItemComposable(
                        item = item,
                        state = state,
                        slideState = itemsListStates[item] ?: SlideState.NONE,
                        isDragged = selectedOption == index,
                        dragOffset = if (selectedOption == index) prevOffset else 0f,
                        headerValues = headerValues,
                        colors = colors,
                        context = context,
                        onItemClick = onItemClick,
                        onSlideStateChange = { slideState -> itemsListStates[item] = slideState },
                        onDelete = {
                            deleteAnnotationsList.add(item)
                            onDeleteConfirmed(item)
                            showDeleteConfirmationDialog = true
                        },
                        onDrag = { offset ->
                            selectedOption = index
                            prevOffset += offset
                        },
                        onDragTargetChange = { targetIndex -> landscapeItemIndex = targetIndex },
                        onDragEnd = { showPrompt = true },
                    )
                }

                // The end item follows the rows and is present even when the list is empty.
                item {
                    AnnotationListEndItem(
                        state = state,
                        colors = colors,
                        headerValues = headerValues,
                    )
                }
            }

            // The empty message is laid over the list in the centre of the box rather than
            // replacing it.
            AnimatedVisibility(
                visible = state.isEmptyMessageVisible,
                modifier = Modifier.align(Alignment.Center),
            ) {
                Text(
                    text = stringResource(R.string.pspdf__no_annotations),
                    style = TextStyle(color = Color(colors.defaultTextColor)),
                )
            }
        }

        val inActionBarMode = state.isInActionBarMode
        // The footer appears only in action-bar mode. Whether items exist is passed in, and its
        // clear action only opens the confirmation dialog.
        AnimatedVisibility(visible = inActionBarMode) {
            annotationListFooter(
                createFooterStyle(colors, state.footerMode),
                itemsList.isNotEmpty(),
                onEditAnnotations,
                { deleteClearAnnotationsDialog = true },
                headerValues,
                Modifier.fillMaxWidth(),
            )
        }

        // Confirming calls onClearAll before hiding the dialog. Cancelling or dismissing only
        // hides it.
        AnimatedVisibility(visible = deleteClearAnnotationsDialog) {
            DeleteDialog(
                backgroundColor = Color(colors.backgroundColor),
                onConfirmClick = {
                    onClearAll()
                    deleteClearAnnotationsDialog = false
                },
                onDismissClick = {
                    deleteClearAnnotationsDialog = false
                },
                clearAllButtonColor = Color(colors.defaultTextColor),
            )
        }
    }
}

/**
 * The Cancel button and any outside dismissal both call onDismissClick. Both buttons and the
 * message text use clearAllButtonColor, and the supplied background colours the dialog.
 */
@Composable
internal fun DeleteDialog(
    modifier: Modifier = Modifier,
    backgroundColor: Color,
    onConfirmClick: () -> Unit,
    onDismissClick: () -> Unit,
    clearAllButtonColor: Color,
) {
    // Used to resolve the button and message strings through ResourceUtils instead of
    // stringResource.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismissClick,
        confirmButton = {
            TextButton(
                onClick = onConfirmClick,
                modifier = Modifier.debugTestTag("Clear All Annotations Dialog Button"),
                colors = ButtonDefaults.textButtonColors(contentColor = clearAllButtonColor),
            ) {
                Text(
                    text = ResourceUtils.getString(
                        context,
                        R.string.pspdf__clear,
                    ),
                )
            }
        },
        modifier = modifier,
        dismissButton = {
            TextButton(
                onClick = onDismissClick,
                colors = ButtonDefaults.textButtonColors(contentColor = clearAllButtonColor),
            ) {
                Text(
                    text = ResourceUtils.getString(
                        context,
                        R.string.pspdf__cancel,
                    ),
                )
            }
        },
        text = {
            Text(
                text = ResourceUtils.getString(
                    context,
                    R.string.pspdf__clear_annotations_confirm,
                ),
                style = MaterialTheme.typography.body1.copy(
                    color = clearAllButtonColor,
                ),
            )
        },
        backgroundColor = backgroundColor,
    )
}
