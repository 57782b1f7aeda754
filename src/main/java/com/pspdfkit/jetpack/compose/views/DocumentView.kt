package com.pspdfkit.jetpack.compose.views

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.fragment.compose.AndroidFragment
import androidx.fragment.compose.rememberFragmentState
import com.pspdfkit.internal.jetpack.compose.DocumentFragment
import com.pspdfkit.jetpack.compose.interactors.DocumentManager
import com.pspdfkit.jetpack.compose.interactors.DocumentState
import com.pspdfkit.jetpack.compose.interactors.getDefaultDocumentManager
import com.pspdfkit.jetpack.compose.interactors.rememberDocumentState

/**
 * Displays a [DocumentFragment] inside your Composable hierarchy.
 *
 * This view has just one responsibility - showing a [DocumentFragment].
 *
 * @param documentUri The uri of the document that should be loaded.
 * @param modifier The modifier used for the Fragment's Composable.
 * @param manager Provides the listeners registered on the fragment.
 */
@Composable
fun DocumentView(
    documentUri: Uri,
    modifier: Modifier = Modifier,
    manager: DocumentManager = getDefaultDocumentManager(),
) {
    // Convenience overload. The state is remembered per URI, so the caller gets no handle to the
    // fragment or connection it later holds.
    DocumentView(
        documentState = rememberDocumentState(documentUri),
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
 * @param manager Provides the document, annotation, UI and form listeners registered on the fragment.
 */
@Composable
fun DocumentView(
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
                it.addListener(manager.documentListener)
                it.addListener(manager.annotationListener)
                it.addListener(manager.uiListener)
                it.addListener(manager.formListener)
                // Bound only after the listeners are added, so code reading the state finds them
                // already registered.
                documentState.documentConnection = it
                documentState.fragment = it
            }
        },
    )
}
