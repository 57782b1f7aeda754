/*
 * Builds a document's top toolbar in Compose from the menu configuration held in DocumentState.
 * MainToolbar collects that configuration as state and splits its default item ids by placement
 * into action-bar icons and an overflow list, rebuilding both whenever a new configuration
 * arrives. Icon buttons and overflow rows both end in documentState.toggleView, and each checks
 * the configuration's isEnabled first. A LaunchedEffect hooks the attached fragment so that its
 * toolbar requests refresh the configuration and its expanded-change callbacks open or close the
 * overflow menu. Below the app bar, TitleBar can show the title as a separate strip.
 */
package com.pspdfkit.jetpack.compose.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.pspdfkit.R
import com.pspdfkit.compose.theme.UiColorScheme
import com.pspdfkit.compose.theme.UiTheme
import com.pspdfkit.compose.theme.getUiColors
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.internal.jetpack.compose.a as ComposePdfFragment
import com.pspdfkit.internal.ui.menu.a.a_2 as MenuItemSource
import com.pspdfkit.internal.ui.menu.b as MenuConfiguration
import com.pspdfkit.jetpack.compose.interactors.DocumentState
import io.nutrient.presentation.theme.WithUiTheme
import kotlinx.coroutines.launch

/**
 * Overflow popup with one row per id: tinted icon, an 8dp gap, then the title, followed by
 * caller-supplied overflow actions tinted with the configuration's icon color. Disabled ids still
 * render with their configured alpha, but their clicks are dropped.
 */
@Composable
private fun DropDownBox(
    expanded: Boolean,
    menuItems: List<Int>,
    overFlowActions: @Composable ColumnScope.(overflowIconColor: Color) -> Unit,
    onDismissRequest: () -> Unit,
    configuration: MenuConfiguration,
    onClick: (view: Int) -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = Modifier
            .background(UiTheme.colors.mainToolbar.popup.backgroundColor),
    ) {
        menuItems.forEach {
            // The click lambda is cached per configuration, id and onClick, so a new one is built
            // only when a key changes. The enabled check runs at click time, not at composition,
            // so it sees the configuration captured with the lambda.
            val onItemClick = remember(configuration, it, onClick) {
                {
                    if (configuration.isEnabled(it)) {
                        onClick(it)
                    }
                }
            }
            DropdownMenuItem(onClick = onItemClick) {
                Image(
                    painter = painterResource(id = configuration.iconRes(it)),
                    contentDescription = configuration.title(it),
                    alpha = configuration.alpha(it),
                    colorFilter = ColorFilter.tint(Color(configuration.iconTint(it)))
                )
                Spacer(modifier = Modifier.width(8.dp))

                // A null title shows as an empty label, while the image above gets a null content
                // description.
                Text(
                    text = configuration.title(it) ?: "",
                    color = UiTheme.colors.mainToolbar.textColor
                )
            }
        }

        // Caller extras always come after the configuration's hidden items.
        overFlowActions(Color(configuration.iconColor()))
    }
}

/**
 * Stacks the overflow popup, the app bar and the title strip in one Column. The modifier argument
 * reaches only the popup's outer Box, not the whole toolbar.
 */
