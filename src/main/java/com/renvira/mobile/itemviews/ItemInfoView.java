/*
 * Builds and refreshes the info page for one document: authors and abstract with show-more
 * toggles, affiliation, star rating, color and flag, tags, lists, external identifiers, custom
 * fields, and the read/download and library action buttons. The work is split in two.
 * loadComponents runs the add* helpers once to attach listeners and fixed styling. updateDataFn
 * runs the update* helpers on every refresh to fill in values and set visibility from the current
 * PdfDocObject held in _docPtr. Every tap goes through onClick, which dispatches on the view id.
 * The expand toggles flip a flag and call updateData again. Identifier and custom-field taps send
 * local "appevent" broadcasts. setViewBusy shows a sync indicator only after a 300 ms delay, and
 * that same call controls whether the scroll area is visible.
 */
package com.renvira.mobile.itemviews;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomMovementMethod;
import com.renvira.mobile.customcontrols.CustomRoundedButton;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocView;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.ReferenceTypeParser;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.popups.CollectionChooseView;
import com.renvira.mobile.popups.ItemColorView;
import com.renvira.mobile.popups.TagsPropertiesView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Reads inherited state such as _docPtr, _docId, _viewId, _collectionId, _hasFiles, _hasItemMatch,
 * _canItemMatch, _canCopy and _doShowBusy, which this class never assigns except for _doShowBusy
 * in setViewBusy.
 */
public class ItemInfoView extends ItemBaseView {

    public ItemInfoView() {
        // Marks this instance as the info variant through the inherited view-type field.
        _itemViewType = ITEM_VIEW_TYPE_INFO;
    }

