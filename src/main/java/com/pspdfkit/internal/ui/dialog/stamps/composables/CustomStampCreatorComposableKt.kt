/*
 * Builds a custom stamp editor screen. It has a top bar with a back button, a live preview, a
 * single-line text field, a row of color swatches, date and time switches, and an accept button.
 * Every edit updates saveable state and then rebuilds the stamp item through createStampItem from
 * the current color, text and subtitle. The preview is redrawn from that item and the subtitle.
 * The subtitle is recomputed from the two flags only when a switch changes. The accept button
 * appears once text exists and passes the latest item to onStampAccepted.
 */
package com.pspdfkit.internal.ui.dialog.stamps.composables

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.pspdfkit.annotations.stamps.StampPickerItem
import com.pspdfkit.internal.annotations.drawing.StampPreviewDrawable
import com.pspdfkit.internal.utilities.PresetColors
import io.nutrient.presentation.utils.modifier.debugTestTag

/**
 * The styling color and textColor values are wrapped in Color(Int) as ARGB ints, for the top bar,
 * switch thumbs, FAB and typed text. The stampItem parameter seeds stampItemState and is also
 * passed as the last argument to every createStampItem call. The caller's modifier is extended
 * with a size listener before it reaches the Scaffold.
 */
@Composable
internal fun CustomStampCreatorComposable(
    title: String,
    stampItem: StampPickerItem?,
    onBackClick: () -> Unit,
    onStampAccepted: (StampPickerItem) -> Unit,
    styling: StampCreatorStyling,
    modifier: Modifier,
) {
    // Composition locals are read once per composition, and StampCreatorDimensions is rebuilt on
    // each recomposition.
    val context: Context = LocalContext.current
    val dimensions = StampCreatorDimensions(context, LocalDensity.current)
    // rememberSaveable keeps the current stamp item, text, flags, subtitle and color across
    // activity recreation. Editing can therefore resume without falling back to the parameter's
    // values.
    val stampItemState = rememberSaveable { mutableStateOf(stampItem) }
    val stampTextState = rememberSaveable { mutableStateOf("") }
    val includeDateState = rememberSaveable { mutableStateOf(true) }
    val includeTimeState = rememberSaveable { mutableStateOf(true) }
    val subtitleState = rememberSaveable {
        // Both flags start true, so the initial subtitle matches the switches' initial checked
        // state.
        mutableStateOf(createSubtitle(context, includeDateState.value, includeTimeState.value))
    }
    // Reading index 2 requires PresetColors.colors to hold at least three entries, or the first
    // composition throws.
    val colorState = rememberSaveable { mutableIntStateOf(PresetColors.colors[2]) }

    val density = LocalDensity.current
    // Unlike the states above, this uses plain remember. It resets to 0 after recreation and is
    // filled in again by the next layout pass.
    var screenWidth by remember { mutableIntStateOf(0) }

    Scaffold(
        modifier = modifier.onGloballyPositioned {
            // This is the Scaffold's measured width in pixels, not the display width. It is
            // rewritten on every layout, and each change recomposes the swatch row.
            screenWidth = it.size.width
        },
        topBar = {
            TopAppBar(
                title = {
                    Text(text = title)
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                backgroundColor = Color(
                    styling.color,
                ),
            )
        },
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.TopStart) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The preview is recomputed on every recomposition of this Column from the current
                // subtitle and stamp item. Color and text reach it only through stampItemState.
                val previewDrawable: StampPreviewDrawable? = createPreviewDrawable(
                    context,
                    subtitleState.value,
                    stampItemState.value,
                )
                // The text field and divider sit inside this let. They are composed only when a
                // preview drawable exists and converts to a bitmap, so a null preview hides the
                // text input too. The image description uses the original parameter's title, not
                // the edited item.
                previewDrawable?.toBitmap()?.asImageBitmap()?.let {
                    Image(
                        bitmap = it,
                        contentDescription = stampItem?.title,
                        modifier = Modifier
                            .align(
                                Alignment.CenterHorizontally,
                            )
                            .padding(dimensions.padding),
                    )
                    // The truncated text is stored first, and createStampItem then reads it back
                    // from stampTextState. A 45-character paste is therefore stored and used as
                    // its first 40 characters.
                    BasicTextField(
                        value = stampTextState.value,
                        onValueChange = { newText ->
                            // Stamp text is limited to 40 characters.
                            stampTextState.value = newText.take(40)
                            stampItemState.value = createStampItem(
                                context,
                                colorState.intValue,
                                stampTextState.value,
                                subtitleState.value,
                                stampItem,
                            )
                        },
                        modifier = Modifier.fillMaxWidth().padding(
                            start = dimensions.horizontalPadding,
                            top = dimensions.padding,
                            end = dimensions.horizontalPadding,
                        ),
                        singleLine = true,
                        textStyle = TextStyle(color = Color(styling.textColor)),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                innerTextField()
                            }
                        },
                    )
                    Divider(
                        modifier = Modifier.padding(
                            start = dimensions.horizontalPadding,
                            top = dimensions.padding,
                            end = dimensions.horizontalPadding,
                        ),
                    )
                }

                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Pixel width is split evenly and converted to dp. For example, 1080 px across
                    // 6 colors gives 180 px per swatch, which is 90 dp at density 2.0. Integer
                    // division can leave a few pixels unused: 1080 across 7 gives 154 px each, or
                    // 1078 px in total. Before the first layout, screenWidth is 0, so swatches
                    // have zero size. coerceAtLeast(1) avoids division by zero if the color list
                    // is empty.
                    item {
                        // Color swatches share the measured width of the screen.
                        val swatchSize = with(density) {
                            (screenWidth / PresetColors.colors.size.coerceAtLeast(1)).toDp()
                        }
                        Row(
                            modifier = Modifier.padding(vertical = dimensions.padding),
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            PresetColors.colors.forEach { color ->
                                Box(
                                    modifier = Modifier
                                        .size(swatchSize)
                                        .padding(defaultPadding)
                                        .background(Color(color), CircleShape)
                                        .clickable {
                                            // The color must be stored before createStampItem
                                            // reads colorState.intValue, otherwise the item would
                                            // keep the previous color.
                                            colorState.intValue = color
                                            stampItemState.value = createStampItem(
                                                context,
                                                colorState.intValue,
                                                stampTextState.value,
                                                subtitleState.value,
                                                stampItem,
                                            )
                                        },
                                )
                            }
                        }
                    }
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = dimensions.horizontalPadding),
                        ) {
                            // The order matters: first the flag, then the subtitle from both
                            // flags, then the item from the new subtitle. Rebuilding the item
                            // earlier would embed a stale subtitle.
                            Switch(
                                checked = includeDateState.value,
                                onCheckedChange = { checked ->
                                    includeDateState.value = checked
                                    subtitleState.value =
                                        createSubtitle(context, includeDateState.value, includeTimeState.value)
                                    stampItemState.value = createStampItem(
                                        context,
                                        colorState.intValue,
                                        stampTextState.value,
                                        subtitleState.value,
                                        stampItem,
                                    )
                                },
                                colors = SwitchDefaults.colors(checkedThumbColor = Color(styling.color)),
                            )
                            // This mirrors the date switch with the time flag. Only these two
                            // callbacks recompute the subtitle, so text and color edits reuse the
                            // last one.
                            Switch(
                                checked = includeTimeState.value,
                                onCheckedChange = { checked ->
                                    includeTimeState.value = checked
                                    subtitleState.value =
                                        createSubtitle(context, includeDateState.value, includeTimeState.value)
                                    stampItemState.value = createStampItem(
                                        context,
                                        colorState.intValue,
                                        stampTextState.value,
                                        subtitleState.value,
                                        stampItem,
                                    )
                                },
                                colors = SwitchDefaults.colors(checkedThumbColor = Color(styling.color)),
                            )
                        }
                    }
                }
            }
            // The FAB is shown only for non-empty text, so clearing the field hides it again even
            // though stampItemState still holds the last built item.
            AnimatedVisibility(
                visible = stampTextState.value.isNotEmpty(),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = dimensions.fabPadding, bottom = dimensions.fabPadding)
                    .debugTestTag("fab_accept_custom_stamp"),
            ) {
                // If stampItemState is null, the tap does nothing. Otherwise the current item is
                // handed to the caller unchanged.
                FloatingActionButton(
                    onClick = { stampItemState.value?.let(onStampAccepted) },
                    backgroundColor = Color(styling.color),
                ) {
                    Icon(imageVector = Icons.Filled.Check, contentDescription = null)
                }
            }
        }
    }
}

/**
 * This inset is applied inside each swatch before the circular background is drawn. Each circle's
 * diameter is therefore the swatch size minus 8 dp, which leaves gaps between neighbours.
 */
private val defaultPadding: Dp = 4.dp
