/*
 * Shows a dialog with the collection downloader's status: message, title, free text, the queued
 * collections with size and item count, per-row move up, move down and remove buttons, a
 * start/pause button, a stop button and a busy indicator. show subscribes to every downloader:*
 * notification, and each downloader:status event carrying an RCJSONObject under "info" replaces
 * the cached _info and rebuilds the view through loadComponents. The touched* handlers only call
 * into CollectionDownloader and do not redraw the view themselves. The subscription is dropped in
 * close, or in finalize if close never ran.
 */
package com.renvira.mobile.popups;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.downloader.CollectionDownloader;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;

import java.util.HashMap;
import java.util.Locale;

public class CollectionDownloaderView extends BaseDialogView {
    /**
     * Last status snapshot; fetched from the downloader only while null, then replaced by each
     * status notification.
     */
    private RCJSONObject _info;
    /**
     * Subscription id from Notifications, set to null once removed, so close and finalize remove
     * it at most once between them.
     */
    private String _notDown;
    /**
     * Collection array from the latest loadComponents, used by the touched* handlers to turn a row
     * index into an id.
     */
    private RCJSONArray _collections;
    /**
     * Button states derived from the status string in loadComponents; touchedPause reads
     * _pauseEnabled to choose between pause and resume.
     */
    private boolean _pauseEnabled = false;
    private boolean _startEnabled = false;
    private boolean _stopEnabled = false;

    public void show(String parent) {
        View view = this.show(R.layout.collection_downloader_view);
        // If the base show returns no view, no button is wired and no subscription is made.
        if (view == null) return;

        Button done = (Button) view.findViewById(R.id.collection_down_done);
        done.setOnClickListener(this);

        // The listener stays registered under this id until close or finalize removes it.
        _notDown = Notifications.defaultNot().addFor("downloader:*", new String[]{"*"}, _notListener);
        _parentViewId = parent;

    }

    /**
     * Backstop for a view dropped without close, so the notifier no longer holds a listener into
     * it.
     */
    protected @Override void finalize() throws Throwable {
        super.finalize();

        if (_notDown != null) {
            Notifications.defaultNot().removeId(_notDown);
            _notDown = null;
        }
    }

    /**
     * Unsubscribing before the base close keeps status events from rebuilding a dialog that is
     * being torn down.
     */
    public @Override void close() {
        if (_notDown != null) {
            Notifications.defaultNot().removeId(_notDown);
            _notDown = null;
        }
        super.close();
    }

    protected void loadComponents(View view) {
        // infoStatus(false) is queried only when no snapshot is held; an empty object is the
        // fallback.
        if  (_info == null)
            _info = CollectionDownloader.defaultDownloader().infoStatus(false);
        if (_info == null)
            _info = new RCJSONObject();

        TextView status = (TextView) view.findViewById(R.id.collection_down_status);
        status.setText(_info.stringForKey("message"));

        TextView title = (TextView) view.findViewById(R.id.collection_down_title);
        title.setText(_info.stringForKey("title"));

        _collections = _info.arrayForKey("collections");

        TextView free = (TextView) view.findViewById(R.id.collection_down_free);
        free.setText(_info.stringForKey("free"));

        RCJSONArray colls = _info.arrayForKey("collections");

        String stat = _info.stringForKey("status");

        // The status picks the buttons: idle disables all; downloading enables stop and pause;
        // paused enables stop and start; any other status enables stop and start only when
        // collections are queued.
        if (stat.equals("idle")) {
            _stopEnabled = false;
            _startEnabled = false;
            _pauseEnabled = false;
        } else if (stat.equals("downloading")) {
            _stopEnabled = true;
            _startEnabled = false;
            _pauseEnabled = true;
        } else if (stat.equals("paused")) {
            _stopEnabled = true;
            _startEnabled = true;
            _pauseEnabled = false;
        } else {
            _stopEnabled = colls.length() > 0;
            _startEnabled = colls.length() > 0;
            _pauseEnabled = false;
        }

        RCButton pauseButton = view.findViewById(R.id.collection_down_pause);
        RCButton stopButton = view.findViewById(R.id.collection_down_stop);
        pauseButton.setTextSize(15);
        stopButton.setTextSize(15);

        // One button serves as start or pause, labeled start when _startEnabled is set; with
        // neither flag it is made INVISIBLE, which keeps its layout space.
        if (_startEnabled || _pauseEnabled) {
            if (_startEnabled) {
                RCStyle.styleToolbarButton(pauseButton, "play_regular", R.string.downloader_start);
                pauseButton.setVisibility(View.VISIBLE);
            } else if (_pauseEnabled) {
                RCStyle.styleToolbarButton(pauseButton, "pause_regular", R.string.downloader_pause);
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else pauseButton.setVisibility(View.INVISIBLE);

        if (_stopEnabled) {
            RCStyle.styleToolbarButton(stopButton, "stop2_regular", RCColor.RENVIRA_COLOR_DARKGRAY, R.string.downloader_stop);
            stopButton.setVisibility(View.VISIBLE);
        } else stopButton.setVisibility(View.INVISIBLE);

        // Listeners are reattached on each rebuild, replacing the earlier ones on the same
        // buttons.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchedStop();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchedPause();
            }
        });

        LayoutInflater inf = MainActivity.main().getLayoutInflater();
        LinearLayout list = (LinearLayout) view.findViewById(R.id.collection_down_colls);
        // Clearing first makes each status rebuild replace the rows instead of appending to them.
        list.removeAllViews();

