@file:JvmName("DocumentManagerKt")

package com.pspdfkit.jetpack.compose.interactors

import androidx.compose.runtime.Composable
import com.pspdfkit.internal.jetpack.compose.c

/**
 * Function that creates an object that implements the DocumentManager interface with the given listeners.
 *
 * @param[documentListener] An object that listens for events related to the document.
 * @param[annotationListener] An object that listens for events related to the annotations in the document.
 * @param[uiListener] An object that listens for events related to the user interface of the document.
 * @param[formListener] An object that listens for events related to the forms in the document.
 * @return An object that implements the DocumentManager interface with the given listeners.
 */
@Composable
public fun getDefaultDocumentManager(
    documentListener: DocumentListener = DefaultListeners.documentListeners(),
    annotationListener: AnnotationListener = DefaultListeners.annotationListeners(),
    uiListener: UiListener = DefaultListeners.uiListeners(),
    formListener: FormListener = DefaultListeners.formListeners(),
): DocumentManager =
    c(documentListener, annotationListener, uiListener, formListener)
