/*
 * An EditText with a right-side clear icon, an optional one-time left search icon and an optional
 * emoji filter. Every constructor runs init, which picks the clear drawable, registers this object
 * as its own touch and focus listener, attaches a TextWatcher and appends the filter. Touch, focus
 * and text events are handled here first to update clear-icon visibility. They are then forwarded
 * to the listeners stored through the overridden setters and to the single CustomTextWatcher.
 */
package com.renvira.mobile.customcontrols;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import androidx.appcompat.widget.AppCompatEditText;

import com.renvira.mobile.R;
import com.renvira.mobile.misc.RCStyle;

public class CustomEditText extends AppCompatEditText implements
        View.OnTouchListener,
        View.OnFocusChangeListener
{
    /**
     * Clear icon: the right compound drawable from XML if one exists, otherwise a tinted close
     * icon; onTouch sizes the tap zone with its width.
     */
    private Drawable _drawable;
    private Drawable _drawableSearch;
    /**
     * Caller listeners are kept here because the view's own slots hold this object; see the setter
     * overrides below.
     */
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;
    /**
     * When true, the clear icon shows only while the field is focused and non-empty; when false,
     * it shows whenever the text is non-empty.
     */
    public boolean clearOnFocus = false;
    public boolean hasFocus = false;
    public boolean filterEmoji = false;
    /**
     * Once set false through setClearButtonShown, the clear icon stays hidden regardless of text
     * or focus.
     */
    public boolean _showClearButton = true;
    /**
     * Also serves as the once-only guard for setSearchIconVisible.
     */
    public boolean showSearchButton = false;

    public CustomEditText(Context context) {
        super(context);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only one CustomTextWatcher is held, so a second call replaces the first.
     */
    private CustomTextWatcher _listener;
    public void addCustomTextWatcher(CustomTextWatcher listener)
    {
        _listener = listener;
    }

    private void addFilter()
    {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                StringBuilder filteredText = new StringBuilder(end - start);
                boolean unchanged = true;

                // When a high surrogate is rejected, the char after it is skipped as well, so the
                // whole surrogate pair is dropped instead of leaving a lone low surrogate.
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c)) {
                        filteredText.append(c);
                    } else {
                        unchanged = false;
                        if (Character.isHighSurrogate(c)) {
                            i++;
                        }
                    }
                }

                if (unchanged) {
                    return null; // No changes needed, no need to create a new string
                } else {
                    // Spanned input is rebuilt as a SpannableString so spans from the source carry
                    // over onto the shortened text.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(filteredText);
                        TextUtils.copySpansFrom((Spanned) source, start, filteredText.length(), null, sp, 0);
                        return sp;
                    } else {
                        return filteredText;
                    }
                }
            }

            private boolean isCharAllowed(char c)
            {
                // The flag is read on each input, so the filter stays attached and toggling
                // filterEmoji later takes effect at once.
                if( !filterEmoji )
                    return true;
                return !Character.isHighSurrogate(c) &&
                        (c < 0x1F600 || c > 0x1F64F) && // Emoticons
                        (c < 0x1F300 || c > 0x1F5FF) && // Miscellaneous Symbols and Pictographs
                        (c < 0x1F680 || c > 0x1F6FF) && // Transport and Map Symbols
                        (c < 0x2600 || c > 0x26FF) && // Miscellaneous Symbols
                        (c < 0x2700 || c > 0x27BF) && // Dingbats
                        (c < 0xFE00 || c > 0xFE0F) && // Variation Selectors
                        (c < 0x1F900 || c > 0x1F9FF) && // Supplemental Symbols and Pictographs
                        (c < 0x1F1E6 || c > 0x1F1FF); // Regional Indicator Symbols
            }
        };

        // Appends this filter to the existing filter array, keeping filters set from XML.
        InputFilter[] filters = Arrays.copyOf(getFilters(), getFilters().length + 1);
        filters[filters.length - 1] = filter;
        setFilters(filters);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener t)
    {
        // The listener is stored without being passed to super, so this view's onTouch stays
        // registered and calls it afterwards.
        touchListener = t;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener f)
    {
        focusChangeListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only while a right drawable is showing, a touch in the strip ending at the right padding
        // is consumed. For example, width 500, right padding 20 and icon width 40 give a hit when
        // x > 440. DOWN and MOVE in that strip are also consumed, so the caller's listener never
        // sees them.
        if (getCompoundDrawables()[2] != null)
        {
            if (event.getX() > getWidth() - getPaddingRight() - _drawable.getIntrinsicWidth())
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // setText runs the TextWatcher, so clear-icon visibility is recomputed and
                    // afterTextChanged reaches _listener before onTextCleared.
                    setText("");

                    if( _listener != null )
                        _listener.onTextCleared();
                }

                return true;
            }
        }

        if (touchListener != null)
        {
            return touchListener.onTouch(v, event);
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // show/hide close button
        if( clearOnFocus )
        {
            if( hasFocus )
            {
                setClearIconVisible(getText().length() > 0);
            }
            else
            {
                setClearIconVisible(false);
            }
        }
        else
        {
            // Without clearOnFocus, focus changes only re-check whether the text is non-empty.
            setClearIconVisible(getText().length() > 0);
        }

        // Focus goes to the caller's listener first and then to the CustomTextWatcher.
        if (focusChangeListener != null)
            focusChangeListener.onFocusChange(v, hasFocus);

        if( _listener != null )
            _listener.onFocusChange(v, hasFocus);
    }

    private void loadSearchDrawable()
    {
        // A left drawable from XML is reused if present.
        _drawableSearch = getCompoundDrawables()[0];
        if( _drawableSearch == null )
        {
            _drawableSearch = RCStyle.imageTintedWithRCColor(10, getResources().getDrawable(R.drawable.search_regular_small));
        }

        // Bounds must be set because setCompoundDrawables draws with the drawable's existing
        // bounds.
        _drawableSearch.setBounds(0, 0, _drawableSearch.getIntrinsicWidth(), _drawableSearch.getIntrinsicHeight());
    }

    private void init()
    {
        _drawable = getCompoundDrawables()[2];
        if( _drawable == null )
        {
            _drawable = RCStyle.imageTintedWithRCColor(10, getResources().getDrawable(R.drawable.close_regular_small));
        }

        _drawable.setBounds(0, 0, _drawable.getIntrinsicWidth(), _drawable.getIntrinsicHeight());

        // Starts hidden; the first text or focus change decides visibility.
        setClearIconVisible(false);
        // Registered through super because this class's setters only store caller listeners.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                if( _listener != null )
                    _listener.afterTextChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {
                if( _listener != null )
                    _listener.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Same rule as onFocusChange: under clearOnFocus, typing while unfocused leaves
                // the icon as it is.
                if( clearOnFocus )
                {
                    if (isFocused())
                    {
                        setClearIconVisible(s.length() > 0);
                    }
                }
                else
                {
                    setClearIconVisible(s.length() > 0);
                }

                if( _listener != null )
                    _listener.onTextChanged(s, start, before, count);
            }
        });

        // filters emoji characters when filterEmoji is set
        addFilter();
    }

    // one time function to set icon on left
    public void setSearchIconVisible( boolean visible )
    {
        // After the first call, later calls return at once, so the left icon cannot be toggled
        // again, not even hidden.
        if( showSearchButton )
            return;

        loadSearchDrawable();

        showSearchButton = true;

        Drawable x = visible ? _drawableSearch : null;
        // The other three slots are re-read so the clear icon and any top or bottom drawables stay
        // in place.
        setCompoundDrawables(x, getCompoundDrawables()[1], getCompoundDrawables()[2], getCompoundDrawables()[3]);
    }

    protected void setClearIconVisible(boolean visible)
    {
        Drawable x = visible ? _drawable : null;
        // _showClearButton overrides the requested visibility.
        x = _showClearButton ? x : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x,
                getCompoundDrawables()[3]);
    }

    // permanent set of clear button setting
    public void setClearButtonShown( boolean visible )
    {
        _showClearButton = visible;
        // With true, the icon appears at once even if the field is empty; the next text or focus
        // change recalculates it.
        setClearIconVisible(visible);
    }

    /**
     * Base class with empty methods, so callers override only the events they need.
     */
    public static class CustomTextWatcher
    {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        public void onFocusChange(View v, boolean hasFocus) { }
        public void onTextCleared() { }
    }
}
