package io.nutrient.presentation.utils.touch

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DismissDirection
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.content.ContextCompat
import com.pspdfkit.R

/**
 * The background of a swipeable delete item.
 *
 * @param direction The direction that the item is being dismissed.
 * @param color The color of the background when being dismissed.
 * @param iconRes The resource ID of the icon to display when the item is being dismissed.
 * @param styling The styling of the background.
 * @param modifier The [Modifier] to apply to the background.
 */
@Composable
public fun SwipeDeleteBackground(
    direction: DismissDirection,
    @ColorInt color: Int,
    @DrawableRes iconRes: Int,
    styling: SwipeDeleteBackgroundStyling,
    modifier: Modifier,
) {
    // Only an EndToStart swipe shows the given color. Any other direction fades to white, animated
    // whenever the direction changes.
    val backgroundColor by animateColorAsState(
        targetValue = if (direction == DismissDirection.EndToStart) Color(color) else Color.White,
        label = "swipe_to_delete_background",
    )

    // Background comes before padding, so the color fills the whole padded area while the icon is
    // inset.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(color = backgroundColor)
            .padding(
                start = styling.itemHorizontalPadding,
                top = styling.itemVerticalPadding,
                end = styling.itemHorizontalPadding,
                bottom = styling.itemVerticalPadding,
            ),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Aligned CenterEnd, the side an EndToStart swipe uncovers. With a null description,
        // accessibility services skip it, and the white tint stays constant.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            tint = Color.White,
        )
    }
}

@Preview(showBackground = true)
@Composable
internal fun SwipeDeleteBackgroundPreview() {
    // Default styling has zero padding, so the icon sits flush against the end edge.
    val styling = SwipeDeleteBackgroundStyling()
    SwipeDeleteBackground(
        direction = DismissDirection.EndToStart,
        color = ContextCompat.getColor(LocalContext.current, R.color.pspdf__red),
        iconRes = R.drawable.pspdf__ic_delete,
        styling = styling,
        modifier = Modifier,
    )
}
