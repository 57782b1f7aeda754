/*
 * Shows a popup for picking a date, either as a fixed date or as an offset from now, and hands the
 * resulting string to a ChooseListener when OK is tapped. loadComponents parses the incoming
 * value, preselects the relative switch and the picker, then starts a runnable that calls
 * updateDateLabel every 100 ms. updateDateLabel is the one place that reads the picker and switch
 * back into _useRelative, _currentDate and _currentDateValue, so onClick reports whatever the last
 * pass computed. close stops the polling before the base popup closes.
 */
package com.renvira.mobile.popups;

import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renvira.mobile.R;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.queryparser.QueryGenerator;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateChooserView extends BasePopupView implements View.OnClickListener {
    /**
     * Overwritten from the switch state on every updateDateLabel pass, so this initial true only
     * matters until the first pass.
     */
    private boolean _useRelative = true;
    private boolean _useYear = true;
    private boolean _useMonth = true;
    private boolean _useDay = true;

    private String _currentDateString;
    private Date _currentDate;
    /**
     * Query-style value built by updateDateLabel, such as "now-3d" or a formatted date, and passed
     * unchanged to the listener.
     */
    private String _currentDateValue;

    /**
     * Listener for notification about value
     */
    public interface ChooseListener {
        void choosed(DateChooserView popup, String value, boolean relative);
    }



    /**
     * Constructor
     * @param listener
     */
    public DateChooserView(ChooseListener listener, String value) {
        super();
        _listener = listener;
        _currentDateString = value;
    }

    /**
     * Show
     * @param v
     */
    public void show(View v, int index) {
        this.show(v, index, R.layout.date_popup_choose);
    }


    /**
     * Close or choose (depending on which button)
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Taps on the popup background land here and must not close it.
        if (v.getId() == R.id.datechoose_popup_parent) {
            return;
        }
        if (v.getId() == R.id.datechoose_popup_no) {
            // Cancel, close popup
            this.close();
            return;
        } else if (v.getId() == R.id.datechoose_popup_ok) {
            // Inform about the selection, then close popup
            if (this._listener != null) {
                this._listener.choosed(this, _currentDateValue, _useRelative);
            }
            this.close();
            return;
        }

        // Close by default
        this.close();
    }

    @Override
    protected void loadComponents(View layoutRoot) {

        // Parent layout
        View parent = layoutRoot.findViewById(R.id.base_popup_container);
        parent.setClickable(true);

        // Setup yes/no buttons
        Button btn = parent.findViewById(R.id.datechoose_popup_no);
        btn.setOnClickListener(this);
        btn = parent.findViewById(R.id.datechoose_popup_ok);
        btn.setOnClickListener(this);

        // Create date
        if(_currentDateString != null && _currentDateString.length() > 0) {
            // Quotes and spaces are stripped and the result is kept, so the startsWith("now")
            // check below sees "now-3d" rather than "'now-3d'".
            this._currentDateString = Helpers.trim(_currentDateString, "\"' ");
            this._currentDate = Helpers.dateFromString(QueryGenerator.Companion.replaceNowOp(_currentDateString));
        } else {
            // With no initial value the picker starts at today, and the null/empty string also
            // leaves the relative switch off.
            this._currentDate = new Date(System.currentTimeMillis());
        }

        // Create date comp
        SwitchCompat relativeSel = layoutRoot.findViewById(R.id.datechoose_popup__relative_sel);
        // Toggling recomputes immediately instead of waiting for the next 100 ms poll.
        relativeSel.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateDateLabel(null);
            }
        });

        DatePicker picker = layoutRoot.findViewById(R.id.datechoose_popup_picker);
        // Future dates cannot be picked, so the relative difference computed in updateDateLabel
        // does not go negative.
        picker.setMaxDate(System.currentTimeMillis());
        if(_currentDateString != null && _currentDateString.startsWith("now")) {
            this._useRelative = true;
            relativeSel.setChecked(true);
        } else {
            this._useRelative = false;
            relativeSel.setChecked(false);
        }

        Calendar c = Calendar.getInstance();
        c.setTime(_currentDate);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Keep the label in sync with the picker while the popup is open
        _dateHan.postDelayed(_dateRun, 100);
        updateDateLabel(layoutRoot);

        super.loadComponents(layoutRoot);
    }

    Handler _dateHan = new Handler();
    /**
     * Polling stands in for a date-change listener on the picker.
     */
    Runnable _dateRun = new Runnable() {
        @Override
        public void run() {
            updateDateLabel(null);
            _dateHan.postDelayed(_dateRun, 100);
        }
    };

    /**
     * When parentView is null, the container is looked up from the shown popup, and the method
     * quietly does nothing if there is no popup yet.
     */
    private void updateDateLabel(View parentView) {
        if(_popup == null) {
            return;
        }

        if(parentView == null) {
            parentView = this._popup.getContentView().findViewById(R.id.base_popup_container);
        }

        if(parentView == null) {
            return;
        }

        SwitchCompat relativeSel = parentView.findViewById(R.id.datechoose_popup__relative_sel);
        DatePicker picker = parentView.findViewById(R.id.datechoose_popup_picker);
        TextView lbl = parentView.findViewById(R.id.datechoose_popup_label);

        // Get date from picker
        int day = picker.getDayOfMonth();
        int month = picker.getMonth();
        int year = picker.getYear();
        // getInstance holds the current time of day and set() changes only the date fields, so
        // picking today gives a difference of about zero seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        // Update from view
        this._useRelative = relativeSel.isChecked();
        this._currentDate = calendar.getTime();

        if(_useRelative) {
            long currentTime = new Date(System.currentTimeMillis()).getTime();
            // Local wall-clock difference, so a clock change between the two dates keeps whole days.
            long datadeTime = this._currentDate.getTime() + calendar.getTimeZone().getOffset(this._currentDate.getTime()) - calendar.getTimeZone().getOffset(currentTime);
            // Whole seconds from the picked date to now; the long division happens before the
            // float conversion.
            float timeSince = (currentTime - datadeTime) / 1000L;
            // Up to 1 month
            if(timeSince < 60f * 60f * 24f * 30f) {
                int diffD = (int)(timeSince / (60f * 60f * 24f));
                // Less than one full day back yields plain "now"; 10 days back yields "now-10d".
                if(diffD > 0) {
                    this._currentDateValue = String.format(Locale.ENGLISH, "now-%dd", diffD);
                } else {
                    this._currentDateValue = String.format(Locale.ENGLISH, "now");
                }
            } else if(timeSince < 60f * 60f * 24f * 30f * 12f) {
                // Months
                int diffD = (int)(timeSince / (60f * 60f * 24f * 30f));
                this._currentDateValue = String.format(Locale.ENGLISH, "now-%dM", diffD);
            } else {
                // Years
                int diffD = (int)(timeSince / (60f * 60f * 24f * 30f * 12));
                // For example, 400 days back is 34,560,000 s / 31,104,000 = 1.11, giving "now-1y".
                this._currentDateValue = String.format(Locale.ENGLISH, "now-%dy", diffD);
            }
        } else {
            this._currentDateValue = Helpers.stringFromDateSimple(this._currentDate);
        }

        lbl.setText(String.format(Locale.ENGLISH, "Set to:%s",  this._currentDateValue));
    }


    @Override
    protected RectF preferredContentSizePx() {
        // The popup spans the full screen width.
        return new RectF(0, 0, this._screenWidthPx, -2);
    }

    @Override
    public void close() {
        // Without this the runnable would keep reposting and touching views after the popup is
        // gone.
        this._dateHan.removeCallbacks(_dateRun);
        super.close();
    }

    private ChooseListener _listener;
}