        for (int i=0; i<colls.length(); i++) {
            RCJSONObject coll = colls.jsonObjectFor(i);
            if (coll == null) continue;

            LinearLayout line = (LinearLayout) inf.inflate(R.layout.collection_downloader_view_item, null);
            float sz = (float) coll.getObjectDouble("sizekb");
            int count = coll.getObjectInt("count");
            // Locale.ENGLISH fixes digit formatting. Example: name Books and count 12 give Books,
            // a space, the stringWithSize text, then (12).
            String text = String.format(Locale.ENGLISH, "%s %s(%d)", coll.stringForKey("name"), CollectionDownloader.stringWithSize(sz), count);
            TextView item = (TextView) line.findViewById(R.id.collection_down_item_text);
            RCButton rem = (RCButton) line.findViewById(R.id.collection_down_item_rem);
            RCButton down = (RCButton) line.findViewById(R.id.collection_down_item_down);
            RCButton up = (RCButton) line.findViewById(R.id.collection_down_item_up);
            item.setText(text);

            // Copied to a final local so each row's listeners keep their own index.
            final int h = i;

            // Down is offered on every row but the last and up on every row but the first; with
            // three rows, row 0 shows down, row 1 both and row 2 up, while a single row shows
            // neither.
            if ((i < colls.length() - 1) && (colls.length() > 1)) {
                RCStyle.styleBackButton(down, "down_regular", RCColor.RENVIRA_COLOR_DARKRED);
                down.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        touchedDownColl(h);
                    }
                });

            } else down.setVisibility(View.INVISIBLE);

            if ((i > 0) && (colls.length() > 1)) {
                RCStyle.styleBackButton(up, "up_regular", RCColor.RENVIRA_COLOR_DARKRED);
                up.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        touchedUpColl(h);
                    }
                });
            } else up.setVisibility(View.INVISIBLE);


            RCStyle.styleBackButton(rem, "delete_regular", RCColor.RENVIRA_COLOR_DARKRED);
            rem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    touchedRemoveColl(h);
                }
            });
            list.addView(line);
        }

        CustomSyncIndicatorView busy = (CustomSyncIndicatorView) view.findViewById(R.id.collection_down_busy);
        // _initialLoad comes from the base class; the indicator is styled only then, while its
        // animation follows isBusy on every rebuild.
        if (_initialLoad) {
            busy.styleWith("busy_regular", "busy_regular", true);
        }
        if ((CollectionDownloader.defaultDownloader().isBusy())) {
            busy.startAnimate();
        } else busy.stopAnimate();

        super.loadComponents(view);


    }

    /**
     * The index is checked only against the upper bound; a row with no object or no id is ignored.
     */
    protected void touchedRemoveColl(int h) {
        if (h < _collections.length()) {
            RCJSONObject obj = _collections.jsonObjectFor(h);
            if (obj == null) return;
            String id = obj.stringForKey("id");
            if (id == null) return;

            CollectionDownloader.defaultDownloader().removeCollection(id, true);
        }
    }
    /**
     * Row 0 has nothing above it, so i must be at least 1; empty ids are skipped.
     */
    protected void touchedUpColl(int i) {
        if (i > 0 && i < _collections.length()) {
            RCJSONObject obj = _collections.jsonObjectFor(i);
            if (obj == null) return;
            String k = obj.stringForKey("id");
            if (k == null || k.length() == 0) return;
            CollectionDownloader.defaultDownloader().moveCollectionUp(k);
        }

    }

    /**
     * The last row cannot move down, so i must stay below length minus 1.
     */
    protected void touchedDownColl(int i) {
        if (i < _collections.length() -1) {
            RCJSONObject obj = _collections.jsonObjectFor(i);
            if (obj == null) return;
            String k = obj.stringForKey("id");
            if (k == null || k.length() == 0) return;
            CollectionDownloader.defaultDownloader().moveCollectionDown(k);
        }

    }

    /**
     * Called from the shared start/pause button: while downloading, _pauseEnabled is set and it
     * pauses; otherwise it resumes, which covers the paused status and any other non-idle status
     * with collections queued.
     */
    protected void touchedPause() {
        if (_pauseEnabled)
            CollectionDownloader.defaultDownloader().pause();
        else CollectionDownloader.defaultDownloader().resume();
    }

    protected void touchedStop() {
        CollectionDownloader.defaultDownloader().stop();
    }

    @Override
    public void onClick(View view) {
        // Base handling runs first, then the done button closes the dialog; exceptions go to
        // sentryError instead of propagating.
        super.onClick(view);
        try {
            if (view.getId() == R.id.collection_down_done) {
                close();
            }
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }

    }

    protected Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener() {
        public void notification(Notifications.NotificationEntry entry, String event, Object object, HashMap<String, Object> info) {
            // Events that arrive while no dialog is open are dropped.
            if (_dialog == null) return;
            if (event.equals("downloader:status")) {
                Object obj = info.get("info");
                // instanceof also rejects null; other downloader events and payloads of another
                // type leave the view unchanged.
                if (obj != null && obj instanceof RCJSONObject) {
                    _info = (RCJSONObject) obj;
                    if (_dialog != null) {
                        loadComponents(_dialog.findViewById(R.id.collection_down_parent));
                    }

                }
            }
        }
    };
}
