/*
 * Renders a document information screen in Jetpack Compose: a scrolling list of groups taken from
 * a DocumentInfoState, each drawn as a title, a tinted icon and its items, with a floating action
 * button placed over the bottom-end corner. On each group, updateDocumentInfoGroupWithThemeIcon is
 * called before isGroupEmpty is checked against the editing mode, and only groups that are not
 * empty are drawn, each followed by a divider. Items inside a group pass through isItemEnabled and
 * are sent either to the page-binding item composable or to the generic item composable. After
 * composition, a toast reports a failed save, and a preview builds a one-group sample state.
 */
package io.nutrient.presentation.documentinfo

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.pspdfkit.R
import com.pspdfkit.compose.theme.UiTheme
import com.pspdfkit.document.PageBinding
import com.pspdfkit.internal.documentinfo.DocumentInfoDimens
import com.pspdfkit.internal.documentinfo.DocumentInfoState
import com.pspdfkit.internal.documentinfo.isGroupEmpty
import com.pspdfkit.internal.documentinfo.isItemEnabled
import com.pspdfkit.internal.documentinfo.updateDocumentInfoGroupWithThemeIcon
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoGroup
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoPageBindingView
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoView

/**
 * Displays the document information in groups, together with a FAB button.
 *
 * @param modifier Modifier to apply to the layout of document info.
 * @param state The state of the document info UI.
 * @param onClick Callback to be invoked when the FAB button is clicked.
 */
@Composable
fun DocumentInfoComposable(modifier: Modifier = Modifier, state: DocumentInfoState, onClick: () -> Unit) {
    val context = LocalContext.current
    // A new DocumentInfoDimens is built from the context and density on every recomposition.
    val dimensions = DocumentInfoDimens(context, LocalDensity.current)
    val colors = UiTheme.colors.documentInfoColorScheme

    // Displaying a colored background.
    Box(modifier = Modifier.background(color = colors.backgroundColor), contentAlignment = Alignment.TopStart) {
        // The caller's modifier goes on the list, not on the outer Box, so the Box takes its size
        // from its children and the button is aligned within those bounds.
        LazyColumn(modifier = modifier) {
            // There is one lazy slot per group, in state order; a group judged empty keeps its
            // slot but emits nothing, not even a divider.
            items(state.items) { item ->
                item.updateDocumentInfoGroupWithThemeIcon()

                // Emptiness depends on the editing mode, so the same group can be hidden in one
                // mode and shown in the other.
                if (!item.isGroupEmpty(context, state.isInEditingMode)) {
                    // The padding is applied after clickable, so the click area also covers the
                    // group's margins.
                    Column(
                        modifier = Modifier
                            .clickable(onClick = {})
                            .padding(
                                start = dimensions.groupMarginStart,
                                top = dimensions.groupMarginTop,
                                end = dimensions.groupMarginEnd,
                                bottom = dimensions.groupMarginBottom,
                            )
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = item.title,
                            color = colors.groupTitleTextColor,
                            fontSize = dimensions.groupTitleTextSize,
                        )

                        Spacer(
                            modifier = Modifier
                                .height(dimensions.groupTitleMarginBottom)
                                .fillMaxWidth(),
                        )

                        // The icon and the content column share this Box; the column's start
                        // padding moves the text beside the icon rather than over it.
                        Box(
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Image(
                                painter = painterResource(item.iconRes),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(start = dimensions.groupIconMarginStart, top = 0.dp, end = 0.dp, bottom = 0.dp)
                                    .size(dimensions.groupIconSize),
                                colorFilter = ColorFilter.tint(colors.groupIconColor),
                            )

                            Column(
                                modifier = Modifier.padding(start = dimensions.groupContentMarginStart, top = 0.dp, end = 0.dp, bottom = 0.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The loop walks indices, not values, so the position is known
                                // when deciding whether to add a trailing spacer.
                                for (i in item.items.indices) {
                                    val content = item.items[i]
                                    if (!content.isItemEnabled(state)) {
                                        // Page-binding entries get their own composable, and every
                                        // other entry type uses the generic item composable.
                                        if (content is DocumentInfoPageBindingView) {
                                            DocumentIntoPageBindingItemComposable(documentInfoItem = content, state = state, dimensions = dimensions)
                                        } else {
                                            DocumentInfoItemComposable(documentInfoItem = content, state = state, dimensions = dimensions)
                                        }
                                        // A spacer follows every index except the last: with three
                                        // items, i = 0 and 1 add one (2 > 0, 2 > 1), while i = 2
                                        // does not. The check counts all items in the group, not
                                        // only the ones drawn.
                                        if (item.items.size - 1 > i) {
                                            Spacer(modifier = Modifier.height(dimensions.itemSpacing))
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Add a divider line after each group.
                    Divider(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(Color.LightGray),
                    )
                }
            }
        }

        // The button is emitted after the list, so it draws on top of it, anchored to the Box's
        // bottom-end corner; onClick is passed positionally as the third argument.
        DocumentInfoFab(modifier = Modifier.align(Alignment.BottomEnd), state = state, onClick)
    }

    // Show a toast when saving failed.
    SideEffect {
        // SideEffect runs after every successful composition, so as long as isSavedFailed stays
        // true, each recomposition shows the toast again.
        if (state.isSavedFailed) {
            Toast.makeText(context, R.string.pspdf__document_could_not_be_saved, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * The preview uses a single content group holding a title entry and a page-binding entry, so both
 * rendering branches are exercised.
 */
@Composable
@Preview(showBackground = true)
fun Preview() {
    val context = LocalContext.current

    // Create a sample item list.
    val items: MutableList<DocumentInfoView> = ArrayList()
    // The sample title is marked editable, which can affect the result of isGroupEmpty and
    // isItemEnabled for this entry.
    items.add(DocumentInfoView(DocumentInfoView.Type.TITLE, context.getString(R.string.pspdf__document_info_title), "Quick Guide", isDocumentInfoSourceEditable = true))
    // The page-binding entry is built with the left-edge binding, so it takes the
    // DocumentInfoPageBindingView branch during rendering.
    items.add(DocumentInfoPageBindingView(context, PageBinding.LEFT_EDGE))
    // Create a sample group.
    val item = DocumentInfoGroup(DocumentInfoGroup.Type.CONTENT, context.getString(R.string.pspdf__document_info_content), R.drawable.pspdf__ic_outline, items)
    // Create a sample document info state.
    val state = remember { mutableStateOf(DocumentInfoState(isInEditingMode = false, items = listOf(item))) }

    // The state is kept in remember so that it survives recompositions of the preview; the button
    // callback only reads it.
    DocumentInfoComposable(modifier = Modifier
        .fillMaxWidth()
        .height(300.dp), state = state.value) {
        // Only reads the editing mode; the sample state is left unchanged.
        state.value.isInEditingMode
        state.value.isInEditingMode
    }
}
