package com.renvira.mobile.pdfcontrols;

import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomRoundedButton;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PdfMatcherView;
import com.renvira.mobile.views.ViewFragment;

import java.util.HashMap;
import java.util.Locale;

/**
 * Slide-in panel for matching the open PDF to a reference. loadComponents rebuilds it in one of
 * two states: a form (article or patent fields) or, once _resultData holds valid results, a list
 * of results each with an apply button. Searching, applying and closing are handed to the
 * PdfMatcherView passed to show. All view access goes through MainActivity's pdf_matcher_view.
 */
@SuppressWarnings({"CanBeFinal", "ConstantConditions", "deprecation"})
public class MatcherDataView implements View.OnClickListener
{
  // Whether the view is currently hidden.
  private boolean _isHidden = true;

  // Animation!
  private ObjectAnimator _animator = null;

  // The current matcher mode and the PDF doc ptr
  private int _currentMode = 0;
  private PdfDocManager.PdfDocPtr _docPtr;

  // String ID of the view
  private String _viewId;

  // Parent view, needed for callback
  private PdfMatcherView _parent;

  // The match results
  private RCJSONObject _resultData = null;
  // Only ever "article" or "patent" in this class. addType resets it from _matchData on each form
  // load.
  private String _activeType = "article";
  private RCJSONObject _matchData = null;

  // Tags for editable fields.
  private static final int VIEW_EDIT_TITLE = 101;
  // saveData and touchedButtonPaste find the edit fields by these tags with findViewWithTag. Each
  // tag must be unique within the list, since the first match is returned.
  private static final int VIEW_EDIT_AUTHORS = 102;
  private static final int VIEW_EDIT_JOURNAL = 103;
  private static final int VIEW_EDIT_YEAR = 104;
  private static final int VIEW_EDIT_DOI = 105;
  private static final int VIEW_EDIT_ISBN = 106;
  private static final int VIEW_EDIT_PMID = 108;
  private static final int VIEW_EDIT_PATENT = 109;

  // Font size for everything in the view
  private float _fontSize;

  // Padding view, to keep scroll properly above keyboard.
  private View _paddingView = null;

  // Busy state
  protected boolean _isBusy = false;

  /* ********************************************************************************************************************
   * @method setDocument
   * @discussion Set the document
   */
  public void setDocument(RCJSONObject matchData, PdfDocManager.PdfDocPtr docPtr)
  {
    // setDocument must run before show, because addType and the field builders use _matchData
    // without null checks. A null argument becomes an empty object.
    _docPtr = docPtr;
    _matchData = matchData;
    if ( _matchData == null )
      _matchData = new RCJSONObject();
  }

  /* ********************************************************************************************************************
   * @property viewId
   * @discussion Set the identifier of the view.
   */
  public void setViewId(String ident)
  {
    _viewId = ident;
  }

  /* ********************************************************************************************************************
   * @method activeMode
   * @discussion Return the active matcher mode
   */
  public int activeMode()
  {
    return _currentMode;
  }

  /* ********************************************************************************************************************
   * @method activeType
   * @discussion Return active matcher type
   */
  public String activeType()
  {
    return _activeType;
  }

  /* ********************************************************************************************************************
   * @method isHidden
   * @discussion Is the view hidden
   */
  public boolean isHidden()
  {
    return _isHidden;
  }

  /* ********************************************************************************************************************
   * @method show
   * @discussion Show the matcher view
   */
  public void show(boolean animated, int mode, PdfMatcherView parent)
  {
    // No need to show if already shown
    if ( !_isHidden )
      return;

    _parent = parent;
    _currentMode = mode;

    // Get the main view and do nothing if don't already have it
    MainActivity main = MainActivity.main();
    // _isHidden is set only after the panel view is found, so a missing panel leaves it hidden. If
    // the view is still VISIBLE (for instance during the 300 ms of an animated hide), show returns
    // after flagging itself shown and putting it back in place, without animating or reloading the
    // components.
    View mainView = main.findViewById(R.id.pdf_matcher_view);
    if ( mainView == null )
      return;

    // Flag the view as shown
    _isHidden = false;

    // Measure the screen
    main.getWindowManager().getDefaultDisplay().getSize(new Point());

    // Stop any existing animations
    if ( _animator != null )
      _animator.cancel();

    // Ready the start location for the animation
    float tx = main.getResources().getDimension(R.dimen.pdfview_reflist_width);

    // Exit out if already visible...
    if ( mainView.getVisibility() == View.VISIBLE )
    {
      mainView.setTranslationX(0);
      return;
    }

    // Switch visibility ON
    mainView.setVisibility(View.VISIBLE);

    // If animating, start the animation
    if ( animated )
    {
      // Configure the animation
      _animator = ObjectAnimator.ofFloat(mainView, "translationX", tx, 0);
      // Slides in from the right by pdfview_reflist_width to its resting place. The 300 ms matches
      // the delayed GONE in hide.
      _animator.setDuration(300);
      _animator.start();
    }

    // Get the updated data into the matcher view.
    loadComponents();
  }

