package com.pspdfkit.internal.utilities

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.text.DynamicLayout
import android.text.Layout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.FreeTextAnnotation
import com.pspdfkit.annotations.FreeTextAnnotation.FreeTextAnnotationIntent
import com.pspdfkit.annotations.configuration.AnnotationConfigurationRegistry
import com.pspdfkit.annotations.configuration.AnnotationTextResizingConfiguration
import com.pspdfkit.annotations.configuration.FreeTextAnnotationConfiguration
import com.pspdfkit.internal.InternalEnvironment
import com.pspdfkit.utils.EdgeInsets
import com.pspdfkit.utils.FreeTextAnnotationUtils.ScaleMode
import com.pspdfkit.utils.Size
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min

internal fun FreeTextAnnotation.resizeAnnotation(
    annotationConfigurationRegistry: AnnotationConfigurationRegistry,
    pageSize: Size,
    paint: TextPaint?
) {
    val freeTextConfiguration = annotationConfigurationRegistry[type, FreeTextAnnotationConfiguration::class.java]

    // For callout annotations, we resize vertically and horizontally.
    val horizontalScaleMode: ScaleMode
    val verticalScaleMode: ScaleMode
    // Callouts always scale both ways, whatever the configuration says.
    if (intent == FreeTextAnnotationIntent.FREE_TEXT_CALLOUT) {
        horizontalScaleMode = ScaleMode.SCALE
        verticalScaleMode = ScaleMode.SCALE
    } else if (freeTextConfiguration is AnnotationTextResizingConfiguration) {
        horizontalScaleMode = if (freeTextConfiguration.isHorizontalResizingEnabled()) ScaleMode.SCALE else ScaleMode.FIXED
        verticalScaleMode = if (freeTextConfiguration.isVerticalResizingEnabled()) ScaleMode.SCALE else ScaleMode.FIXED
    } else {
        horizontalScaleMode = ScaleMode.FIXED
        verticalScaleMode = ScaleMode.FIXED
    }
    applyScaleModes(pageSize, horizontalScaleMode, verticalScaleMode, paint)
    // Resizing moved the content box, so the callout points and insets must be laid out again.
    if (intent == FreeTextAnnotationIntent.FREE_TEXT_CALLOUT) {
        updateCalloutLayout()
    }
}

