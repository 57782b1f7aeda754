package com.pspdfkit.jetpack.compose.interactors

import android.annotation.SuppressLint
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.document.providers.DataProvider

/**
 * Creates a [DocumentState] that is rendered initially from the data at the specified [Uri].
 *
 * @param documentUri The [Uri] pointing to the data for the [DocumentState].
 * @param configuration The activity configuration for the composable PdfActivity.
 */
@SuppressLint("RememberReturnType")
@Composable
public fun rememberDocumentState(
    documentUri: Uri,
    configuration: PdfActivityConfiguration = PdfActivityConfiguration.Builder(LocalContext.current).build()
): DocumentState {
    // Read during composition and passed to both the saver and the new state, so both use the same
    // context.
    val context = LocalContext.current
    // Keyed on the Uri and configuration, so a new state is built when either changes; the saver
    // restores the state after recreation instead of running the factory again.
    return rememberSaveable(
        documentUri, configuration,
        saver = getDocumentStateSaverWithUri(context)
    ) {
        DocumentStateWithUri(context, documentUri, configuration)
    }
}

/**
 * Creates an image [DocumentState] that is rendered initially from the data at the specified [Uri].
 *
 * @param documentUri The [Uri] pointing to the data for the [DocumentState].
 * @param configuration The activity configuration for the composable PdfActivity.
 */
@SuppressLint("RememberReturnType")
@Composable
public fun rememberImageDocumentState(
    documentUri: Uri,
    configuration: PdfActivityConfiguration = PdfActivityConfiguration.Builder(LocalContext.current).build()
): DocumentState {
    val context = LocalContext.current
    // Uses the image saver so that a restored state is still an image state, not a plain document
    // state.
    return rememberSaveable(
        documentUri, configuration,
        saver = getImageDocumentStateSaverWithUri(context)
    ) {
        ImageDocumentStateWithUri(context, documentUri, configuration)
    }
}

/**
 * Creates an image [DocumentState] that is rendered initially from the data at the specified [DataProvider].
 *
 * @param dataProvider The [DataProvider] pointing to the data for the [DocumentState]
 * @param configuration The activity configuration for the composable PdfActivity.
 */
@SuppressLint("RememberReturnType")
@Composable
public fun rememberImageDocumentState(
    dataProvider: DataProvider,
    configuration: PdfActivityConfiguration = PdfActivityConfiguration.Builder(LocalContext.current).build()
): DocumentState {
    val context = LocalContext.current
    // A provider that is not equal to the previous key produces a fresh state, even if it reads
    // the same data.
    return rememberSaveable(
        dataProvider, configuration,
        saver = getImageDocumentStateSaverWithDataProvider(context)
    ) {
        ImageDocumentStateWithDataProvider(context, dataProvider, configuration)
    }
}

/**
 * Creates a [DocumentState] that is rendered initially from the data at the specified [DataProvider].
 *
 * @param dataProvider The [DataProvider] marked as `Parcelable` pointing to the data for the [DocumentState]
 * @param configuration The activity configuration for the composable PdfActivity.
 */
@SuppressLint("RememberReturnType")
@Composable
public fun rememberDocumentState(
    dataProvider: DataProvider,
    configuration: PdfActivityConfiguration = PdfActivityConfiguration.Builder(LocalContext.current).build()
): DocumentState {
    val context = LocalContext.current
    // The Parcelable requirement is not checked here; it only fails later, when arguments are
    // built from the state.
    return rememberSaveable(
        dataProvider, configuration,
        saver = getDocumentStateSaverWithDataProvider(context)
    ) {
        DocumentStateWithDataProvider(context, dataProvider, configuration)
    }
}
