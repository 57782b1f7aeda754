package com.pspdfkit.undo.edit

/**
 * Page edit is an [Edit] that is always associated with a specific page of the document.
 */
abstract class PageEdit protected constructor(
    /** Index of the page on which the edit occurred. */
    val pageIndex: Int,
) : Edit
