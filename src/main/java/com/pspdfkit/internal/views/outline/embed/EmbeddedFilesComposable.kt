/*
 * Renders a list of a document's embedded files with Jetpack Compose, or a centered empty message
 * when there are none. EmbeddedFilesComposable reads the file list and theme colors from
 * EmbeddedFilesState and builds one EmbeddedFileItem row per file, with a localized size label.
 * The file size text comes from formatFileSize. Tapping a row passes that file to the caller's
 * onFileClick callback.
 */
package com.pspdfkit.internal.views.outline.embed

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import com.pspdfkit.R
import com.pspdfkit.document.files.EmbeddedFile

// A size of -1 (after truncation to Int) marks an unknown file size.
private fun formatFileSizeOrUnknown(context: Context, fileSize: Long): String {
    // A fileSize of -1L truncates to -1 and yields the localized "unknown" text. A value such as
    // 2048L goes to the platform formatter, which produces a short, locale-aware size string.
    return if (fileSize.toInt() == -1) {
        context.getString(R.string.pspdf__page_binding_unknown)
    } else {
        Formatter.formatShortFileSize(context, fileSize)
    }
}

/**
 * Thin wrapper so callers outside this file reach the same unknown-size handling.
 */
internal fun formatFileSize(context: Context, fileSize: Long): String {
    return formatFileSizeOrUnknown(context, fileSize)
}

@Composable
internal fun EmbeddedFilesComposable(state: EmbeddedFilesState, onFileClick: (item: EmbeddedFile) -> Unit, modifier: Modifier) {
    // Without a theme configuration nothing is drawn at all, not even the empty-state text.
    val themeConfig = state.themeConfiguration?: return
    val context = LocalContext.current
    val embeddedFiles = state.embeddedFiles

    // Every Text below inherits this theme text color; EmbeddedFileItem relies on it to derive its
    // dimmed size color.
    CompositionLocalProvider(
        LocalTextStyle provides LocalTextStyle.current.copy(
            color = Color(themeConfig.defaultTextColor)
        )
    ) {
        // Padding comes before background, so the themed background fills only the area inside the
        // horizontal padding.
        Box(
            modifier = modifier
                .padding(
                    start = dimensionResource(id = R.dimen.pspdf__embedded_padding),
                    top = 0.dp,
                    end = dimensionResource(id = R.dimen.pspdf__embedded_padding),
                    bottom = 0.dp,
                )
                .background(
                    color = Color(themeConfig.backgroundColor)
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null list and an empty list both fall through to the empty-state message.
            if (!embeddedFiles.isNullOrEmpty()) {
                LazyColumn {
                    items(embeddedFiles) { file ->
                        EmbeddedFileItem(
                            name = file.fileName,
                            size = "${context.getString(R.string.pspdf__size)}: ${formatFileSize(context, file.fileSize)}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onFileClick(file) },
                        )
                        // A divider follows every row, including the last one.
                        Divider(

                        )
                    }
                }
            } else {
                Text(
                    text = context.getString(R.string.pspdf__embedded_files_empty),
                    modifier = Modifier
                        .align(Alignment.Center)
                )
            }
        }
    }
}

@Composable
internal fun EmbeddedFileItem(name: String, size: String, modifier: Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.padding(
                vertical = dimensionResource(id = R.dimen.pspdf__embedded_item_padding)
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = name)
            // The size line reuses the inherited text color at 40% alpha to read as secondary
            // text.
            Text(
                text = size,
                color = LocalTextStyle.current.color.copy(alpha = 0.4f)
            )
        }
    }
}