internal fun FreeTextAnnotation.updateCalloutLayout() {
    // If we don't have any callout point data, there's nothing to do.
    if (callOutPoints.isEmpty()) return

    // The points are edited in place through PointF.set and then assigned back at the end, so the
    // setter receives the moved knee and attach points.
    val callOutPointsCopy = callOutPoints
    val contentBoundingBox = getContentBox(RectF())
    val contentCenter = PointF(contentBoundingBox.centerX(), contentBoundingBox.centerY())

    // Three callout points mean the line has a knee.
    val triPoint = callOutPointsCopy.size == 3

    // The end point of the callout line.
    val tailEnd = callOutPointsCopy[0]

    // The knee point (middle) of the callout line, or null if we have a straight line.
    val knee = if (triPoint) callOutPointsCopy[1] else null

    // The annotation-attached point of the callout line.
    val kneeEnd = if (triPoint) callOutPointsCopy[2] else callOutPointsCopy[1]

    // Compute our radial angle, then get a 0 <= angle < 360 result.
    val relativeEnd = PointF(tailEnd.x - contentCenter.x, tailEnd.y - contentCenter.y)
    // atan2 returns -180..180 degrees, so adding 360 and taking the remainder maps it onto 0 <=
    // angle < 360. For example, a tail below-left of the centre at (-1, -1) gives -135, which
    // becomes 225 and snaps to the left side. An angle of exactly 45 falls through to the right
    // side.
    val angle = Math.toDegrees(atan2(relativeEnd.y.toDouble(), relativeEnd.x.toDouble()))
    val radialAngle = ((angle + 360) % 360)

    // Snap the annotation-attached point to either top, bottom, left, or right.
    if (radialAngle > 45 && radialAngle <= 135) {
        // Top; place the annotation point in the top center.
        kneeEnd[contentCenter.x] = contentBoundingBox.top
        if (knee != null) {
            // Place our knee point halfway in between the content top and the tail end point.
            knee[kneeEnd.x] = kneeEnd.y - (kneeEnd.y - tailEnd.y) / 2
        }
    } else if (radialAngle > 135 && radialAngle <= 225) {
        // Left; place the annotation point in the left middle.
        kneeEnd[contentBoundingBox.left] = contentCenter.y
        if (knee != null) {
            // Place our knee point between the content left side and the tail end point.
            knee[kneeEnd.x - (kneeEnd.x - tailEnd.x) / 2] = kneeEnd.y
        }
    } else if (radialAngle > 225 && radialAngle <= 315) {
        // Bottom; place the annotation point in the bottom center.
        kneeEnd[contentCenter.x] = contentBoundingBox.bottom
        if (knee != null) {
            // Place our knee between the content bottom and the tail-end point.
            knee[kneeEnd.x] = kneeEnd.y - (kneeEnd.y - tailEnd.y) / 2
        }
    } else {
        // Right; place the annotation point in the right center.
        kneeEnd[contentBoundingBox.right] = contentCenter.y
        if (knee != null) {
            // Place our knee between the content right and the tail-end point.
            knee[kneeEnd.x - (kneeEnd.x - tailEnd.x) / 2] = kneeEnd.y
        }
    }

    // Compute our new bounding box based on content and the tail-end point.
    val pointPadding = 10 + getBorderScale(borderWidth)
    // Coordinates grow upward (top > bottom). Each offset is how far the tail plus padding reaches
    // past that side of the content box, or 0 if it stays inside. For example, content left 100,
    // tail x 50 and borderWidth 2 give padding 13 and leftOffset 63, so the new left is 37.
    val leftOffset = max(contentBoundingBox.left - (tailEnd.x - pointPadding), 0f)
    val upOffset = max(tailEnd.y + pointPadding - contentBoundingBox.top, 0f)
    val rightOffset = max(tailEnd.x + pointPadding - contentBoundingBox.right, 0f)
    val downOffset = max(contentBoundingBox.bottom - (tailEnd.y - pointPadding), 0f)
    val newBoundingBox = RectF(
        contentBoundingBox.left - leftOffset,
        contentBoundingBox.top + upOffset,
        contentBoundingBox.right + rightOffset,
        contentBoundingBox.bottom - downOffset
    )
    // The content box was computed from the old insets. The insets set next equal the offsets, so
    // the new box minus the new insets gives back the same content box.
    boundingBox = newBoundingBox

    // TextInsets includes callout point padding since we've set up the bounding box in
    // anticipation.
    textInsets = EdgeInsets(upOffset, leftOffset, downOffset, rightOffset)

    // Update the callout points.
    callOutPoints = callOutPointsCopy
}

/**
 * Applies the given scale modes to this annotation's bounding box, and adjusts this annotation's
 * bounding box to the new size. If the rect would extend past the page bounds, it is shifted back
 * onto the page instead of simply growing out of the page.
 *
 *
 * Does nothing if both scale modes are fixed.
 *
 * @param pageSize the size of the page on which this annotation exists
 * @param widthScaleMode the width scale mode to apply to this annotation's bounding box
 * @param heightScaleMode the height scale mode to apply to this annotation's bounding box
 * @param paint a text paint instance to use to compute required text area sizes, or `null`
 * to create one from the annotation's font settings.
 */