  /* ********************************************************************************************************************
   * @method hide
   * @discussion Hide the view
   */
  public void hide(boolean animated)
  {
    // Do nothing if already hidden
    if ( _isHidden )
      return;

    // Save any current data
    saveData();
    // saveData reads the live edit fields, so it must run before the panel is torn down.
    _parent = null;

    // If the panel view is missing, hide returns with _isHidden still false, so a later hide saves
    // data again.
    MainActivity main = MainActivity.main();
    View mainView = main.findViewById(R.id.pdf_matcher_view);
    if ( mainView == null )
      return;

    // Flag the view as hidden
    _isHidden = true;

    // Measure the screen
    main.getWindowManager().getDefaultDisplay().getSize(new Point());

    // Stop any existing animations
    if ( _animator != null )
      _animator.cancel();

    // Ready for the animation
    float tx = MainActivity.context().getResources().getDimension(R.dimen.pdfview_reflist_width);

    // Exit out if already hidden...
    if ( mainView.getVisibility() != View.VISIBLE )
      return;

    // Switch visibility OFF
    if ( animated )
    {
      // Configure the animation
      _animator = ObjectAnimator.ofFloat(mainView, "translationX", 0, tx);
      _animator.setDuration(300);
      _animator.start();

      // Keep the view visible until animation finishes
      Handler handler = new Handler();
      // The no-argument Handler posts to the calling thread's looper and needs one. The delay
      // equals the animation duration, so the view goes GONE only after it has slid fully out.
      handler.postDelayed(() -> {
        if ( _isHidden )
          mainView.setVisibility(View.GONE);
      }, 300);
    }
    else
    {
      // Just switch off
      mainView.setVisibility(View.GONE);
    }

    hideComponents();
  }

  /* ********************************************************************************************************************
   * @method hideComponents
   * @discussion Called when the view is hidden; currently does nothing.
   */
  private void hideComponents()
  {
  }

  /* ********************************************************************************************************************
   * @method loadComponents
   * @discussion Load the components into the custom list view
   */
  private void loadComponents()
  {
    // Never modify a list on a dead activity
    MainActivity main = MainActivity.main();
    if ( main.isDestroyed() )
      return;

    // Load the main view
    View mainView = main.findViewById(R.id.pdf_matcher_view);
    if ( mainView == null )
      return;

    // Pull out the font size
    _fontSize = main.getResources().getDimension(R.dimen.editref_text_size);

    // Want to set up the busy indicator to be visible but unclickable.
    CustomSyncIndicatorView busyView = (CustomSyncIndicatorView)mainView.findViewById(R.id.pdf_matcher_busy);
    if ( busyView != null )
    {
      busyView.setColorized(false);
      busyView.styleWith("sync_logo", "sync_logo", false);
      busyView.setOnClickListener(null);
    }

    // Button is built in XML.  Style it with little fanfare
    CustomRoundedButton actionButton = (CustomRoundedButton)mainView.findViewById(R.id.pdf_matcher_action);
    // setBusy and a blocking setMessage may have left the button disabled or faded. Every load
    // resets it to enabled and full opacity.
    actionButton.setOnClickListener(this);
    actionButton.setEnabled(true);
    actionButton.setAlpha(1);
    actionButton.setVisibility(View.VISIBLE);

    // Close button is built in XML.  Style it with little fanfare
    RCButton closeButton = (RCButton)mainView.findViewById(R.id.pdf_matcher_close);
    RCStyle.styleToolbarButton2(closeButton, "close_regular", false);
    closeButton.setOnClickListener(this);

    // Retrieve the custom list and clean it to start.
    LinearLayout listView = (LinearLayout)mainView.findViewById(R.id.pdf_matcher_list);
    // The list is rebuilt from scratch on every load and field contents come from _matchData. Text
    // typed but not yet captured by saveData does not survive a rebuild.
    listView.removeAllViews();

    // Set the main message to something neutral
    setMessage("", false, false);

    // Want a layout inflator to generate components.
    LayoutInflater inflater = main.getLayoutInflater();

    // If we have results...
    if ( _resultData != null && _resultData.valid() )
    {
      // Style the button.
      RCStyle.styleActionButton(actionButton, "left_regular", false);

      // Set the button text
      actionButton.setText(R.string.match_data_review2);

      // Add the result header
      addResultTip(inflater, listView);

      // Add the results
      addResults(inflater, listView);
    }

    // Not showing results
    else
    {
      // Style the button.
      RCStyle.styleActionButton(actionButton, "search_regular", false);

      // Set the button text
      actionButton.setText(R.string.match_data_find);

      // Add the type, if appropriate.
      addType(inflater, listView);

      // If we have an article...
      if ( _activeType.equals("article") )
      {
        // Generate some text fields
        addHelpTip(inflater, listView);
        // The call order sets the on-screen order of the fields.
        addTitle(inflater, listView);
        addAuthors(inflater, listView);
        addJournal(inflater, listView);
        addYear(inflater, listView);
        addDoi(inflater, listView);
        addISBN(inflater, listView);
        addPMID(inflater, listView);
      }
      else
      {
        // Generate some text fields
        addPatent(inflater, listView);
      }

      // Add the spacing to keep the bottom part of the list visible even when the keyboard is up.
      _paddingView = Helpers.paddingView(1000);
      _paddingView.setVisibility(View.VISIBLE);
      listView.addView(_paddingView);
    }
  }

/* **********************************************************************************************************************
   * @method onClick
   * @discussion All touch events sourced here
   */
  @Override
  public void onClick(View v)
  {
    // All result apply buttons share matcher_item_result_icon, so the chosen result travels in the
    // button's userData. Both type buttons simply toggle, so tapping the already selected type
    // switches it too.
    int resourceId = v.getId();

    if ( resourceId == R.id.matcher_item_result_icon )
      touchedButtonApply(v);
    else if ( resourceId == R.id.pdf_matcher_action )
      touchedButtonAction(v);
    else if ( resourceId == R.id.matcher_item_type_patent )
      touchedButtonType();
    else if ( resourceId == R.id.matcher_item_type_article )
      touchedButtonType();
    else if ( resourceId == R.id.pdf_matcher_close )
      touchedClose();
  }

