package com.pspdfkit.internal.configuration.theming

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.pspdfkit.R

/**
 * The theme of the outline view.
 */
class OutlineViewTheme(context: Context) {
    /**
     * The background color of the outline view.
     */
    @ColorInt
    val backgroundColor: Int

    /**
     * The selector for the outline view items.
     */
    @DrawableRes
    val listItemSelector: Int

    /**
     * The default text color of the outline view items.
     */
    @ColorInt
    val defaultTextColor: Int

    /**
     * The background color of the bookmark's edition toolbar.
     */
    @ColorInt
    val bookmarksBarBackgroundColor: Int

    /**
     * The color of the icons of the bookmark's edition toolbar.
     */
    @ColorInt
    val bookmarksBarIconColor: Int

    /**
     * The color for the bookmark of the current page.
     */
    @ColorInt
    val bookmarksCurrentPageColor: Int

    /**
     * The resource id of the add icon in the bookmark's edition toolbar.
     */
    @DrawableRes
    val bookmarksAddIcon: Int

    /**
     * The resource id of the edit icon in the bookmark's edition toolbar.
     */
    @DrawableRes
    val bookmarksEditIcon: Int

    /**
     * The resource id of the done icon in the bookmark's edition toolbar.
     */
    @DrawableRes
    val bookmarksDoneIcon: Int

    /**
     * The color of the group indicator icon of the bookmarks.
     */
    @ColorInt
    val bookmarksGroupIndicatorIconColor: Int

    /**
     * The resource id of the delete icon for the bookmarks.
     */
    @DrawableRes
    val bookmarksDeleteIcon: Int

    /**
     * The color of the delete icon for the bookmarks.
     */
    @ColorInt
    val bookmarksDeleteIconColor: Int

    /**
     * The background color behind the delete icon for the bookmarks.
     */
    @ColorInt
    val bookmarksDeleteBackgroundColor: Int

    /**
     * The resource id of the drag handle icon for the bookmarks.
     */
    @DrawableRes
    val bookmarksDragHandleIcon: Int

    /**
     * The color of the drag handle icon for the bookmarks.
     */
    @ColorInt
    val bookmarksDragHandleIconColor: Int

    /**
     * The background color of the annotation's list edition toolbar.
     */
    @ColorInt
    val annotationsBarBackgroundColor: Int

    /**
     * The color of the icons of the annotation's list edition toolbar.
     */
    @ColorInt
    val annotationsBarIconColor: Int

    /**
     * The resource id of the delete icon for the annotations.
     */
    @DrawableRes
    val annotationsDeleteIcon: Int

    /**
     * The color of the delete icon for the annotations.
     */
    @ColorInt
    val annotationsDeleteIconColor: Int

    /**
     * The resource id of the edit icon for the annotations.
     */
    @DrawableRes
    val annotationsEditIcon: Int

    /**
     * The resource id of the done icon for the annotations.
     */
    @DrawableRes
    val annotationsDoneIcon: Int

    /**
     * The resource id of the drag handle icon for the annotations.
     */
    @DrawableRes
    val annotationsDragHandleIcon: Int

    /**
     * The color of the drag handle icon for the annotations.
     */
    @ColorInt
    val annotationsDragHandleIconColor: Int

    // region View pager navigation.
    /**
     * The resource id of the outline icon for the navigation tab.
     */
    @DrawableRes
    val navigationTabOutlineIcon: Int

    /**
     * The resource id of the bookmarks icon for the navigation tab.
     */
    @DrawableRes
    val navigationTabBookmarksIcon: Int

    /**
     * The resource id of the annotations icon for the navigation tab.
     */
    @DrawableRes
    val navigationTabAnnotationsIcon: Int

    /**
     * The resource id of the embedded files icon for the navigation tab.
     */
    @DrawableRes
    val navigationTabEmbeddedFilesIcon: Int

    /**
     * The resource id of the document info icon for the navigation tab.
     */
    @DrawableRes
    val navigationTabDocumentInfoIcon: Int

    /**
     * The color of the icons of the navigation tab.
     */
    @ColorInt
    val navigationTabIconsColor: Int

    /**
     * The color of the selected icons of the navigation tab.
     */
    @ColorInt
    val navigationTabIconsColorSelected: Int

    /**
     * The background color of the navigation tab.
     */
    @ColorInt
    val navigationTabBackgroundColor: Int
    // endregion

    // region Document info.
    /**
     * The color of text of the group's title of the document info.
     */
    val documentInfoGroupTitleTextColor: Int

    /**
     * The color of text of the group's item title of the document info.
     */
    val documentInfoItemTitleTextColor: Int

