/*
 * Compose building blocks for an annotation list. The header shows a title whose text size and
 * padding come from AnnotationHeaderValues and whose color comes from the styling. The footer
 * centers a pluralized annotation count, with an animated progress spinner in the same box that
 * shows only while visible is true.
 */
package com.pspdfkit.internal.ui.annotations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pspdfkit.R
import com.pspdfkit.internal.annotations.AnnotationHeaderValues
import com.pspdfkit.internal.utilities.ResourceUtils

@Composable
internal fun AnnotationListHeader(
  title: String,
  values: AnnotationHeaderValues,
  styling: AnnotationHeaderStyling
) {
  Box(Modifier.fillMaxWidth()) {
    // The styling color is an Int, which Color() reads as packed ARGB.
    Text(
      text = title,
      style = TextStyle(
        color = Color(styling.textColor),
        fontSize = values.textSize
      ),
      modifier = Modifier.padding(values.padding)
    )
  }
}


/**
 * The count text is always drawn. visible only controls the spinner, so a loading footer shows
 * both at once.
 */
@Composable
internal fun AnnotationListFooter(
  visible: Boolean,
  numberOfAnnotations: Int,
  color: Int,
  padding: Dp,
  modifier: Modifier
) {
  val context = LocalContext.current
  Box(
    contentAlignment = Alignment.TopStart,
    modifier = modifier
  ) {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(padding),
      contentAlignment = Alignment.Center
    ) {
      // numberOfAnnotations is passed twice: once as the quantity that picks the plural form and
      // once as the format argument inserted into it.
      val text = ResourceUtils.getQuantityString(
        context,
        R.plurals.pspdf__annotations_number,
        null,
        numberOfAnnotations,
        numberOfAnnotations
      )
      // Animates the spinner in and out as visible changes, instead of removing it abruptly.
      AnimatedVisibility(visible) {
        androidx.compose.material3.CircularProgressIndicator(
          modifier = Modifier
            .size(70.dp),
          color = colorResource(R.color.pspdf__accent_color),
          strokeWidth = 5.dp
        )
      }

      Text(
        text = text,
        style = TextStyle(color = Color(color))
      )
    }
  }
}
