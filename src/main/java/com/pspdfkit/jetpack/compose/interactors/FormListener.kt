/*
 * Groups optional form callbacks into one immutable value; each defaults to null, so callers pass
 * only the handlers they need, and every handler returns a Boolean.
 */
package com.pspdfkit.jetpack.compose.interactors

import com.pspdfkit.forms.FormElement
import com.pspdfkit.ui.special_mode.controller.FormEditingController

/**
 * Element events receive the FormElement, failed validation adds a nullable String, deselection
 * adds a Boolean, and editing-mode events receive the FormEditingController.
 */
data class FormListener(
  val addOnFormElementClickedListener: ((FormElement) -> Boolean)? = null,
  val addOnFormElementViewUpdatedListener: ((FormElement) -> Boolean)? = null,
  val addOnFormElementValidationSuccess: ((FormElement) -> Boolean)? = null,
  val addOnFormElementValidationFailed: ((FormElement, String?) -> Boolean)? = null,
  val addOnEnterFormElementEditingMode: ((FormEditingController) -> Boolean)? = null,
  val addOnChangeFormElementEditingMode: ((FormEditingController) -> Boolean)? = null,
  val addOnExitFormElementEditingMode: ((FormEditingController) -> Boolean)? = null,
  val addOnFormElementUpdatedListener: ((FormElement) -> Boolean)? = null,
  val addOnFormElementDeselectedListener: ((FormElement, Boolean) -> Boolean)? = null,
  val addOnFormElementSelectedListener: ((FormElement) -> Boolean)? = null
)