    /**
     * The color of text of the group's item value of the document info.
     */
    val documentInfoItemValueTextColor: Int

    /**
     * The color of text of the group's item value hint of the document info.
     */
    val documentInfoItemValueHintTextColor: Int

    /**
     * The color of icons on group title of the document info.
     */
    val documentInfoGroupIconColor: Int

    /**
     * The resource id of the content icon for the group's title.
     */
    @DrawableRes
    val documentInfoContentIcon: Int

    /**
     * The resource id of the changes icon for the group's title.
     */
    @DrawableRes
    val documentInfoChangesIcon: Int

    /**
     * The resource id of the size icon for the group's title.
     */
    @DrawableRes
    val documentInfoSizeIcon: Int

    /**
     * The background color of edit fab of the document info.
     */
    val documentInfoFabBackgroundColor: Int

    /**
     * The icon color of edit fab of the document info.
     */
    val documentInfoFabIconColor: Int

    /**
     * The icon of edit fab of the document info.
     */
    @DrawableRes
    val documentInfoFabEditIcon: Int

    /**
     * The icon of done fab of the document info.
     */
    @DrawableRes
    val documentInfoFabDoneIcon: Int
    // endregion

    init {
        // No attribute set is passed, so values come from the theme's outline view style or,
        // failing that, the default style; every read below must come before the recycle at the
        // end.
        val styledAttrs = context.theme.obtainStyledAttributes(null, R.styleable.pspdf__OutlineView, R.attr.pspdf__outlineViewStyle, R.style.PSPDFKit_OutlineView)

        // getColor returns the fallback only when the index holds no value, yet ContextCompat
        // resolves each fallback colour on every call, used or not.
        backgroundColor = styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__backgroundColor, ContextCompat.getColor(context, R.color.pspdf__color_white))
        // Zero is never a valid resource id, so it marks an unset selector; unlike the icons
        // below, there is no drawable fallback.
        listItemSelector = styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__listItemSelector, 0)
        // Black text on the white background above, unless the style overrides either.
        defaultTextColor = styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__defaultTextColor, ContextCompat.getColor(context, R.color.pspdf__color_black))

        // The bookmarks bar repeats the view defaults: white background and black icons.
        bookmarksBarBackgroundColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__bookmarksBarBackgroundColor, ContextCompat.getColor(context, R.color.pspdf__color_white))
        bookmarksBarIconColor = styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__bookmarksBarIconColor, ContextCompat.getColor(context, R.color.pspdf__color_black))
        // The current page bookmark uses the library's main colour, the same fallback as the
        // selected tab icons and the fab background.
        bookmarksCurrentPageColor = styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__bookmarksCurrentPageColor, ContextCompat.getColor(context, R.color.pspdf__color))
        bookmarksAddIcon = styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__bookmarksAddIcon, R.drawable.pspdf__ic_add)
        // The edit and done drawables are also the defaults of the annotations bar and the
        // document info fab; a style overriding one place leaves the others unchanged.
        bookmarksEditIcon = styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__bookmarksEditIcon, R.drawable.pspdf__ic_edit)
        bookmarksDoneIcon = styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__bookmarksDoneIcon, R.drawable.pspdf__ic_done)
        bookmarksGroupIndicatorIconColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__bookmarksGroupIndicatorIconColor, ContextCompat.getColor(context, R.color.pspdf__color_black))
        bookmarksDeleteIcon = styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__bookmarksDeleteIcon, R.drawable.pspdf__ic_delete)
        // White on red comes from platform colour constants, so unlike the other defaults these
        // cannot be changed by overriding a colour resource, only through the style.
        bookmarksDeleteIconColor = styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__bookmarksDeleteIconColor, Color.WHITE)
        bookmarksDeleteBackgroundColor = styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__bookmarksDeleteBackgroundColor, Color.RED)
        // Same drag handle drawable as the annotations list, each paired with its own colour
        // attribute defaulting to black.
        bookmarksDragHandleIcon = styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__bookmarksDragHandleIcon, R.drawable.pspdf__ic_drag_handle)
        bookmarksDragHandleIconColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__bookmarksDragHandleIconColor, ContextCompat.getColor(context, R.color.pspdf__color_black))

        // The annotations bar defaults mirror the bookmarks bar: white background and black icons.
        annotationsBarBackgroundColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__annotationsBarBackgroundColor, ContextCompat.getColor(context, R.color.pspdf__color_white))
        annotationsBarIconColor = styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__annotationsBarIconColor, ContextCompat.getColor(context, R.color.pspdf__color_black))
        annotationsEditIcon = styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__annotationsEditIcon, R.drawable.pspdf__ic_edit)
        annotationsDoneIcon = styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__annotationsDoneIcon, R.drawable.pspdf__ic_done)
        // Unlike bookmarks, the annotations delete icon defaults to black and has no background
        // colour attribute.
        annotationsDeleteIcon = styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__annotationsDeleteIcon, R.drawable.pspdf__ic_delete)
        annotationsDeleteIconColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__annotationsDeleteIconColor, ContextCompat.getColor(context, R.color.pspdf__color_black))
        annotationsDragHandleIcon = styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__annotationsDragHandleIcon, R.drawable.pspdf__ic_drag_handle)
        annotationsDragHandleIconColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__annotationsDragHandleIconColor, ContextCompat.getColor(context, R.color.pspdf__color_black))

        // One icon per navigation tab; embedded files use the paperclip file icon rather than an
        // outline view icon.
        navigationTabOutlineIcon =
            styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__navigationTabOutlineIcon, R.drawable.pspdf__ic_outline_view_outline)
        navigationTabBookmarksIcon =
            styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__navigationTabBookmarksIcon, R.drawable.pspdf__ic_outline_view_bookmarks)
        navigationTabAnnotationsIcon =
            styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__navigationTabAnnotationsIcon, R.drawable.pspdf__ic_outline_view_annotations)
        navigationTabEmbeddedFilesIcon =
            styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__navigationTabEmbeddedFilesIcon, R.drawable.pspdf__file_icon_paperclip)
        navigationTabDocumentInfoIcon =
            styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__navigationTabDocumentInfoIcon, R.drawable.pspdf__ic_outline_view_information)
        // Unselected tab icons are gray and selected ones take the library's main colour, both
        // over a white tab background by default.
        navigationTabIconsColor = styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__navigationTabIconsColor, ContextCompat.getColor(context, R.color.pspdf__color_gray))
        navigationTabIconsColorSelected =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__navigationTabIconsColorSelected, ContextCompat.getColor(context, R.color.pspdf__color))
        navigationTabBackgroundColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__navigationTabBackgroundColor, ContextCompat.getColor(context, R.color.pspdf__color_white))

        // The document info text colours each fall back to a dedicated resource colour rather than
        // the shared black used above.
        documentInfoGroupTitleTextColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__documentInfoGroupTitleTextColor,
                    ContextCompat.getColor(
                        context, R.color.pspdf__document_info_group_title_text_color
                    )
            )
        documentInfoItemTitleTextColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__documentInfoItemTitleTextColor,
                ContextCompat.getColor(
                    context, R.color.pspdf__document_info_item_title_text_color
                )
            )
        documentInfoItemValueTextColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__documentInfoItemValueTextColor,
                ContextCompat.getColor(
                    context, R.color.pspdf__document_info_item_value_text_color
                )
            )
        documentInfoItemValueHintTextColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__documentInfoItemValueHintTextColor,
                ContextCompat.getColor(
                    context, R.color.pspdf__document_info_item_value_hint_text_color
                )
            )
        // Gray, matching the unselected navigation tab icons.
        documentInfoGroupIconColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__documentInfoGroupIconColor,
                ContextCompat.getColor(
                    context, R.color.pspdf__color_gray
                )
            )
        // Group title icons reuse the general outline and info drawables; only size has a drawable
        // of its own.
        documentInfoContentIcon =
            styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__documentInfoContentIcon, R.drawable.pspdf__ic_outline)
        documentInfoChangesIcon =
            styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__documentInfoChangesIcon, R.drawable.pspdf__ic_info)
        documentInfoSizeIcon =
            styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__documentInfoSizeIcon, R.drawable.pspdf__ic_size)
        // The fab defaults to the library's main colour with a white icon on top.
        documentInfoFabBackgroundColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__documentInfoFabBackgroundColor,
                ContextCompat.getColor(
                    context, R.color.pspdf__color
                )
            )
        documentInfoFabIconColor =
            styledAttrs.getColor(R.styleable.pspdf__OutlineView_pspdf__documentInfoFabIconColor,
                ContextCompat.getColor(
                    context, R.color.pspdf__color_white
                )
            )
        // Edit and done share their drawables with the bookmarks and annotations bars.
        documentInfoFabEditIcon =
            styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__documentInfoFabEditIcon, R.drawable.pspdf__ic_edit)
        documentInfoFabDoneIcon =
            styledAttrs.getResourceId(R.styleable.pspdf__OutlineView_pspdf__documentInfoFabDoneIcon, R.drawable.pspdf__ic_done)
        // The array must not be read after this call; every field is assigned above, as each val
        // must be by the end of init.
        styledAttrs.recycle()
    }
}