internal fun FreeTextAnnotation.applyScaleModes(
    pageSize: Size,
    widthScaleMode: ScaleMode,
    heightScaleMode: ScaleMode,
    paint: TextPaint?
) {
    // With both modes fixed the bounds stay untouched, though callouts still get their layout
    // refreshed.
    if (widthScaleMode == ScaleMode.FIXED && heightScaleMode == ScaleMode.FIXED) {
        // If both scale modes are fixed, there's no point in computing the new bounding box.
        return
    }

    // This snapshot of the bounds before resizing is the position anchor for the fit functions
    // below.
    val annotationBoundingBox = boundingBox
    // Reverse bounds for rotated annotations.
    val bounds =
        if (rotation == 90 || rotation == 270) Size(pageSize.height, pageSize.width) else pageSize
    val padding =
        if (rotation == 90 || rotation == 270) textInsets.top + textInsets.bottom + borderPadding * 2 else textInsets.left + textInsets.right + borderPadding * 2
    // If we're not supposed to scale, our initial size must consider our previous content size.
    // If we are scaling, measure based on our page bounds (or we won't be able to change size).
    val initialWidth =
        if (widthScaleMode == ScaleMode.FIXED) annotationBoundingBox.width() - padding else bounds.width - padding
    val measureWidth = measureText(initialWidth, paint)
    val newBackgroundWidth =
        scaleDimension(widthScaleMode, measureWidth.width, annotationBoundingBox.width())
            .coerceAtMost(pageSize.width)
    // With FIXED, height() of a box stored with top > bottom is negative, so the cap has no
    // effect. fitRectInBounds uses the absolute value.
    val newBackgroundHeight =
        scaleDimension(heightScaleMode, measureWidth.height, annotationBoundingBox.height())
            .coerceAtMost(pageSize.height)

    // Callout insets hold the tail padding, so callouts size the box as content plus insets. Other
    // annotations go through setContentSize.
    if (intent == FreeTextAnnotationIntent.FREE_TEXT_CALLOUT) {
        setBoxForTextSize(
            this,
            newBackgroundWidth,
            newBackgroundHeight,
            annotationBoundingBox,
            pageSize
        )
    } else {
        fitBoundingBoxToPage(
            this,
            newBackgroundWidth,
            newBackgroundHeight,
            annotationBoundingBox,
            pageSize
        )
    }
}

/**
 * Calculates the new size a single background dimension (width or height) should have, when using
 * a bounding box that frames a text area with vertical or horizontal insets (sides are extended
 * to accommodate insets).
 *
 * @param scaleMode the scale mode to apply to the background
 * @param newSize the new size the text should take
 * @param originalSize the original size this background dimension had before editing the annotation
 * @return the new size the background should have
 */
private fun scaleDimension(
    scaleMode: ScaleMode,
    newSize: Float,
    originalSize: Float
): Float {
    return when (scaleMode) {
        ScaleMode.FIXED -> {
            originalSize
        }
        // EXPAND never shrinks below the original size. The absolute value covers heights that are
        // negative because top > bottom.
        ScaleMode.EXPAND -> {
            // When expanding with vertical whitespace, the background is only allowed to grow.
            newSize.coerceAtLeast(originalSize.absoluteValue)
        }
        ScaleMode.SCALE -> {
            // When scaling with vertical whitespace, the background is void of any padding
            // outside the constrained aspect ratio and will therefore resize with the
            // measured text size.
            newSize
        }
    }
}

/**
 * Fits this annotation's background bounding box to a given size, so that the
 * size of the text results in the size defined by your parameters.
 *
 * @param newTextBoxWidth the new size of the text area which is calculated based on
 * required whitespace insets
 * @param newTextBoxHeight the new size of the text area which is calculated based on
 * required whitespace insets
 * @param annotationBounds contains the bounds of the annotation which is being resized
 * @param pageSize the size of the page the free text annotation exists on
 */
private fun fitBoundingBoxToPage(
    annotation: FreeTextAnnotation,
    newTextBoxWidth: Float,
    newTextBoxHeight: Float,
    annotationBounds: RectF,
    pageSize: Size
) {
    // Update the annotation's size.
    annotation.setContentSize(RectF(0f, newTextBoxHeight, newTextBoxWidth, 0f), false)
    annotation.adjustBoundsForRotation()

    var newAnnotationBounds = annotation.boundingBox
    newAnnotationBounds =
        fitRectInBounds(newAnnotationBounds.width(), newAnnotationBounds.height(), annotationBounds, pageSize)

    // fitRectInBounds anchors to the old right edge when the box would pass the page width, which
    // can push left below 0. For example, old right 100 and width 150 give left -50; the offset
    // moves the box to 0..150.
    if (newAnnotationBounds.left < 0) {
        newAnnotationBounds.offset(-newAnnotationBounds.left, 0f)
    }
    // Set the positioned rect.
    annotation.boundingBox = newAnnotationBounds
}

