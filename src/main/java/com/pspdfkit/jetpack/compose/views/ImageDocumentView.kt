package com.pspdfkit.jetpack.compose.views

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.compose.AndroidFragment
import androidx.fragment.compose.rememberFragmentState
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.document.ImageDocumentLoader
import com.pspdfkit.internal.jetpack.compose.DocumentFragment
import com.pspdfkit.jetpack.compose.interactors.DocumentManager
import com.pspdfkit.jetpack.compose.interactors.DocumentState
import com.pspdfkit.jetpack.compose.interactors.getDefaultDocumentManager
import com.pspdfkit.jetpack.compose.interactors.rememberImageDocumentState

/**
 * Displays a [DocumentFragment] inside your Composable hierarchy.
 *
 * This view has just one responsibility - showing a [DocumentFragment].
 *
 * @param imageUri The uri of the image that should be loaded.
 * @param modifier The modifier used for the Fragment's Composable.
 * @param manager Provides the listeners registered on the fragment.
 */
@Composable
fun ImageDocumentView(
    imageUri: Uri,
    modifier: Modifier = Modifier,
    manager: DocumentManager = getDefaultDocumentManager(),
) {
    // The image opens with the default image-document configuration, derived from a plain
    // configuration built for the current context.
    ImageDocumentView(
        documentState = rememberImageDocumentState(
            imageUri,
            ImageDocumentLoader.getDefaultImageDocumentActivityConfiguration(
                PdfActivityConfiguration.Builder(LocalContext.current).build(),
            ),
        ),
        modifier = modifier,
        manager = manager,
    )
}

/**
 * Displays a [DocumentFragment] inside your Composable hierarchy.
 *
 * This view has just one responsibility - showing a [DocumentFragment].
 *
 * @param documentState The document state that provides the fragment arguments and is bound to the fragment.
 * @param modifier The modifier used for the Fragment's Composable.
 * @param manager Provides the document, annotation and UI listeners registered on the fragment.
 */
@Composable
fun ImageDocumentView(
    documentState: DocumentState,
    modifier: Modifier = Modifier,
    manager: DocumentManager = getDefaultDocumentManager(),
) {
    // Holds the fragment's saved state so recomposition restores the fragment instead of
    // rebuilding it.
    val fragmentState = rememberFragmentState()

    AndroidFragment<DocumentFragment>(
        modifier = modifier,
        fragmentState = fragmentState,
        arguments = documentState.arguments,
        onUpdate = remember(manager, documentState) {
            {
                // Only the document, annotation and UI listeners are registered here. The
                // manager's form listener is not attached.
                it.addListener(manager.documentListener)
                it.addListener(manager.annotationListener)
                it.addListener(manager.uiListener)
                // The same fragment serves as connection and fragment. It is bound after the
                // listeners so readers see them registered.
                documentState.documentConnection = it
                documentState.fragment = it
            }
        },
    )
}
