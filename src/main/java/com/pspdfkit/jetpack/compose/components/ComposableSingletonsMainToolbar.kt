/*
 * Holds four internal, reassignable composable lambdas shared as single instances: three typed for
 * plain, row and column scopes that take a color but draw nothing, and one that draws the
 * pspdf__ic_more icon.
 */
package com.pspdfkit.jetpack.compose.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.pspdfkit.R
import com.pspdfkit.compose.theme.UiTheme

@Suppress("MatchingDeclarationName", "ktlint:standard:filename")
object ComposableSingletonsMainToolbar {

    /**
     * The color parameter is ignored here.
     */
    internal var lambda1: (@Composable (color: Color) -> Unit) = {
    }

    internal var lambda2: (@Composable RowScope.(color: Color) -> Unit) = {
    }

    internal var lambda3: (@Composable ColumnScope.(color: Color) -> Unit) = {
    }

    /**
     * A null contentDescription makes accessibility services skip the icon, and its tint follows
     * the theme's main toolbar text color.
     */
    internal var lambda4: (@Composable () -> Unit) = {
        Icon(
            painter = painterResource(id = R.drawable.pspdf__ic_more),
            contentDescription = null,
            tint = UiTheme.colors.mainToolbar.textColor,
        )
    }
}