@Composable
fun MainToolbar(
    modifier: Modifier = Modifier,
    documentState: DocumentState,
    scheme: UiColorScheme = getUiColors(),
    customTitle: (@Composable (title: String) -> Unit)? = null,
    navigationIcon: @Composable (navigationIconColor: Color) -> Unit = {},
    actions: @Composable RowScope.(actionsIconColor: Color) -> Unit = { },
    overFlowActions: (@Composable (ColumnScope.(overflowIconColor: Color) -> Unit))? = null,
    onHeightChanged: ((Int) -> Unit)? = null,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Overflow visibility is shared by the overflow button, dismiss, item clicks and the
    // fragment's expanded listener.
    var menuExpanded by remember { mutableStateOf(false) }
    val configuration by documentState.menuConfigurationState.collectAsState()
    // Keyed only on documentState.title, so a change to activityTitle alone does not recompute it.
    // The activity title wins. Example: activityTitle null and title "Report.pdf" gives
    // "Report.pdf"; both null gives "".
    var title by remember(documentState.title) {
        mutableStateOf(documentState.configuration.activityTitle ?: documentState.title ?: "")
    }
    // Read once from a boolean resource and not re-read on recomposition.
    var titleInActionBar by remember {
        mutableStateOf(context.resources.getBoolean(R.bool.pspdf__display_document_title_in_actionbar))
    }
    // Last height reported. Starting at 0 means the first laid-out non-zero height is always
    // reported.
    var toolbarHeight by remember { mutableIntStateOf(0) }

    // Reruns whenever the fragment instance changes and does nothing while it is null. The cast
    // throws if the fragment is any other type.
    LaunchedEffect(documentState.fragment) {
        if (documentState.fragment != null) {
            val nutrientComposeFragmentHost = (documentState.fragment as ComposePdfFragment)

            nutrientComposeFragmentHost.setOnToolbarRequestListener {
                // Launched in the composition's scope, so an update still running is cancelled
                // when MainToolbar leaves composition.
                coroutineScope.launch {
                    documentState.updateConfiguration()
                }
                // The expanded listener is only installed once the first toolbar request arrives,
                // and it is set again on every later request.
                nutrientComposeFragmentHost.setOnExpandedChangeListener {
                    menuExpanded = it
                }
            }
        }
    }
    // Both lists are rebuilt only when configuration emits a new value, and they keep the order of
    // defaultMenuItemIds.
    val items by remember(configuration) { mutableStateOf(getActionMenu(configuration)) }
    val hiddenItems by remember(configuration) {
        mutableStateOf(
            getHiddenMenu(configuration)
        )
    }

    WithUiTheme(scheme) {
        Column(modifier = Modifier
            .onGloballyPositioned {
                // Height is tracked only when a callback is given, and only real changes are
                // reported. Example: going from 56 to 120 pixels fires one call with 120, and
                // later layouts at 120 fire none.
                if (onHeightChanged != null) {
                    if (toolbarHeight != it.size.height) {
                        toolbarHeight = it.size.height
                        onHeightChanged(toolbarHeight)
                    }
                }
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // The nested Boxes pin the dropdown to the top-end corner, on the side where the
            // overflow button sits.
            Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentSize(Alignment.TopEnd),
                    contentAlignment = Alignment.TopStart
                ) {
                    DropDownBox(
                        menuExpanded,
                        hiddenItems,
                        overFlowActions ?: {},
                        { menuExpanded = false },
                        configuration,
                    ) {
                        // The menu closes before the view toggles, so the popup does not stay open
                        // over the new view.
                        menuExpanded = false
                        documentState.toggleView(it)
                    }
                }
            }

            TopAppBar(
                title = {
                    if (customTitle != null) {
                        // A custom title gets the resolved string and ignores the titleInActionBar
                        // flag.
                        customTitle(title)
                    } else {
                        when (titleInActionBar) {
                            true -> Text(
                                text = title,
                                color = UiTheme.colors.mainToolbar.textColor
                            )

                            // The title slot stays empty here, and TitleBar below may show the
                            // title instead.
                            false -> {
                            }
                        }
                    }
                },
                modifier = Modifier.zIndex(1f),
                navigationIcon = {
                    navigationIcon(Color(configuration.iconColor()))
                },
                actions = {
                    items.forEach { item ->
                        IconButton(
                            onClick = {
                                if (configuration.isEnabled(item)) {
                                    documentState.toggleView(item)
                                }
                            },
                        ) {
                            // The configured alpha replaces the tint's own alpha, which dims
                            // disabled icons.
                            Icon(
                                painter = painterResource(id = configuration.iconRes(item)),
                                contentDescription = configuration.title(item),
                                tint = Color(configuration.iconTint(item))
                                    .copy(
                                        alpha = configuration.alpha(item)
                                    )
                            )
                        }
                    }

                    actions(Color(configuration.iconColor()))

                    if (hiddenItems.isNotEmpty() || overFlowActions != null) {
                        // The overflow button appears only when there are hidden items or caller
                        // extras to show.
                        IconButton(onClick = {
                            menuExpanded = !menuExpanded
                        }) {
                            ComposableSingletonsMainToolbar.lambda4()
                        }
                    }
                },
                backgroundColor = UiTheme.colors.mainToolbar.backgroundColor,
                elevation = 4.dp
            )

            // TitleBar decides for itself whether the strip appears, using the same flag and the
            // activity configuration.
            TitleBar(
                isTitleInActionBar = titleInActionBar,
                title = title,
                configuration = documentState.configuration
            )
        }
    }
}

/**
 * Shows a bold, centred title strip only when the title is non-null, is not already in the action
 * bar, and the document title overlay is enabled. From MainToolbar the title is never null,
 * because it falls back to an empty string.
 */
@Composable
private fun TitleBar(
    isTitleInActionBar: Boolean,
    title: String?,
    configuration: PdfActivityConfiguration,
) {
    if (title != null) {
        when (isTitleInActionBar || !configuration.isShowDocumentTitleOverlayEnabled) {
            true -> {}
            false -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(UiTheme.colors.mainToolbar.backgroundColor)
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = title,
                        color = UiTheme.colors.mainToolbar.titleTextColor,
                        fontSize = 16.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                }
            }
        }
    }
}

// Placement 2 keeps an item in the action bar; everything else goes to the overflow menu.
private fun getActionMenu(it: MenuItemSource): List<Int> {
    return it.defaultMenuItemIds.filter { menuItem ->
        it.getPlacement(menuItem) == 2
    }
}

/**
 * Uses the opposite test to getActionMenu over the same id list, so each id ends up in exactly one
 * of the two lists, in source order.
 */
private fun getHiddenMenu(it: MenuItemSource): List<Int> {
    return it.defaultMenuItemIds.filter { menuItem ->
        it.getPlacement(menuItem) != 2
    }
}