/**
 * Sets this annotation's bounds to fit the requested content size plus its text insets.
 *
 * @param newTextBoxWidth the new size of the content area
 * @param newTextBoxHeight the new size of the content area
 * @param annotationBounds contains the bounds of the annotation which is being resized
 * @param pageSize the size of the page the free text annotation exists on
 */
private fun setBoxForTextSize(
    annotation: FreeTextAnnotation,
    newTextBoxWidth: Float,
    newTextBoxHeight: Float,
    annotationBounds: RectF,
    pageSize: Size
) {
    val textInsets = annotation.textInsets
    val isSidewaysAnnotation = annotation.rotation == 90 || annotation.rotation == 270
    val newBoxHeight = (if (isSidewaysAnnotation) newTextBoxWidth else newTextBoxHeight) + textInsets.top + textInsets.bottom
    val newBoxWidth = (if (isSidewaysAnnotation) newTextBoxHeight else newTextBoxWidth) + textInsets.left + textInsets.right
    val newBox = fitRectInBounds(newBoxWidth, newBoxHeight, annotationBounds, pageSize)
    annotation.boundingBox = newBox
}

/**
 * Fits a rect with a given position into the available space on a page.
 *
 *
 * If the new bounds exceed page width, it is moved to the right bound of the original bounds.
 *
 *
 * If the new rect would extend below the bottom of the page, its bottom will be at 0. Otherwise,
 * the top will stay the same.
 *
 * @param newWidth the new width
 * @param newHeight the new height
 * @param annotationBounds the bounds of the annotation which is being resized
 * @param pageSize the size of the page the new bounds have to fit into
 * @return a rect with the given size that is the most likely place on the page, given the
 * circumstances.
 */
private fun fitRectInBounds(
    newWidth: Float,
    newHeight: Float,
    annotationBounds: RectF,
    pageSize: Size
): RectF {
    var newLeft: Float = annotationBounds.left
    var newRight: Float = newLeft + newWidth
    // Widening past the page keeps the old right edge and grows leftward.
    if (newRight > pageSize.width) {
        newRight = annotationBounds.right
        newLeft = newRight - newWidth
    }

    val newTop: Float
    val newBottom: Float
    // If the box would drop below y = 0, it is pinned to the page bottom instead. For example, top
    // 50 and height 80 give top 80 and bottom 0. The result always has top >= bottom.
    if (annotationBounds.top - abs(newHeight) < 0) {
        newTop = abs(newHeight)
        newBottom = 0f
    } else {
        newTop = annotationBounds.top
        newBottom = newTop - abs(newHeight)
    }
    return RectF(newLeft, newTop, newRight, newBottom)
}

internal fun FreeTextAnnotation.getTextContentSize(reuseBbox: RectF): Size {
    val annotationBounds = getBoundingBox(reuseBbox)
    val contentInset = textInsets
    // Sorting makes top <= bottom, so height() is not negative before the insets are subtracted.
    annotationBounds.sort()

    val width = annotationBounds.width() - (contentInset.left + contentInset.right)
    val height = annotationBounds.height() - (contentInset.top + contentInset.bottom)
    return Size(width, height)
}

/**
 * borderWidth 4 gives 6 + 2 = 8, and 0 gives 1.5.
 */
private fun getBorderPadding(borderWidth: Float) = getBorderScale(borderWidth) + borderWidth / 2

/**
 * Measures the size that this annotation would require to display its text, including
 * border padding.
 *
 * @param maxWidth the maximum width available for laying out the text
 * @param paint the paint used to measure the text, or `null` to create one from the
 * annotation's font settings
 * @return the required size of the text area
 */