  /* **********************************************************************************************************************
   * @method touchedClose
   * @discussion The close button has been pressed.
   */
  private void touchedClose()
  {
    Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
     public void run()
     {
       // Runs 100 ms after the tap, outside the click callback, on the looper of the thread that
       // handled the click.
       if ( _parent != null )
         _parent.toggleMatcherView();
     }
    }, 100);
  }

  /* **********************************************************************************************************************
   * @method touchedButtonType
   * @discussion They've touched one of the type buttons.  Save data and toggle it!
   */
  private void touchedButtonType()
  {
    // Toggle the active type
    if ( _activeType.equals("patent"))
      _activeType = "article";
    else
      _activeType = "patent";
    // addType reads "type" back from _matchData when the list is rebuilt and resets _activeType
    // from it. Without storing it here, loadComponents would undo the toggle.
    _matchData.setObjectForKey(_activeType, "type");

    // Reload the components so that new inputs show up
    loadComponents();
  }

  /* **********************************************************************************************************************
   * @method touchedButtonAction
   * @discussion They've touched the action button.  Save data and send for API.
   */
  private void touchedButtonAction(View v)
  {
    // Clear the message.
    setMessage("", false, false);

    // If we're already showing results, means they want to go back to the main list.
    if ( _resultData != null )
    {
      // Clean up data
      _resultData = null;

      // Reload the components
      loadComponents();
    }
    else // Save data and kick off API request
    {
      // Save data
      RCJSONObject matchData = saveData();

      // Without data, cannot continue!
      if ( matchData != null )
        _parent.findMatches(matchData);
    }
  }

  /* **********************************************************************************************************************
   * @method touchedButtonApply
   * @discussion They've touched a result's apply button.  Apply that match.
   */
  private void touchedButtonApply(View v)
  {
    // Load the button and its match data.
    if ( !(v instanceof RCButton) )
      return;
    RCButton button = (RCButton)v;
    // addResult stores the result row's JSON in userData; anything else is ignored.
    if ( !(button.userData instanceof RCJSONObject) )
      return;

    // Apply the chosen match
    _parent.applyMatch((RCJSONObject)button.userData);
  }

  /* **********************************************************************************************************************
   * @method setBusy
   * @discussion Flag that indicates the user can interact with components.
   */
  public void setBusy(final boolean busy, final boolean permitEditting)
  {
    MainActivity main = MainActivity.main();
    View mainView = main.findViewById(R.id.pdf_matcher_view);
    // Checked here and again inside the runnable, because the panel can be hidden or the activity
    // destroyed before the posted code runs. May be called from any thread, since all view work
    // happens in the runnable.
    if ( mainView == null  || _isHidden )
      return;

    MainActivity.main().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View mainView = main.findViewById(R.id.pdf_matcher_view);
        if ( mainView == null || main.isDestroyed() || _isHidden )
          return;

        // Load the button and set it disabled
        CustomRoundedButton actionButton = mainView.findViewById(R.id.pdf_matcher_action);
        if ( actionButton != null )
        {
          // Undoes the 0.5 fade that a blocking setMessage applies. setBusy and setMessage both
          // set the enabled state, and whichever runs last wins.
          actionButton.setAlpha(1.0f);
          if ( busy )
          {
            actionButton.startAnimate();
            actionButton.setEnabled(false);
          }
          else
          {
            actionButton.stopAnimate();
            actionButton.setEnabled(true);
          }
        }
      }
    });
  }

  /* **********************************************************************************************************************
   * @method setMessage
   * @discussion Set the message for the user
   */
  public void setMessage(final String message, final boolean error, final boolean block)
  {
    MainActivity main = MainActivity.main();
    View mainView = main.findViewById(R.id.pdf_matcher_view);
    // Ignored while hidden. May be called from any thread.
    if ( mainView == null || _isHidden )
      return;

    MainActivity.main().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View mainView = main.findViewById(R.id.pdf_matcher_view);
        if ( mainView == null )
          return;

        // Load the button and disable it when blocked
        RCButton button = (RCButton)mainView.findViewById(R.id.pdf_matcher_action);
        if ( button != null )
        {
          // block disables and fades the action button. Any non-blocking call, including clearing
          // the message, enables it again.
          if ( block )
          {
            button.setEnabled(false);
            button.setAlpha(0.5f);
          }
          else
          {
            button.setEnabled(true);
            button.setAlpha(1.0f);
          }
        }

        // Load the message text view
        TextView messageView = (TextView)mainView.findViewById(R.id.pdf_matcher_message);
        if ( messageView != null )
        {
          // A null or empty message hides the message line rather than showing an empty bar.
          if ( message == null || message.length() == 0 )
            messageView.setVisibility(View.GONE);
          else
          {
            // Show the message
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);

            // Set the text color
            if ( error )
              messageView.setTextColor(RCColor.plainColorFor(RCColor.RENVIRA_COLOR_WHITE));
            else
              messageView.setTextColor(RCColor.plainColorFor(RCColor.RENVIRA_COLOR_DARKGRAY));

            // Set the background color
            int colorIndex = error?RCColor.RENVIRA_COLOR_DARKRED:RCColor.RENVIRA_COLOR_PROGRESS;
            messageView.setBackgroundColor(RCColor.colorFor(colorIndex));
          }
        }
      }
    });
  }

  /* **********************************************************************************************************************
   * @method showResults
   * @discussion Save the results into this view.
   */
  public void showResults(RCJSONObject results)
  {
    // Jump back to main thread to do the realoading
    MainActivity main = MainActivity.main();
    // Results may arrive off the UI thread. Results that arrive after the panel was hidden are
    // dropped rather than stored.
    main.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if ( _isHidden )
          return;

        // Save data
        _resultData = results;

        // Reload the components
        loadComponents();
      }
    });
  }

  /* **********************************************************************************************************************
   * @method touchedButtonPaste
   * @discussion They have tapped one of the paste buttons.  Paste and save values.
   */
  private void touchedButtonPaste(View v)
  {
    // Load the button
    if ( !(v instanceof RCButton) )
      return;
    RCButton button = (RCButton)v;
    // userString names the target field ("title", "authors" and so on); empty means there is
    // nothing to paste into.
    if ( button.userString == null || button.userString.length() == 0 )
      return;

    // Load the string from clipboard
    String clipString = Helpers.stringFromClipboard();
    if ( clipString == null || clipString.length() == 0 )
      return;

    // Clean up the clip string
    clipString = clipString.replace("\n", " ");
    clipString = clipString.replace("\r", "");
    // The 128-character cap applies after trimming, so a 200-character clip keeps its first 128.
    clipString = clipString.trim();

    // Shorten if excessevly long.
    if ( clipString.length() > 128 )
      clipString = clipString.substring(0, 128);

    // Load the main view
    MainActivity main = MainActivity.main();
    View mainView = main.findViewById(R.id.pdf_matcher_view);
    if ( mainView == null )
      return;

    // Pull out the list
    LinearLayout listView = (LinearLayout)mainView.findViewById(R.id.pdf_matcher_list);

    if ( button.userString.equals("authors") )
    {
      // setText fires the field's TextWatcher, so pasted year, DOI, ISBN or PMID values are
      // validated at once.
      CustomEditText editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_AUTHORS);
      if ( editText != null )
        editText.setText(clipString);
    }
    else if ( button.userString.equals("title") )
    {
      CustomEditText editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_TITLE);
      if ( editText != null )
        editText.setText(clipString);
    }
    else if ( button.userString.equals("journal") )
    {
      CustomEditText editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_JOURNAL);
      if ( editText != null )
        editText.setText(clipString);
    }
    else if ( button.userString.equals("year") )
    {
      CustomEditText editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_YEAR);
      if ( editText != null )
        editText.setText(clipString);
    }
    else if ( button.userString.equals("doi") )
    {
      CustomEditText editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_DOI);
      if ( editText != null )
        editText.setText(clipString);
    }
    else if ( button.userString.equals("isbn") )
    {
      CustomEditText editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_ISBN);
      if ( editText != null )
        editText.setText(clipString);
    }
    else if ( button.userString.equals("pmid") )
    {
      CustomEditText editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_PMID);
      if ( editText != null )
        editText.setText(clipString);
    }
    else if ( button.userString.equals("patent") )
    {
      CustomEditText editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_PATENT);
      if ( editText != null )
        editText.setText(clipString);
    }

    // Made it this far, kill the keyboard
    ViewFragment.hideKeyboard();
  }

  /* **********************************************************************************************************************
   * @method saveData
   * @discussion Dump current data into actual values.
   */
  private RCJSONObject saveData()
  {
    // A fresh object holding the text of edit fields currently in the list, plus the active "type"
    // once any field was read. Present but empty fields are stored as empty strings, so the object is empty only when
    // no edit fields exist, as while results are shown. In that case the previous _matchData is
    // returned and kept. Fields are read from the live views, so this must run before
    // loadComponents clears the list.
    RCJSONObject matchData = new RCJSONObject();

    // Load the main view
    MainActivity main = MainActivity.main();
    View mainView = main.findViewById(R.id.pdf_matcher_view);
    // Returns null only here (or when _matchData was never set), and touchedButtonAction then
    // skips the search.
    if ( mainView == null )
      return null;

    // Pull out the list
    LinearLayout listView = (LinearLayout)mainView.findViewById(R.id.pdf_matcher_list);

    // If this is an article...
    if ( _activeType.equals("article") )
    {
      // Load the authors
      CustomEditText editText;
      editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_AUTHORS);
      if ( editText != null )
        matchData.setObjectForKey(editText.getEditableText().toString(), "authors");

      // Load the title
      editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_TITLE);
      if ( editText != null  )
        matchData.setObjectForKey(editText.getEditableText().toString(), "title");

      // Load the journal
      editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_JOURNAL);
      if ( editText != null  )
        matchData.setObjectForKey(editText.getEditableText().toString(), "journal");

      // Load the year of publication
      editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_YEAR);
      if ( editText != null  )
        matchData.setObjectForKey(editText.getEditableText().toString(), "year");

      // Load the DOI
      editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_DOI);
      if ( editText != null  )
        matchData.setObjectForKey(editText.getEditableText().toString(), "doi");

      // Load the ISBN
      editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_ISBN);
      if ( editText != null  )
        matchData.setObjectForKey(editText.getEditableText().toString(), "isbn");

      // Load the PMID
      editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_PMID);
      if ( editText != null  )
        matchData.setObjectForKey(editText.getEditableText().toString(), "pmid");
    }

    // If patent...
    else
    {
      CustomEditText editText = (CustomEditText)listView.findViewWithTag(VIEW_EDIT_PATENT);
      if ( editText != null )
        matchData.setObjectForKey(editText.getEditableText().toString(), "patent");
    }

    // If we are empty for some reason, just return last match data
    if ( matchData.length() == 0 )
      return _matchData;

    // Save this local data, keeping the active type for the next form load
    matchData.setObjectForKey(_activeType, "type");
    _matchData = matchData;

    // Return the data!
    return matchData;
  }

  /* **********************************************************************************************************************
   * @method addResultTip
   * @discussion Add the results header
   */
  private void addResultTip(LayoutInflater inflater, LinearLayout listview)
  {
    // Load the layout
    View component = inflater.inflate(R.layout.matcher_item_text, null);
    TextView valueView = (TextView)component.findViewById(R.id.matcher_item_text1);
    valueView.setText(R.string.match_data_reshelp);

    // Add/configure the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method addAuthor
   * @discussion  Add an author to the existing string.
   */
  private void addAuthor(Object obj, StringBuilder str)
  {
    // Nothing to do?
    if ( obj == null )
      return;
    // A null entry adds nothing, not even a separator.
    if ( str.length() > 0 )
      str.append(", ");
    if ( obj instanceof  String )
      str.append((String)obj);
    else if ( obj instanceof RCJSONObject)
    {
      RCJSONObject author = (RCJSONObject)obj;
      // Author objects use "name" and fall back to "short_name".
      String authorName = author.stringForKey("name");
      String authorShort = author.stringForKey("short_name");
      if ( authorName != null && authorName.length() > 0 )
        str.append(authorName);
      else if ( authorShort != null && authorShort.length() > 0 )
        str.append(authorShort);
    }
  }

  /* **********************************************************************************************************************
   * @method addResult
   * @discussion Add one component to the list
   */
  private void addResult(LayoutInflater inflater, LinearLayout listview, RCJSONObject data)
  {
    // Don't add if no data
    if ( data == null || data.length() == 0 )
      return;

    // Load the activity
    MainActivity main = MainActivity.main();

    // Load the layout
    View component = inflater.inflate(R.layout.matcher_item_result, null);

    // Load the title and populate
    String valStr = data.stringForKey("title");
    // Title, authors and abstract longer than 128 characters show their first 128 plus "...", so
    // at most 131 characters. Each line is made visible only when its value is non-empty.
    if ( valStr != null && valStr.length() > 0 )
    {
      TextView valueView = (TextView)component.findViewById(R.id.matcher_item_result_title);

      // If longer than easy to read just elide
      if ( valStr.length() > 128 )
        valueView.setText(valStr.substring(0, 128) + "...");
      else
        valueView.setText(valStr);

      valueView.setVisibility(View.VISIBLE);
    }

    // Load the DOI and populate
    valStr = data.stringForKey("doi");
    if ( valStr != null && valStr.length() > 0 )
    {
      TextView valueView = (TextView)component.findViewById(R.id.matcher_item_result_doi);
      // The label string is prefixed directly to the value; no separator is added here.
      valueView.setText(String.format(Locale.ENGLISH, "%s%s", main.getString(R.string.match_data_doi), valStr));
      valueView.setVisibility(View.VISIBLE);
    }

    // Load the PMID and populate
    valStr = data.stringForKey("pmid");
    if ( valStr != null && valStr.length() > 0 )
    {
      TextView valueView = (TextView)component.findViewById(R.id.matcher_item_result_pmid);
      valueView.setText(String.format(Locale.ENGLISH, "%s%s", main.getString(R.string.match_data_pmid), valStr));
      valueView.setVisibility(View.VISIBLE);
    }

    // Load the ISBN and populate
    valStr = data.stringForKey("isbn");
    if ( valStr != null && valStr.length() > 0 )
    {
      TextView valueView = (TextView)component.findViewById(R.id.matcher_item_result_isbn);
      valueView.setText(String.format(Locale.ENGLISH, "%s%s", main.getString(R.string.match_data_isbn), valStr));
      valueView.setVisibility(View.VISIBLE);
    }

    // Load the AUTHORS and populate
    RCJSONArray array = data.arrayForKey("authors");
    if ( array != null && array.length() > 0 )
    {
      TextView valueView = (TextView)component.findViewById(R.id.matcher_item_result_authors);
      StringBuilder allAuthors = new StringBuilder();
      // Authors are joined with ", " before the 128-character cut, so the cut can fall inside a
      // name.
      for ( int ii = 0; ii < array.length(); ii++ )
        addAuthor(array.get(ii), allAuthors);
      if ( allAuthors.length() > 128 )
        valueView.setText(allAuthors.substring(0, 128) + "...");
      else
        valueView.setText(allAuthors.toString());
      valueView.setVisibility(View.VISIBLE);
    }

    // Load the ABSTRACT and populate
    valStr = data.stringForKey("abstract");
    if ( valStr != null && valStr.length() > 0 )
    {
      TextView valueView = (TextView)component.findViewById(R.id.matcher_item_result_abstract);
      if ( valStr.length() > 128 )
        valueView.setText(valStr.substring(0, 128)+"...");
      else
        valueView.setText(valStr);
      valueView.setVisibility(View.VISIBLE);
    }

    // Fetch the button and style it
    RCButton button = (RCButton)component.findViewById(R.id.matcher_item_result_icon);
    RCStyle.styleButtonWithRCColor(button, "right_regular", RCColor.RENVIRA_COLOR_RCP);
    button.setVisibility(View.VISIBLE);
    // touchedButtonApply reads this back to learn which result was chosen.
    button.userData = data;
    button.setOnClickListener(this);

    // Add the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method addResults
   * @discussion Add the match results to the list
   */
  private void addResults(LayoutInflater inflater, LinearLayout listview)
  {
    // If we have results...
    if ( _resultData == null )
      return;

    // Without a "results" array, only the header tip is shown. Null or empty entries are skipped
    // by addResult.
    RCJSONArray results = _resultData.arrayForKey("results");
    if ( results == null )
      return;

    // Save all values
    for ( int ii = 0; ii < results.length(); ii++ )
      addResult(inflater, listview, results.jsonObjectFor(ii));
  }

  /* **********************************************************************************************************************
   * @method addType
   * @discussion Add type options to the list
   */
  private void addType(LayoutInflater inflater, LinearLayout listview)
  {
    // If we cannot do patent, then remove type
    if ( !Settings.Companion.userSupportsPatent() )
    {
      // Without patent support, the type row is omitted and the type is forced to article,
      // overriding any stored "patent".
      _activeType = "article";
      _matchData.setObjectForKey(_activeType, "type");
      return;
    }

    // Create the field
    View component = inflater.inflate(R.layout.matcher_item_type, null);

    // Setup the label
    TextView labelView = (TextView)component.findViewById(R.id.matcher_item_label);
    labelView.setText(R.string.match_data_type);

    // Load the article button
    RCButton button;
    // A missing "type" means article. Any value other than "article" is treated as patent.
    String initVal = _matchData.stringForKey("type");
    boolean isArticle = true;
    if ( initVal == null || initVal.equals("article") )
    {
      isArticle = true;
      _activeType = "article";
      _matchData.setObjectForKey(_activeType, "type");
    }
    else
    {
      isArticle = false;
      _activeType = "patent";
      _matchData.setObjectForKey(_activeType, "type");
    }

    // Load the article button
    button = (RCButton)component.findViewById(R.id.matcher_item_type_article);
    button.setOnClickListener(this);
    button.setText(R.string.match_data_type_journal);
    button.setTextColor(RCColor.colorFor(isArticle?RCColor.RENVIRA_COLOR_BLACK:RCColor.RENVIRA_COLOR_RCP));
    button.setTextSizePx((int) MainActivity.context().getResources().getDimension(R.dimen.action_item_textsize));

    // Load the patent button
    button = (RCButton)component.findViewById(R.id.matcher_item_type_patent);
    button.setOnClickListener(this);
    button.setText(R.string.match_data_type_patent);
    button.setTextColor(RCColor.colorFor(isArticle?RCColor.RENVIRA_COLOR_RCP:RCColor.RENVIRA_COLOR_BLACK));
    button.setTextSizePx((int) MainActivity.context().getResources().getDimension(R.dimen.action_item_textsize));

    // Add the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method addHelpTip
   * @discussion Add help to the tableview
   */
  private void addHelpTip(LayoutInflater inflater, LinearLayout listview)
  {
    // Load the layout
    View component = inflater.inflate(R.layout.matcher_item_text, null);
    TextView valueView = (TextView)component.findViewById(R.id.matcher_item_text1);
    valueView.setText(R.string.match_data_help);

    // Add the tip
    valueView = (TextView)component.findViewById(R.id.matcher_item_text2);
    valueView.setText(R.string.match_data_tip);

    // Add the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method addTitle
   * @discussion Add the title edit field
   */
  private void addTitle(LayoutInflater inflater, LinearLayout listview)
  {
    // Load the current value, if it exists.
    String initVal = _matchData.stringForKey("title");
    if ( initVal == null )
      initVal = "";

    // Load the layout
    MainActivity main = MainActivity.main();
    final String finalInitVal = initVal;
    // Double-brace initialisation creates an anonymous HashMap subclass, hence the serial
    // suppression. "tag" is the key saveData and touchedButtonPaste later look up. "value"
    // restores the last saved text.
    @SuppressWarnings("serial") View component = RCStyle.buildLabelEdit(new HashMap() {{
      put("label", main.getString(R.string.match_data_title));
      put("value", finalInitVal);
      put("inline", false);
      put("fontsz", _fontSize);
      put("color", 10);
      put("paste_id", "title");
      put("tag", VIEW_EDIT_TITLE);
    }}, _pasteListener);

    // Auto-scroll on focus.
    CustomEditText editText = (CustomEditText)component.findViewById(R.id.matcher_item_value);
    if ( editText != null )
      editText.setOnFocusChangeListener(_editFocus);

    // Add the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method addAuthors
   * @discussion Add the article author edit field.
   */
  private void addAuthors(LayoutInflater inflater, LinearLayout listview)
  {
    // Load the current value, if it exists.
    String initVal = _matchData.stringForKey("authors");
    if ( initVal == null )
      initVal = "";

    // Load the layout
    MainActivity main = MainActivity.main();
    final String finalInitVal = initVal;
    @SuppressWarnings("serial") View component = RCStyle.buildLabelEdit(new HashMap() {{
      put("label", main.getString(R.string.match_data_authors));
      put("value", finalInitVal);
      put("inline", false);
      put("fontsz", _fontSize);
      put("paste_id", "authors");
      put("color", 10);
      put("tag", VIEW_EDIT_AUTHORS);
    }}, _pasteListener);

    // Auto-scroll on focus.
    CustomEditText editText = (CustomEditText)component.findViewById(R.id.matcher_item_value);
    if ( editText != null )
      editText.setOnFocusChangeListener(_editFocus);

    // Add the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method addJournal
   * @discussion Add the article journal, eidt field
   */
  private void addJournal(LayoutInflater inflater, LinearLayout listview)
  {
    // Load the current value, if it exists.
    String initVal = _matchData.stringForKey("journal");
    if ( initVal == null )
      initVal = "";

    // Load the layout
    MainActivity main = MainActivity.main();
    final String finalInitVal = initVal;
    @SuppressWarnings("serial") View component = RCStyle.buildLabelEdit(new HashMap() {{
      put("label", main.getString(R.string.match_data_journal));
      put("value", finalInitVal);
      put("inline", false);
      put("fontsz", _fontSize);
      put("color", 10);
      put("paste_id", "journal");
      put("tag", VIEW_EDIT_JOURNAL);
    }}, _pasteListener);

    // Auto-scroll on focus.
    CustomEditText editText = (CustomEditText)component.findViewById(R.id.matcher_item_value);
    if ( editText != null )
      editText.setOnFocusChangeListener(_editFocus);

    // Add the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method addYear
   * @discussion Add year of publication, can also use date
   */
  private void addYear(LayoutInflater inflater, LinearLayout listview)
  {
    // Load the current value, if it exists.
    String initVal = _matchData.stringForKey("year");
    if ( initVal == null )
      initVal = "";

    // Load the layout
    MainActivity main = MainActivity.main();
    final String finalInitVal = initVal;
    @SuppressWarnings("serial") View component = RCStyle.buildLabelEdit(new HashMap() {{
      put("label", main.getString(R.string.match_data_year));
      put("value", finalInitVal);
      put("inline", false);
      put("fontsz", _fontSize);
      put("color", 10);
      put("paste_id", "year");
      put("tag", VIEW_EDIT_YEAR);
    }}, _pasteListener);

    // Auto-scroll on focus.
    CustomEditText editVal = (CustomEditText)component.findViewById(R.id.matcher_item_value);
    if ( editVal != null )
    {
      editVal.setOnFocusChangeListener(_editFocus);
      // The watcher is attached after the field already holds its restored value, so an invalid
      // saved value is flagged only once it is edited. An empty field counts as valid.
      editVal.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
          // If not valid, error
          String value = s.toString();
          boolean valid = Helpers.validYear(value);
          // All validated fields share one message and one block state, and each edit sets them
          // from that field alone. Fixing one field therefore clears the block even if another is
          // still invalid.
          if ( value.length() == 0 || valid )
          {
            editVal.setBackgroundResource(R.drawable.back_edit_frame_ok);
            setMessage("", false, false);
          }
          else
          {
            editVal.setBackgroundResource(R.drawable.back_edit_frame_error);
            setMessage(MainActivity.main().getString(R.string.match_message_invalid), true, true);
          }
        }
      });
    }

    // Add the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method addDoi
   * @discussion Add Digital Object Identifier for article
   */
  private void addDoi(LayoutInflater inflater, LinearLayout listview)
  {
    // Load the current value, if it exists.
    String initVal = _matchData.stringForKey("doi");
    if ( initVal == null )
      initVal = "";

    // Load the layout
    MainActivity main = MainActivity.main();
    final String finalInitVal = initVal;
    @SuppressWarnings("serial") View component = RCStyle.buildLabelEdit(new HashMap() {{
      put("label", main.getString(R.string.match_data_doi));
      put("value", finalInitVal);
      put("inline", false);
      put("fontsz", _fontSize);
      put("color", 10);
      put("paste_id", "doi");
      put("tag", VIEW_EDIT_DOI);
    }}, _pasteListener);

    // Auto-scroll on focus.
    CustomEditText editVal = (CustomEditText)component.findViewById(R.id.matcher_item_value);
    if ( editVal != null )
    {
      editVal.setOnFocusChangeListener(_editFocus);
      // Same rule as the year field: empty or valid clears the message and unblocks the action
      // button.
      editVal.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
          // If not valid, error
          String value = s.toString();
          boolean valid = Helpers.validDOI(value);
          if ( value.length() == 0 || valid )
          {
            editVal.setBackgroundResource(R.drawable.back_edit_frame_ok);
            setMessage("", false, false);
          }
          else
          {
            editVal.setBackgroundResource(R.drawable.back_edit_frame_error);
            setMessage(MainActivity.main().getString(R.string.match_message_invalid), true, true);
          }
        }
      });
    }

    // Add the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method addISBN
   * @discussion Add International Standard Book Number.
   */
  private void addISBN(LayoutInflater inflater, LinearLayout listview)
  {
    // Load the current value, if it exists.
    String initVal = _matchData.stringForKey("isbn");
    if ( initVal == null )
      initVal = "";

    // Load the layout
    MainActivity main = MainActivity.main();
    final String finalInitVal = initVal;
    @SuppressWarnings("serial") View component = RCStyle.buildLabelEdit(new HashMap() {{
      put("label", main.getString(R.string.match_data_isbn));
      put("value", finalInitVal);
      put("inline", false);
      put("fontsz", _fontSize);
      put("color", 10);
      put("paste_id", "isbn");
      put("tag", VIEW_EDIT_ISBN);
    }}, _pasteListener);

    // Auto-scroll on focus.
    CustomEditText editVal = (CustomEditText)component.findViewById(R.id.matcher_item_value);
    if ( editVal != null )
    {
      editVal.setOnFocusChangeListener(_editFocus);
      // Same rule as the year field: empty or valid clears the message and unblocks the action
      // button.
      editVal.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
          // If not valid, error
          String value = s.toString();
          boolean valid = Helpers.validISBN(value);
          if ( value.length() == 0 || valid )
          {
            editVal.setBackgroundResource(R.drawable.back_edit_frame_ok);
            setMessage("", false, false);
          }
          else
          {
            editVal.setBackgroundResource(R.drawable.back_edit_frame_error);
            setMessage(MainActivity.main().getString(R.string.match_message_invalid), true, true);
          }
        }
      });
    }

    // Add the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method addPMID
   * @discussion Add PubMed identifer
   */
  private void addPMID(LayoutInflater inflater, LinearLayout listview)
  {
    // Load the current value, if it exists.
    String initVal = _matchData.stringForKey("pmid");
    if ( initVal == null )
      initVal = "";

    // Load the layout
    MainActivity main = MainActivity.main();
    final String finalInitVal = initVal;
    @SuppressWarnings("serial") View component = RCStyle.buildLabelEdit(new HashMap() {{
      put("label", main.getString(R.string.match_data_pmid));
      put("value", finalInitVal);
      put("inline", false);
      put("fontsz", _fontSize);
      put("color", 10);
      put("paste_id", "pmid");
      put("tag", VIEW_EDIT_PMID);
    }}, _pasteListener);

    // Auto-scroll on focus.
    CustomEditText editVal = (CustomEditText)component.findViewById(R.id.matcher_item_value);
    if ( editVal != null )
    {
      editVal.setOnFocusChangeListener(_editFocus);
      // Same rule as the year field: empty or valid clears the message and unblocks the action
      // button.
      editVal.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
          // If not valid, error
          String value = s.toString();
          boolean valid = Helpers.validPubMed(value);
          if ( value.length() == 0 || valid )
          {
            editVal.setBackgroundResource(R.drawable.back_edit_frame_ok);
            setMessage("", false, false);
          }
          else
          {
            editVal.setBackgroundResource(R.drawable.back_edit_frame_error);
            setMessage(MainActivity.main().getString(R.string.match_message_invalid), true, true);
          }
        }
      });
    }

    // Add the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method addPatent
   * @discussion Add Patent field
   */
  private void addPatent(LayoutInflater inflater, LinearLayout listview)
  {
    // Load the current value, if it exists.
    String initVal = _matchData.stringForKey("patent");
    if ( initVal == null )
      initVal = "";

    // Load the layout
    MainActivity main = MainActivity.main();
    final String finalInitVal = initVal;
    @SuppressWarnings("serial") View component = RCStyle.buildLabelEdit(new HashMap() {{
      put("label", main.getString(R.string.match_data_patent));
      put("value", finalInitVal);
      put("inline", false);
      put("fontsz", _fontSize);
      put("color", 10);
      put("paste_id", "patent");
      put("tag", VIEW_EDIT_PATENT);
    }}, _pasteListener);

    // Auto-scroll on focus.
    CustomEditText editText = (CustomEditText)component.findViewById(R.id.matcher_item_value);
    if ( editText != null )
      editText.setOnFocusChangeListener(_editFocus);

    // Add the item
    listview.addView(component);
  }

  /* **********************************************************************************************************************
   * @method _pasteListener
   * @discussion Paste the clipboard into a field
   */
  private View.OnClickListener _pasteListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      touchedButtonPaste(v);
    }
  };

  /* **********************************************************************************************************************
   * @method getBottom
   * @discussion Recursive method for computing the bottom y position of a view within a super view.
   */
  private int getBottom(View subView, View superView)
  {
    // Find the useful y position
    int yPos = subView.getBottom();

    // Go up the tree
    ViewParent parent = subView.getParent();
    if ( parent != null && parent != superView )
      return yPos + getBottom((View)parent, superView);
    else
      return yPos;
  }

  /* **********************************************************************************************************************
   * @method getTop
   * @discussion Recursive method for computing the top y position of a view within a super view.
   */
  private int getTop(View subView, View superView)
  {
    // Find the useful y position
    int yPos = subView.getTop();

    // Go up the tree
    ViewParent parent = subView.getParent();
    // Adds each ancestor's top until superView is reached, giving the offset within superView. A
    // field at 20 inside a row at 300 yields 320.
    if ( parent != null && parent != superView )
      return yPos + getTop((View)parent, superView);
    else
      return yPos;
  }

  /* **********************************************************************************************************************
   * @method scrollToVisible
   * @discussion Scroll the view to show the field being edited.
   */
  private int _scrollLoc = -1;
  // Saves the pre-edit scroll position for cancelToVisible, then scrolls the focused field near
  // the top.
  private void scrollToVisible(View view)
  {
    // Nothing to do if no paddding view!
    MainActivity main = MainActivity.main();
    if ( main.isDestroyed() )
      return;
    View mainView = main.findViewById(R.id.pdf_matcher_view);
    if ( _paddingView == null || mainView == null )
      return;

    // Find the scroller.
    LinearLayout listView = (LinearLayout)mainView.findViewById(R.id.pdf_matcher_list);
    ScrollView scrollView = (ScrollView)mainView.findViewById(R.id.pdf_matcher_scroll);
    if ( scrollView != null )
    {
      // Remember the current scroll position
      _scrollLoc = scrollView.getScrollY();

      // Where is the view within the list?
      final float viewLoc = (float)getTop(view, listView);

      Handler handler = new Handler();
      // The offset is measured now, but the scroll happens 50 ms later.
      handler.postDelayed(new Runnable() {
        public void run() {
          // Want to go above the currently active editing view
          int loc = (int)viewLoc;
          // Leaves about one text size above the field and clamps at 0. A field at 320 with a size
          // of 40 scrolls to 280, and one at 10 scrolls to 0.
          loc -= (int) MainActivity.context().getResources().getDimension(R.dimen.action_item_textsize);
          loc = (loc < 0)?0:loc;

          // Scroll to spot
          scrollView.smoothScrollTo(0, loc);
        }
      }, 50);
    }
  }

  /* **********************************************************************************************************************
   * @method cancelToVisible
   * @discussion The edit field has lost the focus, scroll back to where they were.
   */
  private void cancelToVisible(View view)
  {
    // Nothing to do if no prior scroll location
    if ( _scrollLoc < 0 )
      return;
    MainActivity main = MainActivity.main();
    if ( main.isDestroyed() )
      return;

    // Nothing to do if no paddding view!
    View mainView = main.findViewById(R.id.pdf_matcher_view);
    if ( _paddingView == null || mainView == null )
      return;

    // Find the scroller.
    ScrollView scrollView = (ScrollView)mainView.findViewById(R.id.pdf_matcher_scroll);
    if ( scrollView != null )
    {
      // Wait a bit, as another view may gain focus right after this one loses it
      final int toScroll = _scrollLoc;
      Handler handler = new Handler();
      handler.postDelayed(new Runnable()
      {
        public void run() {
          // Moving focus to another field runs scrollToVisible before this fires, and that
          // overwrites _scrollLoc with the new offset. The mismatch cancels this restore, so the
          // scroll only comes back when focus leaves without another field taking it. If the new
          // offset happens to equal the old one, the restore still runs.
          if ( _scrollLoc == toScroll )
          {
            // Jumps back without animation and clears _scrollLoc, so a later focus loss does
            // nothing.
            scrollView.scrollTo(0, _scrollLoc);
            _scrollLoc = -1;
          }
        }
      }, 100);
    }
  }

  /* **********************************************************************************************************************
   * @method _editFocus
   * @discussion Auto-scroll to the view that is edited when focus reaches it.
   */
  private View.OnFocusChangeListener _editFocus = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // Gaining focus scrolls the field up; losing it schedules a return to the pre-edit position.
      if ( hasFocus )
        scrollToVisible(v);
      else
        cancelToVisible(v);
    }
  };

  /* **********************************************************************************************************************
   * @method matcherData
   * @discussion Return the currently visible matcher data.
   */
  public RCJSONObject matcherData()
  {
    // Returns the last saved values, not the live text. saveData updates them on action taps and
    // on hide.
    return _matchData;
  }
}
