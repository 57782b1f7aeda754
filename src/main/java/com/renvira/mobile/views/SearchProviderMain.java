/*
 * Fragment for the search screen, with three provider buttons and one query field. After the view
 * is created, loadComponents sets up the buttons and setupProvider styles the screen for the
 * current provider, which starts as RenviRa. A button click stores its provider in
 * _currentProvider and restyles the screen. When a non-empty query is submitted from the keyboard,
 * a local "appevent" broadcast with operation StartSearch, the provider and the query asks other
 * code to run the search, and the field is then cleared.
 */
package com.renvira.mobile.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.searchprovider.SearchProvider;

import java.util.Locale;

public class SearchProviderMain extends ViewFragment implements View.OnClickListener {
    private static boolean doOnce = true;

    /**
     * Set by button clicks and read by the editor listener at submit time, so a search always
     * carries the latest choice rather than the one active when the listener was installed.
     */
    private int _currentProvider = SearchProvider.PROVIDER_TYPE_RENVIRA;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_provider_main, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadComponents(view);
        // setupProvider looks its views up through the activity, not through this fragment's view,
        // so it returns early if the logo is not yet reachable there.
        setupProvider(_currentProvider);
    }

    protected void loadComponents(View layout) {

        if(doOnce) {
            doOnce = false;
        }

        ImageView icon = layout.findViewById(R.id.search_edittext_icon);
        // Tints the search icon dark gray instead of using the drawable's own colors.
        Helpers.tintDrawable(icon, AppCompatResources.getDrawable(MainActivity.context(), R.drawable.search_solid), MainActivity.main().getResources().getColor(R.color.DarkGray));

        Button btn = layout.findViewById(R.id.search_main_gscholar);
        btn.setOnClickListener(this);
        btn.setTextColor(MainActivity.main().getResources().getColor(R.color.RENVIRA_COLOR_DARKGRAY));
        btn.setTypeface(Helpers.getFont(5));

        btn = layout.findViewById(R.id.search_main_renvira);
        btn.setOnClickListener(this);
        btn.setTextColor(MainActivity.main().getResources().getColor(R.color.RENVIRA_COLOR_DARKGRAY));
        btn.setTypeface(Helpers.getFont(5));

        btn = layout.findViewById(R.id.search_main_pubmed);
        btn.setOnClickListener(this);
        btn.setTextColor(MainActivity.main().getResources().getColor(R.color.RENVIRA_COLOR_DARKGRAY));
        btn.setTypeface(Helpers.getFont(5));

        // Presets Scholar's size and alpha; the setupProvider call right after overrides them
        // unless it returns early.
        btn = layout.findViewById(R.id.search_main_gscholar);
        btn.setTextSize(17.0f);
        btn.setAlpha(0.6f);
    }

    public void onClick(View v) {

        // GSCHOLAR BUTTON
        if (v.getId() == R.id.search_main_gscholar) {
            _currentProvider = SearchProvider.PROVIDER_TYPE_GSCHOLAR;
            setupProvider(SearchProvider.PROVIDER_TYPE_GSCHOLAR);
            // Shows the Scholar notice only once per user: the key combines the user id with a
            // suffix, so user 42 gets "42_gscholarshown", and the flag is saved right after the
            // alert.
            Settings settings = Settings.Companion.storage();
            String key = String.format(Locale.ENGLISH, "%s_gscholarshown", Settings.Companion.getUserId());
            if (!settings.getBoolean(key, false)) {
                Helpers.showAlert(R.string.provider_gscholar_popup, -1);
                settings.set(key, true);
                settings.save();
            }
        }

        // RENVIRA BUTTON
        else if (v.getId() == R.id.search_main_renvira) {
            _currentProvider = SearchProvider.PROVIDER_TYPE_RENVIRA;
            setupProvider(SearchProvider.PROVIDER_TYPE_RENVIRA);
        }

        // PUBMED BUTTON
        else if (v.getId() == R.id.search_main_pubmed) {
            _currentProvider = SearchProvider.PROVIDER_TYPE_PUBMED;
            setupProvider(SearchProvider.PROVIDER_TYPE_PUBMED);
        }

    }

    /**
     * Enlarges the chosen provider's button (alpha 0.6) and shrinks the others (alpha 0.4), then
     * swaps the logo and hint. Any type other than PubMed or Scholar gets the RenviRa styling.
     */
    private void setupProvider(final int type) {

        // Retrieve screen settings for styling
        MainActivity activity = MainActivity.main();
        String searchPrompt = String.format(Locale.ENGLISH, "%s", activity.getResources().getString(R.string.provider_search));
        float sizeMajor, sizeMinor;
        // Phones use 17 for the chosen provider and 16 for the others; tablets use 21 and 19.
        if (!Helpers.isTablet()) {
            sizeMajor = 17.0f;
            sizeMinor = 16.0f;
        } else {
            sizeMajor = 21.0f;
            sizeMinor = 19.0f;
        }

        // Reset components for search provider
        ImageView iv = activity.findViewById(R.id.search_main_logo);
        // Without the logo, nothing is restyled and no listeners are installed on the search
        // field.
        if(iv == null) return;
        Button buttonGScholar = activity.findViewById(R.id.search_main_gscholar);
        Button buttonRenviRa = activity.findViewById(R.id.search_main_renvira);
        Button buttonPubMed = activity.findViewById(R.id.search_main_pubmed);

        // Pubmed
        String provider;
        if (type == SearchProvider.PROVIDER_TYPE_PUBMED) {
            buttonGScholar.setTextSize(sizeMinor);
            buttonGScholar.setAlpha(0.4f);
            buttonPubMed.setTextSize(sizeMajor);
            buttonPubMed.setAlpha(0.6f);
            buttonRenviRa.setTextSize(sizeMinor);
            buttonRenviRa.setAlpha(0.4f);
            iv.setImageResource(R.drawable.logo_pubmedsearch);
            provider = activity.getResources().getString(R.string.provider_pubmed);
        }

        // GScholar
        else if (type == SearchProvider.PROVIDER_TYPE_GSCHOLAR) {
            buttonGScholar.setTextSize(sizeMajor);
            buttonGScholar.setAlpha(0.6f);
            buttonPubMed.setTextSize(sizeMinor);
            buttonPubMed.setAlpha(0.4f);
            buttonRenviRa.setTextSize(sizeMinor);
            buttonRenviRa.setAlpha(0.4f);
            iv.setImageResource(R.drawable.logo_gscholarsearch);
            provider = activity.getResources().getString(R.string.provider_gscholar);
        }

        // RenviRa
        else {
            buttonGScholar.setTextSize(sizeMinor);
            buttonGScholar.setAlpha(0.4f);
            buttonPubMed.setTextSize(sizeMinor);
            buttonPubMed.setAlpha(0.4f);
            buttonRenviRa.setTextSize(sizeMajor);
            buttonRenviRa.setAlpha(0.6f);
            iv.setImageResource(R.drawable.logo_readcubesearch);
            provider = activity.getResources().getString(R.string.provider_renvira);
        }

        // Stylize edit control
        String hint = searchPrompt + String.format(Locale.ENGLISH, " %s...", provider);
        CustomEditText searchView = activity.findViewById(R.id.search_main_search);
        searchView.setHint(hint);
        searchView.setTypeface(Helpers.getFont(7));
        // Hides the keyboard when the field loses focus; the text-change and clear callbacks do
        // nothing.
        searchView.addCustomTextWatcher(new CustomEditText.CustomTextWatcher() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
            public void afterTextChanged(Editable s) {
            }
            public void onTextCleared() {
            }
        });
        // Setting the listener replaces any listener set by an earlier setupProvider call, so
        // exactly one submit handler is active.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Accepts the Done, Search, Go and Next keyboard actions, or a hardware Enter key
                // press; keyEvent is checked for null because keyboard actions can arrive without
                // one.
                if (i == EditorInfo.IME_ACTION_DONE
                        || i == EditorInfo.IME_ACTION_SEARCH
                        || i == EditorInfo.IME_ACTION_GO
                        || i == EditorInfo.IME_ACTION_NEXT
                        || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String query = searchView.getEditableText().toString();
                    // An empty query is ignored and the field keeps its text.
                    if (query.length() > 0) {
                        // Sent through LocalBroadcastManager, so only receivers registered in this
                        // app for "appevent" get the provider code and query.
                        Intent intent = new Intent("appevent");
                        intent.putExtra("operation", "StartSearch");
                        intent.putExtra("provider", _currentProvider);
                        intent.putExtra("query", query);
                        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
                        // Cleared only after the broadcast, so the query is read before the field
                        // empties.
                        searchView.setText("");
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });
    }
}