internal fun FreeTextAnnotation.measureText(
    maxWidth: Float,
    paint: TextPaint?
): Size {
    var backgroundPaint = paint
    if (backgroundPaint == null) {
        backgroundPaint = TextPaint()

        val fontName = fontName
        if (fontName != null) {
            // Use the annotation's font, or fall back to the system default font.
            val fontManager = InternalEnvironment.getSystemFontManager()
            val font = fontManager.getFontByName(fontName)
            val defaultTypeface = if (font?.defaultTypeface != null) {
                font.defaultTypeface
            } else {
                // blockingGet blocks the calling thread until the default font is available.
                fontManager.getDefaultFont().blockingGet().defaultTypeface
            }
            backgroundPaint.typeface = defaultTypeface
        }
        backgroundPaint.textSize = textSize
        backgroundPaint.isAntiAlias = true
    }
    // Null contents are measured as an empty string, which gives a single line.
    val textLayout = createTextLayout(contents ?: "", backgroundPaint, maxWidth.toInt())

    // Several lines are measured by layout line positions. A single line uses font metrics, where
    // top is negative and so is taken as absolute.
    val minSize: Float = if (textLayout.lineCount > 1) {
        textLayout.getLineBottom(textLayout.lineCount - 1).toFloat() - textLayout.getLineTop(0)
    } else {
        // A single line takes the height given by the font metrics.
        abs(backgroundPaint.fontMetrics.top) + backgroundPaint.fontMetrics.bottom
    }

    // Now figure out the widest line of the newly measured text layout.
    var width = textLayout.getLineRight(0) - textLayout.getLineLeft(0)
    for (i in 1 until textLayout.lineCount) {
        width = max(
            width.toDouble(),
            (textLayout.getLineRight(i) - textLayout.getLineLeft(i)).toDouble()
        ).toFloat()
    }
    val padding = borderPadding
    width += padding * 2

    val height = minSize + padding * 2
    // This adds 5 for multiline text and 0 for a single line.
    val unjustifiedLineSpacing = getMultilineSpacing(textLayout.lineCount > 1, textLayout.getLineBottom(0).toFloat(), textSize)
    // Extra width of a tenth of the text size, for example 1.2 for size 12.
    val modifiedWidth = width + textSize * 0.1f
    val requiredTextSize = Size(
        modifiedWidth,
        height + unjustifiedLineSpacing
    )
    return requiredTextSize
}

/**
 * Rotates the callout and updates the bounding box to include callout decorations.
 *
 * @param rotation new rotation of the callout
 */
internal fun FreeTextAnnotation.rotateCallout(rotation: Int) {
    // Other intents ignore the call.
    if (intent == FreeTextAnnotationIntent.FREE_TEXT_CALLOUT) {
        // -90 % 90 is 0 in Kotlin, so negative multiples of 90 are accepted.
        if (rotation % 90 != 0) {
            throw IllegalArgumentException("Callout annotations can only be rotated in 90° increments.")
        }

        if (this.rotation != rotation) {
            // This is the clockwise step from the current rotation, kept in 0..359. For example,
            // going from 270 to 0 gives (0 - 270 + 360) % 360 = 90.
            val deltaAngle = (rotation - this.rotation + 360) % 360

            val contentInsets = textInsets

            // Adjust the bounding box of the annotation to include the content box after rotation and keep the original inset
            val boundingBox = RectF()
            // Computing the content box also fills boundingBox with the current annotation bounds.
            val contentBox = getContentBox(boundingBox)
            val rectAfterRotation = RectF()
            val rotationMatrix = Matrix().apply {
                setRotate(deltaAngle.toFloat(), contentBox.centerX(), contentBox.centerY())
            }
            // mapRect writes the bounds of the rotated corners sorted with top <= bottom. The swap
            // below restores top > bottom.
            rotationMatrix.mapRect(rectAfterRotation, contentBox)

            // As instead of actual box values we want real coordinates we need to flip top and bottom
            // to correctly compare if it is inclusive or exclusive.
            if (rectAfterRotation.bottom > rectAfterRotation.top) {
                val temp = rectAfterRotation.top
                rectAfterRotation.top = rectAfterRotation.bottom
                rectAfterRotation.bottom = temp
            }

            // Keep the original positions where there is an inset, to retain the same text position
            boundingBox.set(
                if (contentInsets.left.toInt() == 0) rectAfterRotation.left else min(
                    boundingBox.left,
                    rectAfterRotation.left
                ),
                if (contentInsets.top.toInt() == 0) rectAfterRotation.top else max(
                    boundingBox.top,
                    rectAfterRotation.top
                ),
                if (contentInsets.right.toInt() == 0) rectAfterRotation.right else max(
                    boundingBox.right,
                    rectAfterRotation.right
                ),
                if (contentInsets.bottom.toInt() == 0) rectAfterRotation.bottom else min(
                    boundingBox.bottom,
                    rectAfterRotation.bottom
                )
            )

            this.boundingBox = boundingBox

            // The insets are recomputed as the gaps to the rotated content box, so getContentBox
            // returns that box.
            textInsets = EdgeInsets(
                abs(boundingBox.top - rectAfterRotation.top),
                abs(rectAfterRotation.left - boundingBox.left),
                abs(rectAfterRotation.bottom - boundingBox.bottom),
                abs(boundingBox.right - rectAfterRotation.right)
            )
            // The attach point and tail padding depend on which side now faces the tail.
            updateCalloutLayout()
        }
    }
}

