/*
 * Builds the list of links offered for a bibliographic item and shows them as a tap-to-choose
 * dialog. downloadUrisFromInfo reads doi, pmid, url, title and abstract from the item. It produces
 * rows, in order, for a DOI resolver link, a PubMed link, the item's own URL routed through the
 * settings proxy, and a Google Scholar query, skipping a row whose URI was already added.
 * showUrisChoice reduces those rows to their titles and delegates to showTitlesChoice.
 * showTitlesChoice builds the dialog and reports the tapped row's position to a Listener, or -1
 * from the cancel button. Because each row is tagged with its loop index, the reported number is
 * always a position in the vector that was passed in.
 */
package com.renvira.mobile.popups;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class DownloadUriChooser {


    public abstract static class  Listener {
        /**
         * Receives the position of the chosen title, or -1 when the cancel button is tapped.
         */
        public abstract void selected(int index);
    }

    static public class Data {
        /**
         * Localized label shown in the chooser.
         */
        public String mTitle;
        /**
         * Target link for this row.
         */
        public String mUri;
        public String mSuggestedTitle;
        /**
         * Which field produced the row: "doi", "pmid", "url" or "gscholar".
         */
        public String mSource;
    };

    /**
     * Create a vector of download uris from given item
     * @param item
     */
    static public Vector<Data> downloadUrisFromInfo(RCJSONObject item) {
        Vector<Data> ovec = new Vector<>();
        // Map to prevent show the same object
        HashMap<String, String> umap = new HashMap<String, String>();
        String tmpuri, tmpstr;

        // For every media type, go through the list
        String doi = item.stringForKey("doi");
        String pmid = item.stringForKey("pmid");
        String url = item.stringForKey("url");
        String title = item.stringForKey("title");
        String abstr = item.stringForKey("abstract");

        Data tmpRow;
        MainActivity main = MainActivity.main();

        // Suggested title
        String sugtitle = null;
        // Every row shares one suggested title, taken in this order: title, then DOI, then PMID,
        // then a localized default.
        if(title != null && title.length() != 0) {
            sugtitle = title;
        } else if(doi != null && doi.length() > 0) {
            sugtitle = doi;
        } else if(pmid != null && pmid.length() > 0) {
            sugtitle = pmid;
        } else {
            sugtitle = main.getString(R.string.deftitle_collection);
        }

        // DOI
        if(doi != null && doi.length() > 0) {
            tmpuri = null;
            // Make url
            try {
                // Encoding escapes the slash, so "10.1000/abc" becomes "10.1000%2Fabc" in the
                // resolver link.
                tmpstr = URLEncoder.encode(doi, "UTF-8");
                tmpuri = String.format(Locale.ENGLISH, "https://dx.doi.org/%s", tmpstr);
            } catch (UnsupportedEncodingException ex) {
            }
            // UTF-8 support is required on every Java platform, so the catch above is not expected
            // to run; if it did, the row would carry an empty URI.
            if(tmpuri == null) {
                tmpuri = "";
            }
            // Add it
            if(!umap.containsKey(tmpuri)) {
                // Add related
                tmpRow = new Data();
                tmpRow.mTitle = main.getString(R.string.doc_uri_doi);
                tmpRow.mUri = tmpuri;
                tmpRow.mSuggestedTitle = sugtitle;
                tmpRow.mSource = "doi";
                ovec.add(tmpRow);
                umap.put(tmpuri, tmpuri);
            }
        }

        // PMID
        if(pmid != null && pmid.length() > 0) {
            // The PMID is inserted without URL encoding.
            tmpuri = String.format(Locale.ENGLISH, "https://www.ncbi.nlm.nih.gov/pubmed/%s", pmid);
            // Add it
            if(!umap.containsKey(tmpuri)) {
                // Add related
                tmpRow = new Data();
                tmpRow.mTitle = main.getString(R.string.doc_uri_pmid);
                tmpRow.mUri = tmpuri;
                tmpRow.mSuggestedTitle = sugtitle;
                tmpRow.mSource = "pmid";
                ovec.add(tmpRow);
                umap.put(tmpuri, tmpuri);
            }
        }

        // URL
        if(url != null && url.length() > 0) {
            // Proxy url
            url = Settings.Companion.getProxyUri(url);

            // Add it
            if(!umap.containsKey(url)) {
                // Add related
                tmpRow = new Data();
                tmpRow.mTitle = main.getString(R.string.doc_uri_mainpage);
                tmpRow.mUri = url;
                tmpRow.mSuggestedTitle = sugtitle;
                tmpRow.mSource = "url";
                ovec.add(tmpRow);
                umap.put(url, url);
            }
        }

        // GScholar
        if (title != null && title.length() > 0) {
            // Main url
            String baseurl = String.format(Locale.ENGLISH, "https://scholar.google.com/scholar?hl=en&btnG=&as_sdt=1.&as_sdtp=on&q=");
            // Some words
            Vector<String> comp = new Vector<String>();
            // If the title gives fewer than five pieces, pieces from the abstract are appended so
            // the search has enough terms.
            comp.addAll(Helpers.componentsMax(title, " ", 10));
            if(comp.size() < 5 && abstr != null && abstr.length() > 0) {
                comp.addAll(Helpers.componentsMax(abstr, " ", 10));
            }
            // Make url
            Vector<String> urlcomp = new Vector<String>();
            for(String curr : comp) {
                try {
                    tmpstr = URLEncoder.encode(curr, "UTF-8");
                    urlcomp.add(tmpstr);
                } catch (UnsupportedEncodingException ex) {
                }
            }
            // Make dataurl
            tmpuri = baseurl + Helpers.joined(urlcomp, "+");
            // Add it
            if (!umap.containsKey(tmpuri)) {
                // Add related
                tmpRow = new Data();
                tmpRow.mTitle = main.getString(R.string.doc_uri_web);
                tmpRow.mUri = tmpuri;
                tmpRow.mSuggestedTitle = sugtitle;
                tmpRow.mSource = "gscholar";
                ovec.add(tmpRow);
                umap.put(url, url);
            }
        }

        return ovec;
    }




    /**
     * Titles are kept in the same order as uris, so the index given to the listener selects the
     * matching Data entry.
     */
    public static void showUrisChoice(String header, String title, String nocaption, Vector<Data> uris, Listener listener) {
        Vector<String> titles = new Vector<String>();
        for(int i = 0; i < uris.size(); i++) {
            titles.add(uris.get(i).mTitle);
        }
        showTitlesChoice(header, title, nocaption, titles, listener);
    }


    public static void showTitlesChoice(String header, String title, String nocaption, Vector<String> titles, Listener listener) {
        final MainActivity main = MainActivity.main();

        // The dialog is created from the main activity each time it is shown, and nothing is
        // cached between calls.
        final Dialog dialog = new Dialog(MainActivity.main());
        dialog.setTitle(title);
        LayoutInflater inflate = main.getLayoutInflater();
        View dlgview = inflate.inflate(R.layout.downloadurichooser_dialog, null);

        // Find list
        LinearLayout lst = (LinearLayout)dlgview.findViewById(R.id.downloadchooser_dialog_list);
        String currtit = null;

        // Go thru titles
        for(int i = 0; i < titles.size(); i++) {
            currtit = titles.get(i);
            // Empty titles get no row, but i still advances, so later tags still match positions
            // in titles.
            if(currtit.length() == 0) {
                continue;
            }
            // Create item view
            View item = main.getLayoutInflater().inflate(R.layout.downloadurichooser_dialog_item, null);
            // Find view for title, listen to clicks
            View titview = item.findViewById(R.id.downloadchooser_item_title);
            if(titview instanceof TextView) {
                TextView tittv = (TextView)titview;
                tittv.setText(currtit);
                tittv.setClickable(true);
                // Set index to "tag"
                tittv.setTag(i);
                // Listen clicks, and inform listener upon click + dismiss the dialog
                tittv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed before the listener runs, so the listener can
                        // open another dialog without this one still showing.
                        dialog.dismiss();
                        listener.selected((int)view.getTag());
                    }
                });
            }
            // Add item to list
            lst.addView(item);
        }

        // Message
        TextView header_tv = (TextView)dlgview.findViewById(R.id.downloadchooser_dialog_message);
        if(header_tv != null && header != null && header.length() > 0) {
            header_tv.setText(header);
        } else {
            header_tv.setVisibility(View.GONE);
        }

        // Title
        TextView dtitle = (TextView)dlgview.findViewById(R.id.downloadchooser_dialog_title);
        // The title goes both to the window title above and to this in-layout view, which is
        // hidden when the title is null or empty.
        if(dtitle != null && title != null && title.length() > 0) {
            dtitle.setText(title);
        } else {
            dtitle.setVisibility(View.GONE);
        }

        Button btn;

        // Cancel button is only set up when a caption is given
        btn = dlgview.findViewById(R.id.downloadchooser_button_cancel);
        // When nocaption is null, the button keeps its layout text and has no click handler.
        // Dismissing by back or outside tap (cancelable below) also never calls the listener.
        if(nocaption != null) {
            btn.setText(nocaption);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    listener.selected(-1);
                }
            });
        }

        // Show
        dialog.setCancelable(true);
        dialog.setContentView(dlgview);
        dialog.show();
    }

}
