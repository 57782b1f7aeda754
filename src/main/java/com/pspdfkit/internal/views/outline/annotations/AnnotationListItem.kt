/*
 * Models the rows of an annotation outline list: page header rows, annotation rows and form
 * element rows. Callers work through the sealed base type, whose open methods return null, false
 * or -1, and each subclass overrides only what applies to its row. The reorderingEnabled
 * constructor flag is stored in isReorderingEnabled and gates editing and on-page display.
 * PageItem always passes false.
 */
package com.pspdfkit.internal.views.outline.annotations

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.text.format.DateFormat
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import com.pspdfkit.R
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.forms.ChoiceFormElement
import com.pspdfkit.forms.FormElement
import com.pspdfkit.forms.FormType
import com.pspdfkit.forms.TextFormElement
import com.pspdfkit.internal.InternalEnvironment
import com.pspdfkit.internal.utilities.AnnotationUtils
import com.pspdfkit.internal.utilities.ResourceUtils
import com.pspdfkit.internal.utilities.StringUtils
import com.pspdfkit.internal.utilities.ViewUtils
import java.util.Date

internal sealed class AnnotationListItem(
    reorderingEnabled: Boolean
) {
    companion object {
        /** Labels that make a form type prefix redundant when already contained in a form element's name. */
        private val FORM_TYPE_LABELS: List<String> = listOf("Form", "Check Box", "Combo Box", "List", "Text")
    }
    /**
     * Header row for a zero-based page index; the title shows it one-based, so pageIndex 0 is
     * formatted with 1.
     */
    internal class PageItem(private val pageIndex: Int) : AnnotationListItem(false) {
        private val pageIndexAsLong = pageIndex.toLong()
        override fun getTitle(context: Context): String {
            return ResourceUtils.getString(
                context,
                R.string.pspdf__annotation_list_page,
                null,
                pageIndex + 1
            )
        }
        override fun getPageIndex(): Int {
            return pageIndex
        }
    }
    /**
     * Row for an ordinary annotation; its title, subtitle and icon all come from that annotation's
     * own data.
     */
    class AnnotationItem(
        private val annotation: Annotation,
        reorderingEnabled: Boolean
    ) : AnnotationListItem(reorderingEnabled) {
        private val uuidHash: Long = annotation.uuid.hashCode().toLong()
        override fun getTitle(context: Context): String? {
            return AnnotationUtils.getDisplayName(context, annotation)
        }
        override fun getSubtitle(context: Context): String? {
            val creator: String? = annotation.creator
            // The modification date takes precedence; the creation date is used only when no
            // modification date is set.
            var date: Date? = annotation.modifiedDate ?: annotation.createdDate
            var dateString: String? = null
            var timeString: String? = null
            if (date != null) {
                dateString = DateFormat.getMediumDateFormat(context).format(date)
                timeString = DateFormat.getTimeFormat(context).format(date)
            }
            // Null is returned only when creator, date and time are all empty. Otherwise the
            // non-empty parts are joined for display.
            if (TextUtils.isEmpty(creator) && TextUtils.isEmpty(dateString) && TextUtils.isEmpty(timeString)) {
                return null
            }
            return StringUtils.join(", ", creator, dateString, timeString)
        }
        override fun getIcon(context: Context, defaultTintColor: Int): Drawable? {
            @DrawableRes val iconRes =
                AnnotationUtils.Companion.getAnnotationIconRes(annotation)
            // A null resource means this annotation has no list icon, so the row gets none.
            if (iconRes != null) {
                val icon = AppCompatResources.getDrawable(
                    context,
                    iconRes
                )
                if (icon != null) {
                    // Mutating first keeps the tint from leaking into other users of the same
                    // drawable resource, which share constant state.
                    icon.mutate()
                    var iconTintColor = AnnotationUtils.getAnnotationColor(annotation)
                    // A transparent annotation color would produce an invisible icon, so the
                    // caller's default tint is used instead.
                    if (iconTintColor == Color.TRANSPARENT) {
                        iconTintColor = defaultTintColor
                    }
                    return ViewUtils.tintDrawable(icon, iconTintColor)
                }
            }
            return null
        }
        override fun isEditable(configuration: PdfConfiguration): Boolean {
            // Editing needs both the permission check and the reordering flag; either one alone
            // returns false.
            return InternalEnvironment.getAnnotationPermissions().canEdit(configuration, annotation) && isReorderingEnabled
        }
        override fun isSelectable(configuration: PdfConfiguration): Boolean {
            // An item is selectable only when it is unlocked, the permission check allows editing,
            // and its type is not WIDGET.
            return !annotation.isLocked && InternalEnvironment.getAnnotationPermissions()
                .canEdit(configuration, annotation) && annotation.type !== AnnotationType.WIDGET
        }
        override fun getAnnotation(): Annotation? {
            return annotation
        }
        override fun getPageIndex(): Int {
            return annotation.pageIndex
        }
        override fun shouldShowOnPage(
            configuration: PdfConfiguration,
            annotationsOnThePage: Int
        ): Boolean {
            // Requires at least two annotations on the page. For example, a page holding a single
            // annotation returns false even when the item is selectable and reordering is enabled.
            return isSelectable(configuration) && isReorderingEnabled && annotationsOnThePage >= 2
        }
    }
    /**
     * Row for a form field, labelled by its form type and field name rather than by annotation
     * data.
     */
    class FormElementItem(
        private val annotation: Annotation,
        val formElement: FormElement,
        reorderingEnabled: Boolean
    ) : AnnotationListItem(reorderingEnabled) {
        private val uuidHash: Long = annotation.uuid.hashCode().toLong()
        override fun getTitle(context: Context): String? {
            val formType = formElement.type
            val formLabel = getFormTypeLabel(context, formType)
            val name: String = formElement.name
            // If the name is empty, the bare type label is returned. That label is null for types
            // without one.
            if (name.isNotEmpty()) {
                var isNamePrecededByFormTypeLabel = false
                val formLabels = FORM_TYPE_LABELS.plus(formLabel.orEmpty())
                for (label in formLabels) {
                    // The loop stops at the first label found in the name, so a single match is
                    // enough to skip the prefix.
                    isNamePrecededByFormTypeLabel = name.contains(label, ignoreCase = true)
                    if (isNamePrecededByFormTypeLabel) {
                        break
                    }
                }
                if (isNamePrecededByFormTypeLabel) {
                    return name
                }
                // For example, a TEXT field named "Email" contains none of the labels and is shown
                // as the text-field label, a colon, and "Email".
                return "$formLabel: $name"
            }
            return formLabel
        }
        override fun getIcon(context: Context, defaultTintColor: Int): Drawable? {
            val formType = formElement.type
            // Types not listed in getFormTypeIconRes fall back to the button icon, so this always
            // resolves to a resource.
            val iconRes = getFormTypeIconRes(formType)
            val icon = AppCompatResources.getDrawable(
                context,
                iconRes
            )
            if (icon != null) {
                icon.mutate()
                // Unlike AnnotationItem, the icon ignores the annotation's color and always uses
                // the caller's default tint.
                return ViewUtils.tintDrawable(icon, defaultTintColor)
            }
            return null
        }
        override fun isEditable(configuration: PdfConfiguration): Boolean {
            // Editability depends only on the reordering flag; no permission check is made here.
            return isReorderingEnabled
        }
        override fun isSelectable(configuration: PdfConfiguration): Boolean {
            // Only choice and text elements that are not read-only can be selected; buttons and
            // signatures never can.
            return (formElement is ChoiceFormElement || formElement is TextFormElement) && !formElement.isReadOnly
        }
        override fun getAnnotation(): Annotation? {
            return annotation
        }
        override fun getPageIndex(): Int {
            return annotation.pageIndex
        }
        override fun shouldShowOnPage(
            configuration: PdfConfiguration,
            annotationsOnThePage: Int
        ): Boolean {
            // Form element rows never appear in the on-page display, regardless of configuration
            // or count.
            return false
        }
        @DrawableRes
        private fun getFormTypeIconRes(formType: FormType): Int {
            return when (formType) {
                FormType.PUSHBUTTON -> R.drawable.pspdf__ic_form_button
                FormType.TEXT -> R.drawable.pspdf__ic_form_textfield
                FormType.SIGNATURE -> R.drawable.pspdf__ic_form_signature
                FormType.COMBOBOX -> R.drawable.pspdf__ic_form_choice
                else -> R.drawable.pspdf__ic_form_button
            }
        }
        /**
         * Returns null for any type other than button, text, signature or combo box.
         */
        private fun getFormTypeLabel(context: Context, formType: FormType): String? {
            return when (formType) {
                FormType.PUSHBUTTON -> ResourceUtils.getString(
                    context,
                    R.string.pspdf__form_type_button
                )
                FormType.TEXT -> ResourceUtils.getString(
                    context,
                    R.string.pspdf__form_type_text_field
                )
                FormType.SIGNATURE -> ResourceUtils.getString(
                    context,
                    R.string.pspdf__form_type_signature_field
                )
                FormType.COMBOBOX -> ResourceUtils.getString(
                    context,
                    R.string.pspdf__form_type_choice_field
                )
                else -> null
            }
        }
    }
    /**
     * Fixed at construction; subclasses read it in isEditable and shouldShowOnPage.
     */
    val isReorderingEnabled = reorderingEnabled
    open fun getTitle(context: Context): String? {
        return null
    }
    open fun getSubtitle(context: Context): String? {
        return null
    }
    open fun getAnnotation(): Annotation? {
        return null
    }
    open fun getIcon(context: Context, defaultTintColor: Int): Drawable? {
        return null
    }
    open fun shouldShowOnPage(
        configuration: PdfConfiguration,
        annotationsOnThePage: Int
    ): Boolean {
        return false
    }
    open fun isEditable(configuration: PdfConfiguration): Boolean {
        return false
    }
    open fun isSelectable(configuration: PdfConfiguration): Boolean {
        return false
    }
    /**
     * -1 signals that the row has no page; every subclass shown here overrides this.
     */
    open fun getPageIndex(): Int {
        return -1
    }
}