    @Override
    protected View getLayoutView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.item_info_view, null);
    }

    /**
     * Built lazily on the first loadComponents that has a document, and read by
     * updateCustomFields. Once created it is never rebuilt, so later loads keep the custom field
     * definitions read the first time.
     */
    protected ReferenceTypeParser _refsParser;

    @Override
    protected void loadComponents(View view) {

        // With no document the method returns before super.loadComponents, so neither the base
        // class nor any add* helper wires the layout.
        PdfDocObject doc = _docPtr.doc;
        if (doc == null) {
            return;
        }
        super.loadComponents(view);
        if (_refsParser == null) {
            _refsParser = new ReferenceTypeParser();
            // If the collection cannot be found, the parser exists but is never loaded with
            // fields, and _customFields stays null.
            CollectionObject coll = CollectionObject.collectionForId(doc.collectionId, 0);
            if (coll != null) {
                _customFields = coll.customFields();
                _refsParser.loadWithFields(_customFields);
            }
        }

        // These limits replace the field defaults of 300: a phone truncates authors and abstract
        // at 200 characters, a tablet at 300.
        _abstractMaxLen = (MainActivity.isTablet ? 300 : 200);
        _authorsMaxLen = (MainActivity.isTablet ? 300 : 200);
        // Each add* helper only attaches click handlers, fonts and fixed styling. Values and
        // visibility are filled in later by the matching update* helper in updateDataFn.
        addAuthors(view, doc);
        addAbstract(view, doc);
        addAffiliation(view, doc);
        addStared(view, doc);
        addTags(view, doc);
        addLists(view, doc);
        addIdentifiers(view, doc);
        addCustomFields(view, doc);

        // The scroll area starts hidden. Within this class, only setViewBusy(false) makes it
        // visible again.
        view.findViewById(R.id.item_info_scroll).setVisibility(View.INVISIBLE);
    }

    /**
     * True means collapsed: text is cut to the max length and the toggle reads "show more".
     * onClick flips these flags and ensureControlsVisible resets them to true.
     */
    protected boolean _authorsShowMore = true;
    protected boolean _abstractShowMore = true;
    protected int _authorsMaxLen = 300;
    protected int _abstractMaxLen = 300;

    /**
     * Custom field definitions of the document's collection, captured once in loadComponents and
     * handed to _refsParser.
     */
    private RCJSONArray _customFields = null;
    /**
     * List records for this item, refreshed in prepareData and rendered by updateLists. It starts
     * as an empty vector so updateLists can run before prepareData.
     */
    private Vector<RCJSONObject> _itemLists = new Vector<>();

    @Override
    protected void prepareData() {

        super.prepareData();

        PdfDocObject doc = _docPtr.doc;
        if (doc == null) {
            return;
        }
        doc.getDocumentFiles();

        // Looks up the lists by both the item's object id and its collection id. The result
        // replaces the previous vector completely.
        _itemLists = CollectionListObject.listsDataForItem(doc.objectId, doc.collectionId);
    }

    /**
     * Update data in the view
     */
    @Override
    protected void updateDataFn() {
        // The base refresh runs first. Everything after it is inside one try, so an exception in
        // any update step is passed to MainActivity.sentryError and the remaining steps are
        // skipped for that refresh.
        super.updateDataFn();

        try {

            if (getView() == null) {
                return;
            }

            // The toolbar is made visible before the document check, so it shows even when _docPtr
            // holds no document.
            getView().findViewById(R.id.item_info_toolbar_oper).setVisibility(View.VISIBLE);

            PdfDocObject doc = _docPtr.doc;
            if (doc == null) {
                return;
            }

            View view = getView();
            if (view == null) {
                return;
            }

            // Each update step reads fresh values from the document and sets its own visibility.
            // The two button steps come last and only affect the action and library buttons.
            updateAuthors(view, doc);
            updateAbstract(view, doc);
            updateAffiliation(view, doc);
            updateStared(view, doc);
            updateTags(view, doc);
            updateLists(view, doc);
            updateIdentifiers(view, doc);
            updateCustomFields(view, doc);
            updateButtonAction(view, doc);
            updateButtonLibrary(view, doc);
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }

    private void addAuthors(View view, PdfDocObject doc) {
        // The toggle button sends its taps to this class's onClick, which flips _authorsShowMore
        // and refreshes.
        RCButton showmore = (RCButton) view.findViewById(R.id.item_info_authors_show);
        showmore.setOnClickListener(this);
        showmore.setTextSize(12);

        TextView authorst = (TextView) view.findViewById(R.id.item_info_authors);
        authorst.setTypeface(Helpers.getFont(8));
        authorst.setClickable(true);
        authorst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }
    /**
     * Fills the authors text and decides whether the show-more toggle appears. If there are no
     * authors, both the text and the toggle are hidden.
     */
    private void updateAuthors(View view, PdfDocObject doc) {
        RCButton showmore = (RCButton) view.findViewById(R.id.item_info_authors_show);
        TextView authorst = (TextView) view.findViewById(R.id.item_info_authors);

        RCJSONArray authors = doc.getObjectValueArray("authors");
        if (authors != null && authors.length() > 0) {
            PdfDocView.TextValue value = new PdfDocView.TextValue();
            // The length limit is _authorsMaxLen while collapsed and 2048 while expanded. The
            // boolean result alone decides whether the toggle is shown, and the styled text comes
            // back through value.strSpan.
            boolean showdots = PdfDocView.adjustAuthorTextWithLink(authors, false, (_authorsShowMore ? _authorsMaxLen : 2048), _authorsShowMore, value);
            showmore.setVisibility(showdots ? View.VISIBLE : View.GONE);
            if (showdots) {
                if (_authorsShowMore) {
                    RCStyle.styleButtonWithRCColor(showmore, "down_regular", RCColor.RENVIRA_COLOR_GRAY);
                    showmore.setText(R.string.detail_showmore);
                } else {
                    RCStyle.styleButtonWithRCColor(showmore, "up_regular", RCColor.RENVIRA_COLOR_GRAY);
                    showmore.setText(R.string.detail_showless);
                }
            } else {
                showmore.setVisibility(View.GONE);
            }

            authorst.setText(value.strSpan);
            authorst.setVisibility(View.VISIBLE);

            // The movement method is given the collection id, view id, a search flag and the
            // "author:" prefix before it is attached, so taps on author links carry that context.
            CustomMovementMethod moveMethod = CustomMovementMethod.getInstance();
            moveMethod.userDataCollId = doc.collectionId;
            moveMethod.viewId = _viewId;
            moveMethod.search = true;
            moveMethod.prefix="author:";
            authorst.setMovementMethod(moveMethod);

        } else {
            authorst.setVisibility(View.GONE);
            showmore.setVisibility(View.GONE);
        }
    }
    private void addAbstract(View view, PdfDocObject doc) {
        RCButton showmore = (RCButton) view.findViewById(R.id.item_info_abstract_show);
        showmore.setOnClickListener(this);
        showmore.setTextSize(12);

        TextView absttract = (TextView) view.findViewById(R.id.item_info_abstract);
        absttract.setTypeface(Helpers.getFont(5));
        absttract.setClickable(true);
        absttract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }
    private void updateAbstract(View view, PdfDocObject doc) {
        RCButton showmore = (RCButton) view.findViewById(R.id.item_info_abstract_show);
        // The listener is attached again on every refresh as well as in addAbstract.
        showmore.setOnClickListener(this);

        TextView absttract = (TextView) view.findViewById(R.id.item_info_abstract);

        // The abstract is read with a 4096 limit and HTML entities are decoded before the length
        // check, so truncation counts decoded characters, not entity text.
        String abstract_ = doc.getObjectValue("abstract", 4096);
        if(abstract_!=null) {
            abstract_ = StringEscapeUtils.unescapeHtml4(abstract_);
        }
        if (abstract_ != null && abstract_.length() > 0) {
            boolean showdots = false;
            // Example on a phone (limit 200) with a 500-character abstract: collapsed, it becomes
            // 200 characters plus "...", 203 in total, and the button reads show more. Expanded,
            // the full 500 characters show with show less. An abstract of 200 characters or fewer
            // sets no dots and hides the button.
            if (abstract_.length() > _abstractMaxLen) {
                if (_abstractShowMore) {
                    abstract_ = abstract_.substring(0, _abstractMaxLen);
                    abstract_ += "...";
                }
                showdots = true;
            }
            if (showdots) {
                if (_abstractShowMore) {
                    RCStyle.styleButtonWithRCColor(showmore, "down_regular", RCColor.RENVIRA_COLOR_GRAY);
                    showmore.setText(R.string.detail_showmore);
                } else {
                    showmore.setText(R.string.detail_showless);
                    RCStyle.styleButtonWithRCColor(showmore, "up_regular", RCColor.RENVIRA_COLOR_GRAY);
                }
            } else {
                showmore.setVisibility(View.GONE);
            }

            // The output of adjustAbstractText is displayed as is, since entities were decoded
            // above.
            absttract.setText(PdfDocView.adjustAbstractText(abstract_));
            // The text view is shown only when the decoded abstract is non-empty. The else branch
            // hides both the text and its toggle.
            absttract.setVisibility(View.VISIBLE);
        }
        else {
            absttract.setVisibility(View.GONE);
            showmore.setVisibility(View.GONE);
        }
    }
    private void addAffiliation(View view, PdfDocObject doc) {
        TextView aff = (TextView) view.findViewById(R.id.item_info_aff);
        aff.setTypeface(Helpers.getFont(7));
        aff.setClickable(true);
        aff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }
    private void updateAffiliation(View view, PdfDocObject doc) {
        TextView aff = (TextView) view.findViewById(R.id.item_info_aff);

        // The affiliation appears only when it is non-null and non-empty. Otherwise the view is
        // hidden, with no placeholder.
        String valueString = doc.getObjectValue("affiliation");
        if ((valueString != null && valueString.length() > 0)) {
            aff.setText(valueString);
            aff.setVisibility(View.VISIBLE);
        } else {
            aff.setVisibility(View.GONE);
        }
    }
    private void addStared(View view, PdfDocObject doc) {

        // The five star buttons are tagged with the integers 1 to 5. onClick reads that tag back
        // as the rating to apply.
        final RCButton[] rcbuttons = {
                (RCButton) view.findViewById(R.id.item_info_star_1),
                (RCButton) view.findViewById(R.id.item_info_star_2),
                (RCButton) view.findViewById(R.id.item_info_star_3),
                (RCButton) view.findViewById(R.id.item_info_star_4),
                (RCButton) view.findViewById(R.id.item_info_star_5)
        };

        doc.getObjectValueInt("rating");
        for (int ij = 0; ij < 5; ++ij) {
            rcbuttons[ij].setOnClickListener(this);
            rcbuttons[ij].setTag((ij + 1));
        }

        ((RCButton) view.findViewById(R.id.item_info_color)).setOnClickListener(this);
        ((RCButton) view.findViewById(R.id.item_info_flagged)).setOnClickListener(this);
    }
    private void updateStared(View view, PdfDocObject doc) {

        final RCButton[] rcbuttons = {
                (RCButton) view.findViewById(R.id.item_info_star_1),
                (RCButton) view.findViewById(R.id.item_info_star_2),
                (RCButton) view.findViewById(R.id.item_info_star_3),
                (RCButton) view.findViewById(R.id.item_info_star_4),
                (RCButton) view.findViewById(R.id.item_info_star_5)
        };

        // A missing rating counts as 0. Star ij is solid when the rating is greater than ij. For
        // example, rating 3 fills indexes 0, 1 and 2 and leaves 3 and 4 outlined.
        Integer cRating = doc.getObjectValueInt("rating");
        int starRating = (cRating != null ? cRating : 0);

        // The icon inset comes from a dimension resource in pixels and is cut to an int by the
        // cast.
        int iconInset = (int) MainActivity.context().getResources().getDimension(R.dimen.detail_icon_inset);
        for (int ij = 0; ij < 5; ++ij) {
            RCButton rcbtn = rcbuttons[ij];
            if (starRating > ij) {
                RCStyle.styleButtonWithRCColor(rcbtn, "star_solid", RCColor.RENVIRA_COLOR_DARKGRAY, iconInset);
            } else {
                RCStyle.styleButtonWithRCColor(rcbtn, "star_regular", RCColor.RENVIRA_COLOR_DARKGRAY, iconInset);
            }
        }

        ///COLOR
        RCButton rcbtn = (RCButton) view.findViewById(R.id.item_info_color);
        // A parsed color of 0 counts as no color and gets the outlined circle. Any other value
        // fills the circle with that color.
        int color = RCColor.colorFromHex(doc.getObjectValue("color"));
        if (color != 0) {
            RCStyle.styleButtonWithColor(rcbtn, "circle_solid", color, iconInset);
        } else {
            RCStyle.styleButtonWithRCColor(rcbtn, "circle_regular", RCColor.RENVIRA_COLOR_DARKGRAY, iconInset);
        }

        ///FAVORITES
        rcbtn = (RCButton) view.findViewById(R.id.item_info_flagged);
        if (doc.isFavorite()) {
            RCStyle.styleButtonWithRCColor(rcbtn, "flagged_solid", RCColor.RENVIRA_COLOR_DARKGRAY, iconInset);
        } else {
            RCStyle.styleButtonWithRCColor(rcbtn, "flagged_regular", RCColor.RENVIRA_COLOR_DARKGRAY, iconInset);
        }
    }
    private void addCustomFields(View view, PdfDocObject doc) {
        // The custom fields label is just a header: its click listener is cleared and it only gets
        // color, text and size.
        RCButton label = (RCButton) view.findViewById(R.id.item_info_custom_fileds_label);
        label.setOnClickListener(null);
        label.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        label.setText(MainActivity.main().getString(R.string.detail_customfields));
        int textsize = (int) MainActivity.context().getResources().getDimension(R.dimen.pdfdetail_noteslabel_textsize);
        label.setTextSizePx(textsize);
    }
    private void addTags(View view, PdfDocObject doc) {

        RCButton btn = (RCButton) view.findViewById(R.id.item_info_tags_add);
        btn.setOnClickListener(this);
        btn.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        btn.setText(MainActivity.main().getString(R.string.detail_tags));
        int textsize = (int) MainActivity.context().getResources().getDimension(R.dimen.pdfdetail_noteslabel_textsize);
        btn.setTextSizePx(textsize);
        RCStyle.styleButtonWithRCColor(btn, "plus_regular", RCColor.RENVIRA_COLOR_RCP, (int)MainActivity.context().getResources().getDimension(R.dimen.detail_icon_inset));

        // A null key listener makes the tags field read-only while links in it stay clickable.
        // updateTags places those links as URL spans.
        CustomEditText ce = (CustomEditText) view.findViewById(R.id.item_info_tags_list);
        ce.setClearButtonShown(false);
        ce.setKeyListener(null);
        ce.filterEmoji = true;
        ce.setLinksClickable(true);

        CustomMovementMethod moveMethod = CustomMovementMethod.getInstance();
        moveMethod.userDataCollId = doc.collectionId;
        moveMethod.viewId = _viewId;
        ce.setMovementMethod(moveMethod);
    }
    private void addLists(View view, PdfDocObject doc) {

        RCButton btn = (RCButton) view.findViewById(R.id.item_info_lists_add);
        btn.setOnClickListener(this);
        btn.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        btn.setText(MainActivity.main().getString(R.string.detail_lists));
        int textsize = (int) MainActivity.context().getResources().getDimension(R.dimen.pdfdetail_noteslabel_textsize);
        btn.setTextSizePx(textsize);
        RCStyle.styleButtonWithRCColor(btn, "plus_regular", RCColor.RENVIRA_COLOR_RCP, (int)MainActivity.context().getResources().getDimension(R.dimen.detail_icon_inset));

        CustomEditText ce = (CustomEditText) view.findViewById(R.id.item_info_lists_list);
        ce.setClearButtonShown(false);
        ce.setKeyListener(null);
        ce.filterEmoji = true;
        ce.setLinksClickable(true);

        CustomMovementMethod moveMethod = CustomMovementMethod.getInstance();
        moveMethod.userDataCollId = doc.collectionId;
        moveMethod.viewId = _viewId;
        ce.setMovementMethod(moveMethod);
    }
    private void updateCustomFields(View view, PdfDocObject doc) {

        // The whole custom-field section is rebuilt on every refresh from the parser's field
        // definitions.
        LinearLayout fieldslist = (LinearLayout) view.findViewById(R.id.item_info_custom_fields_list);
        LinearLayout fieldslabel = (LinearLayout) view.findViewById(R.id.item_info_custom_fileds_label);

        int count = _refsParser.fieldsCount();
        if (count == 0) {
            fieldslist.setVisibility(View.GONE);
            fieldslabel.setVisibility(View.GONE);
        } else {
            int actualAdded = 0;
            fieldslist.setVisibility(View.VISIBLE);
            fieldslabel.setVisibility(View.VISIBLE);
            MainActivity main = MainActivity.main();
            // Old rows are removed first so repeated refreshes do not pile up duplicate rows.
            fieldslist.removeAllViews();
            for (int pos = 0; pos < count; ++pos) {
                RCJSONObject df = _refsParser.fieldAt(pos);
                // A field is skipped when the document marks it invisible, when its string value
                // is null or empty, or when its definition has no "display" key. Skipped fields
                // are not counted.
                if(!doc.customFieldVisible(df)) {
                    continue;
                }
                String val = doc.customFieldStringValue(df);
                if (val == null || val.length() == 0) {
                    continue;
                }
                String display = df.stringForKey("display");
                if (display != null) {
                    View v = main.getLayoutInflater().inflate(R.layout.item_info_view_customfield, null);
                    RCButton t = (RCButton) v.findViewById(R.id.item_info_custom_field);
                    if (t != null) {
                        // The field definition rides on the button's userData so
                        // touchedCustomField can build a search from it.
                        t.userData = df;
                        t.setOnClickListener(this);
                        t.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
                        int textsize = (int)MainActivity.context().getResources().getDimension(R.dimen.pdfdetail_noteslabel_textsize);
                        t.setTextSizePx(textsize);
                        RCStyle.styleButtonWithRCColor(t, "right_regular", RCColor.RENVIRA_COLOR_RCP);
                        ++actualAdded;
                        // The label is display and value joined by a colon with no space. For
                        // example, display "Year" and value "2020" give "Year:2020".
                        t.setText(String.format(Locale.ENGLISH,"%s:%s",display,val));
                        fieldslist.addView(v);
                    }
                }
            }
            // Every field may be skipped even though the parser reported some. In that case the
            // label and the list are hidden again, so an empty section never shows.
            if(actualAdded==0) {
                fieldslist.setVisibility(View.GONE);
                fieldslabel.setVisibility(View.GONE);
            }
        }
    }
    private void updateTags(View view, PdfDocObject doc) {
        CustomEditText tags = (CustomEditText) view.findViewById(R.id.item_info_tags_list);
        RCButton addtags = (RCButton) view.findViewById(R.id.item_info_tags_add);

        // Tags and their add button appear only for collection items. A collection item with no
        // tags keeps the add button but hides the tag text.
        if (doc.isCollectionItem()) {
            tags.setVisibility(View.VISIBLE);
            addtags.setVisibility(View.VISIBLE);

            RCJSONArray _tags = doc.getObjectValueArray("tags");
            if (_tags != null && _tags.length() > 0) {
                tags.setVisibility(View.VISIBLE);
                // The tags are joined with single spaces, and each tag gets a "tag:" URL span over
                // its own characters. For example, ["ml","nlp"] gives "ml nlp", with spans 0 to 2
                // and 3 to 6.
                String tagsjoined = Helpers.joined(_tags, " ");

                int pos = 0;
                SpannableString spannableString = new SpannableString(tagsjoined);
                for (int ij = 0; ij < _tags.length(); ++ij) {
                    String tag = _tags.stringAt(ij);
                    int len = tag.length();
                    int posend = pos + len;
                    spannableString.setSpan(
                            new URLSpan("tag:" + tag),
                            pos,
                            posend, 33
                                 );
                    // Skips the one-character space separator so the next span starts at the next
                    // tag.
                    pos = posend + 1;
                }
                tags.setText(spannableString);
                tags.setTypeface(Helpers.getFont(5));
            } else {
                tags.setVisibility(View.GONE);
            }
        } else {
            tags.setVisibility(View.GONE);
            addtags.setVisibility(View.GONE);
        }
    }
    /**
     * Lists follow the same visibility rules as tags, but use the list records loaded in
     * prepareData and link by list id instead of by name.
     */
    private void updateLists(View view, PdfDocObject doc) {
        RCButton addlists = (RCButton) view.findViewById(R.id.item_info_lists_add);
        CustomEditText lists = (CustomEditText) view.findViewById(R.id.item_info_lists_list);

        if (doc.isCollectionItem()) {
            lists.setVisibility(View.VISIBLE);
            addlists.setVisibility(View.VISIBLE);

            if (_itemLists != null && _itemLists.size() > 0) {
                lists.setVisibility(View.VISIBLE);
                String tagsjoined = "";
                // Builds the displayed text from list names separated by single spaces. For
                // example, "Reading" and "To cite" give "Reading To cite".
                for (int ij = 0; ij < _itemLists.size(); ++ij) {
                    String url = _itemLists.get(ij).getString("name");
                    if (tagsjoined.length() > 0) {
                        tagsjoined += " ";
                    }
                    if (url != null && url.length() > 0) {
                        tagsjoined += url;
                    }
                }

                int pos = 0;
                SpannableString spannableString = new SpannableString(tagsjoined);
                for (int ij = 0; ij < _itemLists.size(); ++ij) {
                    RCJSONObject list = _itemLists.get(ij);
                    String name = list.getString("name");
                    int len = name.length();
                    int posend = pos + len;
                    String tag = list.getString("id");
                    // Each span covers one list name and points to "list:" plus that list's id.
                    // The next span starts one character later, after the separator.
                    spannableString.setSpan(
                            new URLSpan("list:"+tag),
                            pos,
                            posend, 33
                                   );
                    pos = posend + 1;
                }
                lists.setText(spannableString);
                lists.setTypeface(Helpers.getFont(5));
            } else {
                lists.setVisibility(View.GONE);
            }
        } else {
            lists.setVisibility(View.GONE);
            addlists.setVisibility(View.GONE);
        }
    }
    /**
     * Every identifier row reuses the same child ids for its value and copy buttons. onClick
     * therefore only knows it is an identifier tap, and the userString set here tells the rows
     * apart.
     */
    private void addIdentifier(View view, int viewid, PdfDocObject doc, String refName, boolean clickable) {
        LinearLayout l = (LinearLayout) view.findViewById(viewid);
        RCButton valueb = (RCButton) l.findViewById(R.id.item_info_ident_value);
        RCButton copyb = (RCButton) l.findViewById(R.id.item_info_ident_copy);
        valueb.userString = refName;
        valueb.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        int textsize = (int) MainActivity.context().getResources().getDimension(R.dimen.pdfdetail_noteslabel_textsize);
        valueb.setTextSizePx(textsize);

        // Clickable identifiers get an arrow icon and send taps to onClick. A non-clickable row
        // has no click listener and uses the "empty" icon style.
        if (clickable) {
            valueb.setOnClickListener(this);
            RCStyle.styleButtonWithRCColor(valueb, "right_regular", RCColor.RENVIRA_COLOR_RCP);
        } else {
            valueb.setOnClickListener(null);
            RCStyle.styleButtonWithRCColor(valueb, "empty", RCColor.RENVIRA_COLOR_RCP);
        }
        // Until updateIdentifier runs, the copy button holds the field name. After a refresh it
        // holds the identifier value instead.
        copyb.userString = refName;
        copyb.setOnClickListener(this);
        RCStyle.styleButtonWithRCColor(copyb, "copy_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
    }
    private void addIdentifiers(View view, PdfDocObject doc) {

        // The gsid row is the only identifier without a tap action. Every row still gets a copy
        // button.
        addIdentifier(view,R.id.item_info_ident_arxiv, doc, "arxiv", true);
        addIdentifier(view,R.id.item_info_ident_doi, doc, "doi", true);
        addIdentifier(view,R.id.item_info_ident_patentid, doc, "patentid", true);
        addIdentifier(view,R.id.item_info_ident_gsid, doc, "gsid", false);
        addIdentifier(view,R.id.item_info_ident_pmcid, doc, "pmcid", true);
        addIdentifier(view,R.id.item_info_ident_pmid, doc, "pmid", true);
    }
    private void addIdentifiers2(View view, PdfDocObject doc) {

        ///ARXIV
        RCButton b = (RCButton) view.findViewById(R.id.item_info_ident_arxiv);
        b.setOnClickListener(this);
        b.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        int textsize = (int) MainActivity.context().getResources().getDimension(R.dimen.pdfdetail_noteslabel_textsize);
        b.setTextSizePx(textsize);
        RCStyle.styleButtonWithRCColor(b, "right_regular", RCColor.RENVIRA_COLOR_RCP);

        ///DOI
        b = (RCButton) view.findViewById(R.id.item_info_ident_doi);
        b.setOnClickListener(this);
        b.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        b.setTextSizePx(textsize);
        RCStyle.styleButtonWithRCColor(b, "right_regular", RCColor.RENVIRA_COLOR_RCP);

        ///PATENT ID
        b = (RCButton) view.findViewById(R.id.item_info_ident_patentid);
        b.setOnClickListener(this);
        b.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        b.setTextSizePx(textsize);
        RCStyle.styleButtonWithRCColor(b, "right_regular", RCColor.RENVIRA_COLOR_RCP);

        ///GSID
        b = (RCButton) view.findViewById(R.id.item_info_ident_gsid);
        b.setOnClickListener(null);
        b.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        b.setTextSizePx(textsize);

        ///PMCID
        b = (RCButton) view.findViewById(R.id.item_info_ident_pmcid);
        b.setOnClickListener(this);
        b.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        b.setTextSizePx(textsize);
        RCStyle.styleButtonWithRCColor(b, "right_regular", RCColor.RENVIRA_COLOR_RCP);

        ///PMID
        b = (RCButton) view.findViewById(R.id.item_info_ident_pmid);
        b.setOnClickListener(this);
        b.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        b.setTextSizePx(textsize);
        RCStyle.styleButtonWithRCColor(b, "right_regular", RCColor.RENVIRA_COLOR_RCP);
    }
    /**
     * If the row is missing, nothing happens. If the field is empty, the row is hidden. Otherwise
     * the value button shows prefix plus value and the copy button keeps the bare value. For
     * example, doi "10.1/x" shows "doi:10.1/x" and copies "10.1/x".
     */
    private void updateIdentifier(View view, int viewId, PdfDocObject doc, String refName, String prefix) {

        View l = view.findViewById(viewId);
        if (l == null) {
            return;
        }
        RCButton valueb = (RCButton) l.findViewById(R.id.item_info_ident_value);
        RCButton copyb = (RCButton) l.findViewById(R.id.item_info_ident_copy);
        String value = doc.getObjectValue(refName);
        if (value != null && value.length() > 0) {
            l.setVisibility(View.VISIBLE);
            valueb.setText(prefix + value);
            valueb.userString = refName;
            copyb.userString = value;
        } else {
            l.setVisibility(View.GONE);
        }
    }
    private void updateIdentifiers(View view, PdfDocObject doc) {

        // Field keys and prefixes are the same except for patents: the value is read from
        // "patent_id" but shown with the "patentid:" prefix.
        updateIdentifier(view,R.id.item_info_ident_arxiv,doc,"arxiv","arxiv:");
        updateIdentifier(view,R.id.item_info_ident_doi,doc,"doi","doi:");
        updateIdentifier(view,R.id.item_info_ident_gsid,doc,"gsid","gsid:");
        updateIdentifier(view,R.id.item_info_ident_pmcid,doc,"pmcid","pmcid:");
        updateIdentifier(view,R.id.item_info_ident_pmid,doc,"pmid","pmid:");
        // For patents, this sets the value button's userString to "patent_id", replacing the
        // "patentid" from addIdentifier, which is why touchedIdentifierValue accepts both
        // spellings.
        updateIdentifier(view,R.id.item_info_ident_patentid,doc,"patent_id","patentid:");
    }
    /**
     * Update document download button action
     * @param view - parent view
     * @param doc - document object
     */
    @Override
    protected void updateButtonAction(View view, PdfDocObject doc) {

        // Picks the action button's icon, text and animation from three facts: whether the main
        // file is ready, the display status, and whether the item is in a collection with files.
        if(view==null) {
            return;
        }

        int status = doc.displayStatus();
        MainActivity main = MainActivity.main();

        CustomRoundedButton btn = (CustomRoundedButton) view.findViewById(R.id.item_info_download);
        btn.setOnClickListener(this);
        // A ready main file always wins: the button becomes "read" with no animation, whatever the
        // download status is.
        if (doc.isMainFileReady()) {
            btn.stopAnimate();
            RCStyle.styleActionButton(btn, "read_regular", true);
            btn.setText(main.getString(R.string.detail_read));
            btn.invalidate();
        } else {
            // When idle, a collection item with files offers a cloud download. Anything else
            // offers a search-based download, or in read-only mode for collection items a web view
            // instead.
            if (status == PdfDocObject.PdfDisplayStatusIdle) {
                if (doc.isCollectionItem()) {
                    btn.stopAnimate();
                    if (doc.isCollectionItem() && _hasFiles) {
                        RCStyle.styleActionButton(btn, "download_solid", true);
                        btn.setText(main.getString(R.string.detail_getcloud));
                    } else {
                        RCStyle.styleActionButton(btn, "search_regular", true);
                        if (readOnlyMode()) {
                            btn.setText(main.getString(R.string.details_viewweb));
                        } else {
                            int t = doc.docTag();
                            // The web-hit bit in the document tag switches the label from plain
                            // download to "download more".
                            if ((t & PdfDocObject.PdfDocTagWebHit) > 0) {
                                btn.setText(main.getString(R.string.detail_download_more));
                            } else {
                                btn.setText(main.getString(R.string.detail_download));
                            }
                        }
                    }
                } else {
                    btn.stopAnimate();
                    RCStyle.styleActionButton(btn, "search_regular", true);
                    int t = doc.docTag();
                    if ((t & PdfDocObject.PdfDocTagWebHit) > 0) {
                        btn.setText(main.getString(R.string.detail_download_more));
                    } else {
                        btn.setText(main.getString(R.string.detail_download));
                    }
                }
                // In idle state the progress bar is reset to zero after any of the idle labels.
                btn.setProgressValue(0.0);
            } else if (status == PdfDocObject.PdfDisplayStatusInProgress || status == PdfDocObject.PdfDisplayStatusActive) {
                // While a download is running or active, the labels switch to their in-progress
                // forms. Animation starts only if it is not already running, so repeated refreshes
                // do not restart it.
                if (doc.isCollectionItem() && _hasFiles) {
                    RCStyle.styleActionButton(btn, "download_solid", true);
                    btn.setText(main.getString(R.string.detail_gettingcloud));
                } else {
                    RCStyle.styleActionButton(btn, "search_regular", true);
                    btn.setText(main.getString(R.string.detail_downloading));
                }
                if (!btn.isAnimating()) {
                    btn.startAnimate();
                }
                // Progress is downloaded KB over total KB, for example 500 of 1000 gives 0.5. If
                // the result is above 1 or NaN, the denominator becomes total plus 10000: a total
                // of 0 with 500 downloaded gives 500/10000 = 0.05, and 0 of 0 gives 0.
                if (status == PdfDocObject.PdfDisplayStatusInProgress || doc.downloadedSizeKb() > 0) {
                    float progress = doc.downloadedSizeKb() / (float) doc.totalFileSizeKb();
                    if (progress > 1 || Float.isNaN(progress)) {
                        float fakeSize = (float) (doc.totalFileSizeKb() + 10000);
                        progress = doc.downloadedSizeKb() / fakeSize;
                    }
                    btn.setProgressValue(progress);
                }
            } else {
                // Any other status falls back to the search icon with animation stopped. The
                // current text is left unchanged.
                RCStyle.styleActionButton(btn, "search_regular", true);
                btn.stopAnimate();
            }
            btn.invalidate();
        }
    }
    /**
     * Update library button action
     * @param view - parent view
     * @param doc - document object
     */
    private void updateButtonLibrary(View view, PdfDocObject doc) {

        // Decides whether the library button shows and what it does. onClick sends its taps to
        // touchedLibrary, which follows the same collection and item-match split.
        MainActivity main = MainActivity.main();
        CustomRoundedButton btn = (CustomRoundedButton) view.findViewById(R.id.item_info_lib);

        // For a collection item in an organization-shared view, the button always offers to view
        // the library.
        if (doc.isCollectionItem() && ViewTypeImpl.isOrgShared(_viewId)) { ///view library
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
            btn.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
            RCStyle.styleActionButton(btn, "library_solid", false);
            btn.setText(main.getString(R.string.detail_viewlibrary_short));
        } else {
            // For other collection items outside the recommendation and search-provider views, the
            // button appears only when an item match exists and is allowed, and it then offers the
            // match action.
            if (doc.isCollectionItem() && !ViewTypeImpl.isView(_viewId, ViewTypeImpl.ViewType_Recomendations) && !ViewTypeImpl.isView(_viewId, ViewTypeImpl.ViewType_SearchProviderList)) {
                if (_hasItemMatch) {
                    if (_canItemMatch) {
                        RCStyle.styleActionButton(btn, "glasses_solid", false);
                        btn.setVisibility(View.VISIBLE);
                        btn.setOnClickListener(this);
                        btn.setText(main.getString(R.string.detail_match));
                    } else {
                        btn.setVisibility(View.GONE);
                    }
                } else {
                    btn.setVisibility(View.GONE);
                }
            } else {
                // Non-collection items, and collection items in the recommendation or
                // search-provider views, get a visible button: "view library" for collection items
                // and "add to library" otherwise.
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(this);
                btn.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
                if (doc.isCollectionItem()) {
                    RCStyle.styleActionButton(btn, "library_solid", false);
                    btn.setText(main.getString(R.string.detail_viewlibrary_short));
                } else {///add library
                    RCStyle.styleActionButton(btn, "library_solid", false);
                    btn.setText(main.getString(R.string.detail_addlibrary_short));
                }
            }
        }
    }
    /**
     * Dispatches an identifier tap by the button's userString. Unknown values, including "gsid",
     * do nothing.
     */
    protected void touchedIdentifierValue(View view) {
        if (!(view instanceof RCButton)) {
            return;
        }
        RCButton btn = (RCButton) view;
        if (btn.userString == null) {
            return;
        }
        if (btn.userString.equals("arxiv")) {
            touchedArxiv();
        } else if (btn.userString.equals("doi")) {
            touchedDoi();
        } else if (btn.userString.equals("pmid")) {
            touchedPmid();
        } else if (btn.userString.equals("pmcid")) {
            touchedPmcid();
        } else if (btn.userString.equals("patentid") || btn.userString.equals("patent_id")) {
            touchedPatentId();
        }
    }
    /**
     * Copies whatever userString holds. After a refresh that is the bare identifier value set by
     * updateIdentifier.
     */
    protected void touchedIdentifierCopy(View view) {
        if (!(view instanceof RCButton)) {
            return;
        }
        RCButton btn = (RCButton) view;
        Helpers.copyToClipboard(btn.userString);
    }
    @Override
    public void onClick(View view) {

        // Dispatches on the view id. Ids not handled here go to the base class's onClick.
        int id = view.getId();
        if (id == R.id.item_info_tags_add) {
            touchedTags();
        } else if (id == R.id.item_info_color) {
            touchedColor(view);
        } else if (id == R.id.item_info_flagged) {
            touchedFavorite();
        } else if (id == R.id.item_info_star_1 ||
                   id == R.id.item_info_star_2 ||
                   id == R.id.item_info_star_3 ||
                   id == R.id.item_info_star_4 ||
                   id == R.id.item_info_star_5
        ) {
            // The Integer tag set in addStared (1 to 5) is the rating passed on.
            touchedStarred((Integer)view.getTag());
        } else if (id == R.id.item_info_ident_value) {
            touchedIdentifierValue(view);
        } else if (id == R.id.item_info_ident_copy) {
            touchedIdentifierCopy(view);
        } else if (id == R.id.item_info_abstract_show) {
            // Flipping the flag and calling updateData redraws the whole page with the new
            // truncation state.
            _abstractShowMore = !_abstractShowMore;
            updateData();
        } else if (id == R.id.item_info_authors_show) {
            _authorsShowMore = !_authorsShowMore;
            updateData();
        } else if (id == R.id.item_info_lib) {
            touchedLibrary();
        } else if (id == R.id.item_info_download) {
            touchedAction();
        } else if (id == R.id.item_info_custom_field) {
            touchedCustomField(view);
        } else {
            super.onClick(view);
        }
    }
    /**
     * touchedPmid, touchedPmcid, touchedPatentId, touchedArxiv and touchedDoi share one pattern.
     * Each reads its identifier, stops if it is empty, builds a URL from the URI-encoded value,
     * and sends a local "appevent" broadcast with operation StartBrowse, the URL and the title
     * (empty if missing).
     */
    private void touchedPmid() {
        try {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null) {
                return;
            }
            if (getView() == null) {
                return;
            }
            String pmid = doc.getObjectValue("pmid");
            String title = doc.getObjectValue("title");
            if (pmid == null || pmid.length() == 0) {
                return;
            }
            if (title == null) {
                title = "";
            }
            // Uri.encode escapes reserved characters, so a value containing "/" or spaces cannot
            // break the URL path.
            String url = String.format(Locale.ENGLISH,"https://www.ncbi.nlm.nih.gov/pubmed/%s", Uri.encode(pmid));
            if (url != null && url.length() > 0) {
                Intent intent = new Intent("appevent");
                intent.putExtra("operation", "StartBrowse");
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
            }
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }
    private void touchedPmcid() {
        try {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null) {
                return;
            }
            if (getView() == null) {
                return;
            }
            String pmcid = doc.getObjectValue("pmcid");
            String title = doc.getObjectValue("title");
            if (pmcid == null || pmcid.length() == 0) {
                return;
            }
            if (title == null) {
                title = "";
            }
            String url = String.format(Locale.ENGLISH,"https://www.ncbi.nlm.nih.gov/pmc/articles/%s", Uri.encode(pmcid));
            if (url != null && url.length() > 0) {
                Intent intent = new Intent("appevent");
                intent.putExtra("operation", "StartBrowse");
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
            }
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }
    private void touchedPatentId() {
        try {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null) {
                return;
            }
            if (getView() == null) {
                return;
            }
            // Reads the same "patent_id" field that updateIdentifier shows, not "patentid".
            String patentId = doc.getObjectValue("patent_id");
            String title = doc.getObjectValue("title");
            if (patentId == null || patentId.length() == 0) {
                return;
            }
            if (title == null) {
                title = "";
            }
            String url = String.format(Locale.ENGLISH,"https://patents.google.com/?q=%s", Uri.encode(patentId));
            if (url != null && url.length() > 0) {
                Intent intent = new Intent("appevent");
                intent.putExtra("operation", "StartBrowse");
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
            }
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }
    private void touchedArxiv() {
        try {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null) {
                return;
            }
            if (getView() == null) {
                return;
            }
            String arxiv = doc.getObjectValue("arxiv");
            String title = doc.getObjectValue("title");
            if (arxiv == null || arxiv.length() == 0) {
                return;
            }
            if (title == null) {
                title = "";
            }
            String url = String.format(Locale.ENGLISH,"https://arxiv.org/abs/%s", Uri.encode(arxiv));
            if (url != null && url.length() > 0) {
                Intent intent = new Intent("appevent");
                intent.putExtra("operation", "StartBrowse");
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
            }
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }
    private void touchedDoi() {
        try {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null) {
                return;
            }
            if (getView() == null) {
                return;
            }
            String doi = doc.getObjectValue("doi");
            String title = doc.getObjectValue("title");
            if (doi == null || doi.length() == 0) {
                return;
            }
            if (title == null) {
                title = "";
            }
            String url = String.format(Locale.ENGLISH,"https://dx.doi.org/%s", Uri.encode(doi));
            if (url != null && url.length() > 0) {
                Intent intent = new Intent("appevent");
                intent.putExtra("operation", "StartBrowse");
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
            }
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }
    /**
     * Changes the flag only if the manager allows changes to the document's collection. A refused
     * check returns silently.
     */
    private void touchedFavorite() {
        try {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null) {
                return;
            }
            if (getView() == null) {
                return;
            }
            PdfDocManager man = PdfDocManager.defaultManager();
            if (!man.isChangeAllowed(doc.collectionId, true)) {
                return;
            }
            itemToggleFavorite();
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }
    /**
     * Sets the rating, but tapping the star equal to the current rating clears it. With current
     * rating 3, tapping star 3 stores 0 and tapping star 4 stores 4.
     */
    private void touchedStarred(Integer rating) {
        try {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null) {
                return;
            }
            if (getView() == null) {
                return;
            }
            PdfDocManager man = PdfDocManager.defaultManager();
            if (!man.isChangeAllowed(doc.collectionId, true)) {
                return;
            }
            // Search and recommendation items are first added to the user's library through
            // addDocument. If that fails, the rating is not changed.
            if (doc.isSearchItem()|| doc.isRecommItem()) {
                if (!addDocument(doc, Settings.Companion.getUserId(),false))
                    return;
            }
            Integer cRating = doc.getObjectValueInt("rating");
            int currentRating = (cRating != null ? cRating : 0);
            // rating is an Integer and currentRating is an int, so Java unboxes and compares
            // numbers. A null tag would throw on unboxing and be reported by the catch.
            if (rating == currentRating) {
                doc.setItemRating(0);
            }
            else {
                doc.setItemRating(rating);
            }
            // After the rating is stored, an "item:updated" notification is sent with the
            // document's object id.
            Notifications.defaultNot().notify("item:updated", doc.objectId, null);
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }
    /**
     * Checks the change permission and adds search or recommendation items to the library before
     * opening the color picker anchored to the tapped button.
     */
    private void touchedColor(View view) {
        try {
            PdfDocManager.PdfDocPtr docPtr = _docPtr;
            if (docPtr == null || docPtr.doc == null) {
                return;
            }
            PdfDocManager man = PdfDocManager.defaultManager();
            if (!man.isChangeAllowed(docPtr.doc.collectionId, true)) {
                return;
            }
            PdfDocObject doc = _docPtr.doc;
            if (doc.isSearchItem()|| doc.isRecommItem()) {
                if (!addDocument(doc, Settings.Companion.getUserId(),false))
                    return;
            }
            ItemColorView iview = new ItemColorView();
            iview.show(view, 3, docPtr);
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }
    /**
     * Opens the tags popup after a permission check and registers a "tagsprops:" pending action.
     * onPendingAction answers that key by calling this method again.
     */
    protected void touchedTags() {
        try {
            PdfDocManager.PdfDocPtr docPtr = _docPtr;
            if (docPtr.doc == null) {
                return;
            }
            PdfDocManager man = PdfDocManager.defaultManager();
            if (!man.isChangeAllowed(docPtr.doc.collectionId, true)) {
                return;
            }
            TagsPropertiesView tview = new TagsPropertiesView();
            tview.show(_viewId, docPtr);
            HashMap<String, Object> pendingAction = new HashMap<>();
            MainActivity.main().storePendingActionFor(_viewId, "tagsprops:", pendingAction);
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }
    /**
     * Handle download/read button touch
     */
    protected void touchedAction() {

        // Handles the main action button. A running download is stopped, a ready file is opened,
        // and an idle item starts the download or web path chosen by the same rules
        // updateButtonAction uses.
        try {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null) {
                return;
            }
            if (getView() == null) {
                return;
            }
            // Search and recommendation items must first be added to the library. If adding fails,
            // nothing else happens.
            if (doc.isSearchItem()|| doc.isRecommItem()) {
                if (!addDocument(doc, Settings.Companion.getUserId(),false))
                    return;
            }
            int dstatus = doc.displayStatus();
            // Checked before the ready-file case, so tapping while downloading or preparing always
            // cancels and redraws the button without opening anything.
            if (doc.docStatus() == PdfDocObject.PdfStatusDownloading ||
                    doc.docStatus() == PdfDocObject.PdfStatusPreparing) {
                doc.stopDownload();
                updateButtonAction(getView(), doc);
                return;
            }
            if (doc.isMainFileReady()) {
                // The open runs on the UI thread and records a PDF-opened metrics event from the
                // item view first.
                MainActivity.main().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RCMixpanel.Companion.instance().send(RCMixpanel.Event.PDF_OPENED, "Item View");
                        doc.openDocument(_viewId, null);
                    }
                });
            } else if (dstatus == PdfDocObject.PdfDisplayStatusIdle) {
                if (doc.isCollectionItem() && _hasFiles) {
                    itemDownload();
                } else if (readOnlyMode()) {
                    itemViewWeb();
                } else {
                    itemDownloadWeb();
                }
            }
            // The button is redrawn at once so it shows the new state, such as the downloading
            // label after a download starts.
            updateButtonAction(getView(), doc);
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }
    /**
     * For collection items this either starts item matching or goes to the item inside its
     * collection view. For other items it copies the item into a writable collection when copying
     * is allowed.
     */
    @Override
    protected void touchedLibrary() {
        try {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null) {
                return;
            }
            if (getView() == null) {
                return;
            }
            if (doc.isCollectionItem()) {
                if (_hasItemMatch) {
                    itemMatch();
                    return;
                }
                // Navigation builds the collection view id, pops the stack to that view, activates
                // it on this item, and makes the matching menu entries visible.
                String viewId = ViewTypeImpl.collViewId("", doc.collectionId, ViewTypeImpl.ViewType_Collection);
                MainActivity.main().popToRoot(viewId, false);
                MainActivity.main().activateView(viewId, doc.objectId, null);
                MainActivity.main().menu().findAndMakeItemsVisible(viewId, viewId, true);
            } else if (_canCopy) {
                boolean includeArchived = false;
                // Archived collections are excluded. When at least one writable collection exists,
                // the user picks one through the chooser, and the result arrives in
                // _coolChoseListener.
                int rcount = CollectionObject.numberOfWritableCollections(includeArchived, false);
                if (rcount > 0) {
                    Vector<String> except = new Vector<String>();
                    MainActivity.main().findViewById(R.id.drawer_layout).findViewById(R.id.item_info_toolbar_tools);
                    CollectionChooseView.CollectionChooseListener delegate = _coolChoseListener;
                    CollectionChooseView chv = new CollectionChooseView(delegate, except,null, null);
                    chv.show();
                } else {
                    PdfDocManager man = PdfDocManager.defaultManager();
                    // With no writable collection to choose from, the item is added with the user
                    // id as target, but only if the manager allows create or manage item
                    // operations.
                    boolean allow = man.isOperationAllowed2("create_item", "manage_item", Settings.Companion.getUserId(), true);
                    if (allow) {
                        addDocument(doc, Settings.Companion.getUserId(), false);
                    }
                }
            }
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }
    /**
     * Runs after a collection is chosen. It fetches the document again by _docId, and if the item
     * already exists in that collection it opens that copy instead of adding a duplicate.
     */
    protected CollectionChooseView.CollectionChooseListener _coolChoseListener = new CollectionChooseView.CollectionChooseListener() {
        @Override
        public void selected(String collid, int actionflag) {
            PdfDocObject doc = PdfDocViews.getDocumentObject(_docId).doc;
            if (doc == null) {
                return;
            }
            if (getView() == null) {
                return;
            }
            if (collid != null) {
                PdfDocManager man = PdfDocManager.defaultManager();
                // A null collection id or a refused create/manage check ends the selection without
                // doing anything.
                if (man.isOperationAllowed2("create_item", "manage_item", collid, true)) {
                    String docId = man.exists(doc, collid);
                    if (docId != null && docId.length() > 0) {
                        String viewid = ViewTypeImpl.collViewId("", collid, ViewTypeImpl.ViewType_Collection);
                        MainActivity.main().popToRoot(viewid, false);
                        MainActivity.main().activateView(viewid, docId, null);
                    } else {
                        addDocument(doc, collid, false);
                    }
                }
            }
        }
    };
    /**
     * Collapses authors and abstract back to their truncated form, refreshes, and then scrolls the
     * page to the bottom.
     */
    @Override
    public void ensureControlsVisible() {

        if (getView() == null) {
            return;
        }
        _authorsShowMore = true;
        _abstractShowMore = true;
        updateData();

        ((ScrollView) getView().findViewById(R.id.item_info_scroll)).fullScroll(ScrollView.FOCUS_DOWN);
    }
    @Override
    public void onPendingAction(String actionId, HashMap<String, Object> data) {
        super.onPendingAction(actionId, data);
        // Only the "tagsprops:" key with non-null data is handled here: it reopens the tags popup.
        // All other actions are left to the base class.
        if (actionId != null && actionId.equals("tagsprops:") && data != null) {
            touchedTags();
        }
    }
    /**
     * Builds a search string from the tapped field's definition and sends a local StartSearchColl
     * broadcast scoped to _collectionId.
     */
    private void touchedCustomField(View btn) {

        if (!(btn instanceof RCButton)) {
            return;
        }
        RCJSONObject ufj = (RCJSONObject) ((RCButton)btn).userData;
        PdfDocObject doc = _docPtr.doc;
        if(doc==null) {
            return;
        }
        String searchstring = doc.customFieldSearchStringFor(ufj);
        Intent intent = new Intent("appevent");
        intent.putExtra("operation", "StartSearchColl");
        intent.putExtra("query", searchstring);
        intent.putExtra("collid", _collectionId);
        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
    }

    /**
     * Hold the pending delayed busy task and the handler that posted it, so a later call can
     * cancel it.
     */
    Runnable _busyRunnable = null;
    Handler _busyHandler = null;

    /**
     * Turning busy on only schedules the indicator. Turning it off cancels any pending show, hides
     * the indicator, re-enables the view and reveals the scroll area.
     */
    @Override
    protected void setViewBusy(boolean busy) {

        if(busy) {

            _doShowBusy = true;
            // A new busy request first cancels the previous pending one, so only the latest 300 ms
            // timer can fire.
            if (_busyHandler != null && _busyRunnable != null) {
                _busyHandler.removeCallbacks(_busyRunnable);
            }
            _busyRunnable = new Runnable() {
                @Override
                public void run() {
                    // The indicator appears only if the view is still shown and busy was not
                    // cleared in the meantime. Busy periods shorter than 300 ms never show it.
                    if(isHidden()==false && _doShowBusy) {
                        View topview = getView();
                        if (topview != null) {
                            CustomSyncIndicatorView bview = (CustomSyncIndicatorView) topview.findViewById(R.id.item_base_busy);
                            bview.startAnimate();
                            bview.setVisibility(View.VISIBLE);
                            topview.setEnabled(false);

                            topview.findViewById(R.id.item_info_scroll).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            };
            // The no-argument Handler uses the calling thread's Looper, so the delayed task runs
            // on the thread that called setViewBusy.
            _busyHandler = new Handler();
            _busyHandler.postDelayed(_busyRunnable, 300);
        }
        else {

            if (_busyHandler != null && _busyRunnable != null) {
                _busyHandler.removeCallbacks(_busyRunnable);
                _busyRunnable = null;
                _busyHandler = null;
            }

            // Cleared before the view is restored, so a delayed task that already ran past
            // removeCallbacks still finds the flag off.
            _doShowBusy = false;
            if(isHidden()==false) {
                View topview = getView();
                if (topview != null) {
                    CustomSyncIndicatorView bview = (CustomSyncIndicatorView) topview.findViewById(R.id.item_base_busy);
                    bview.stopAnimateNow();
                    bview.setVisibility(View.INVISIBLE);
                    topview.setEnabled(true);

                    topview.findViewById(R.id.item_info_scroll).setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