internal fun FreeTextAnnotation.createTextLayout(
    contents: CharSequence,
    textPaint: TextPaint,
    maxWidth: Int
): DynamicLayout {
    // Layout rejects negative widths, and measureText can pass one when the padding exceeds the
    // box width.
    val width = max(1, maxWidth)
    // Both branches use the same alignment, spacing factor and no include-pad, so measurements
    // stay alike across API levels.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        DynamicLayout.Builder
            .obtain(contents, textPaint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setTextDirection(TextDirectionHeuristics.LTR)
            .setLineSpacing(0f, getLineSpacingFactor(this))
            .setIncludePad(false)
            .setUseLineSpacingFromFallbacks(true)
            .setBreakStrategy(0)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
            .setJustificationMode(Layout.JUSTIFICATION_MODE_NONE)
            .setEllipsize(null)
            .build()
    } else {
        DynamicLayout(
            contents,
            textPaint,
            width,
            Layout.Alignment.ALIGN_NORMAL,
            getLineSpacingFactor(this),
            0f,
            false
        )
    }
}

/**
 * @param reuseBbox a reusable rect that receives the annotation's bounding box
 * @return the bounding box of the actual text content, without insets.
 */
internal fun FreeTextAnnotation.getContentBox(reuseBbox: RectF): RectF {
    val contentInsets = textInsets
    // In the annotation's upward coordinates, insets move top down and bottom up. For example, top
    // 200 and bottom 100 with insets 10 and 5 give content top 190 and bottom 105.
    val annotationBounds = getBoundingBox(reuseBbox)
    return RectF(
        annotationBounds.left + contentInsets.left,
        annotationBounds.top - contentInsets.top,
        annotationBounds.right - contentInsets.right,
        annotationBounds.bottom + contentInsets.bottom
    )
}

internal val FreeTextAnnotation.borderPadding: Float
    get() = getBorderPadding(borderWidth)

/**
 * Returns the line height for a given text size and border width.
 */
internal fun getTextLineHeight(borderWidth: Float, textSize: Float): Float {
    // textSize 12 with borderWidth 0 gives 12 + 1.5 * 2 = 15.
    return textSize + getBorderPadding(borderWidth) * 2
}

/**
 * Returns the border width scaled by 1.5, using a border width of at least 1.
 */
internal fun getBorderScale(borderWidth: Float): Float {
    // borderWidth 0 gives 1.5, and 4 gives 6.
    return max(borderWidth, 1f) * 1.5f
}

/**
 * @return the line spacing factor of the annotation, derived from its native line height
 * factor, or 1 if there is none
 */
internal fun getLineSpacingFactor(annotation: Annotation): Float {
    // A native factor of 1.5 gives 1.29. With no native annotation the factor is 1.
    return (annotation.internal?.nativeAnnotation?.lineHeightFactor)?.let {
        it.toFloat() * 0.86f
    } ?: 1f
}

/**
 * Returns the amount of spacing between multiple lines, if the other parameters describe a multiline
 * layout. For single line layouts, spacing is 0.
 *
 * @param isMultiline `true` if the text layout has more than one line
 * @param lineHeight the height of the text line
 * @param fontSize the text size of the annotation
 * @return the interline spacing
 */
internal fun getMultilineSpacing(
    isMultiline: Boolean,
    lineHeight: Float,
    fontSize: Float
): Float {
    return if (isMultiline) 5f else 0f
}
