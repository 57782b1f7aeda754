/*
 * Builds one article's metrics record for the upload queue: a create payload taken from a
 * document's metadata, plus update payloads added while the article is in use. Every session
 * shares one process-wide session id from initSession, which also schedules a first upload ten
 * seconds later. store writes the create payload to create_<guid>.json and each update to
 * update_<guid>_<i>.json in the metrics directory, where MetricsBuffer finds them. It does this at
 * most once per session, and finalize also calls it. An update that carries counters has its
 * duration added into the first earlier update that also has counters.
 */
package com.renvira.mobile.metrics;

import android.os.Handler;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.Locale;
import java.util.Vector;

public class MetricsSession {

    /**
     * Process-wide session id, set once by initSession; new sessions and updates are stamped with
     * it.
     */
    private static String gSessionId = null;

    /**
     * A fresh id for each session from initWithData. It names this session's stored files and goes
     * into each payload as article_session_id.
     */
    protected String articleSessionGuid;
    public RCJSONObject createData;
    public Vector<RCJSONObject> updateData;

    private boolean lastFile;
    /**
     * True from initWithData until store runs; store and updateWithData do nothing while it is
     * false.
     */
    private boolean validSession;

    /**
     * Empty session: createData stays null, so isValid is false and store writes nothing.
     */
    public MetricsSession() {
        lastFile = false;
        validSession = false;

        if (gSessionId == null) { // force init so we have session in metrics
            initSession();
        }
    }

    /**
     * Builds the create payload from the document. With no doi it returns early and the session
     * stays invalid.
     */
    public MetricsSession(PdfDocObject pdfDocObject) {
        lastFile = false;
        validSession = false;

        if (gSessionId == null) { // force init so we have session in metrics
            initSession();
        }

        // Locks on the shared session id string, so threads building sessions from documents take
        // turns.
        synchronized (gSessionId) {
            String doi = pdfDocObject.getObjectValue("doi");
            if (doi == null || doi.length() == 0) return;

            RCJSONObject ciCreateData = new RCJSONObject();

            // get referral mechanism
            boolean collectionItem = pdfDocObject.isCollectionItem();
            // A document outside a collection records its referrer; a collection item records the
            // user id as collection_id instead.
            if (!collectionItem) {
                int docReferralMechanism = pdfDocObject.getObjectValueInt("doc_referer_type");
                if (docReferralMechanism > 0 && docReferralMechanism != 0) {
                    // Codes 9, 10 and 11 map to import, search and recommendations; any other
                    // positive code adds no referrer_type.
                    if (docReferralMechanism == 9) {
                        ciCreateData.putObject("referrer_type", "tablet_import");
                    } else if (docReferralMechanism == 10) {
                        ciCreateData.putObject("referrer_type", "tablet_search");
                    } else if (docReferralMechanism == 11) {
                        ciCreateData.putObject("referrer_type", "tablet_recommendations");
                    }
                }

                ciCreateData.putObject("referrer_url", pdfDocObject.remoteUrlFor(0));
            } else {
                ciCreateData.putObject("collection_id", Settings.Companion.getUserId());
            }

            ciCreateData.putObject("environment", "ios");
            ciCreateData.putObject("doi", doi);

            // article block
            RCJSONObject articleDic = new RCJSONObject();
            articleDic.putObject("issn", pdfDocObject.getObjectValue("issn"));
            articleDic.putObject("eissn", pdfDocObject.getObjectValue("eissn"));
            articleDic.putObject("year", pdfDocObject.getObjectValueInt("year"));

            // get stats from metadata
            RCJSONObject docMetadata = pdfDocObject.getDocumentMetadata();
            // Each flag is set to true only when its metadata array is present and non-empty. A
            // missing flag is left out rather than written as false.
            if (docMetadata != null) {
                RCJSONArray inlineReferences = docMetadata.getObjectJSONArray("inline_references");
                if (inlineReferences.valid() && inlineReferences.length() > 0) {
                    articleDic.putObject("inline_references", true);
                }

                RCJSONArray references = docMetadata.getObjectJSONArray("references");
                if (references.valid() && references.length() > 0) {
                    articleDic.putObject("references", true);
                }

                RCJSONArray figures = docMetadata.getObjectJSONArray("figures");
                if (figures.valid() && figures.length() > 0) {
                    articleDic.putObject("figures", true);
                }
            }

            // add to create data
            if (articleDic.length() > 0) {
                ciCreateData.putObject("article", articleDic);
            }

            // The shared id becomes session_id unless the payload already has one.
            initWithData(ciCreateData, gSessionId);
        }
    }

    /**
     * Wraps create data the caller already has. It becomes valid without a doi check here, but
     * isValid still requires a doi.
     */
    public MetricsSession(RCJSONObject data, String sessionId) {
        lastFile = false;
        validSession = false;

        initWithData(data, sessionId);
    }

    @Override
    protected void finalize() throws Throwable {
        // Writes a session that was never stored when the object is collected. After an explicit
        // store this does nothing, because validSession is then false.
        store();
        super.finalize();
    }

    /**
     * Starts with an empty update list and a new article id, which overwrites any
     * article_session_id already in the data. Any session_id already in the data is kept.
     */
    private void initWithData(RCJSONObject data, String sessionId) {
        synchronized(this) {
            createData = data;
            updateData = new Vector<RCJSONObject>();

            articleSessionGuid = Settings.Companion.generateNewGUID();
            createData.putObject("article_session_id", articleSessionGuid);
            if (!createData.has("session_id")) {
                createData.putObject("session_id", sessionId);
            }

            validSession = true;
        }
    }

    /**
     * Returns the text between the first start and the next end after it, or null if either is
     * missing. Example: source a[bc]d, start [ and end ] give bc.
     */
    public static String stringBetweenString(String source, String start, String end) {
        String result = null;
        int startIndex = source.indexOf(start);
        int length = start.length();
        if (startIndex < 0) return result;
        startIndex += length;
        int endIndex = source.indexOf(end, startIndex);
        if (endIndex <= 0) return result;
        result = source.substring(startIndex, endIndex);
        return result;
    }

    /**
     * Clears validSession before writing, so each session is written at most once. Update files
     * are numbered from 0 in list order, which lets MetricsBuffer find them by index.
     */
    public void store() {
        synchronized(this) {
            if (createData == null || !validSession) return;

            validSession = false;

            String pathMetrics = PdfDocManager.defaultManager().pathForMetrics();

            String pathMetricsCreate = String.format(Locale.ENGLISH, "%s/create_%s.json", pathMetrics, articleSessionGuid);
            String createDataString = createData.toString();
            Helpers.writeToFile(MainActivity.main(), pathMetricsCreate, createDataString);
            Helpers.log("metrics", "Storing create " + pathMetricsCreate);

            // With no updates, only the create file is written.
            if (updateData == null || updateData.size() == 0) return;

            for (int i = 0; i < updateData.size(); i++) {
                String pathMetricsUpdate = String.format(Locale.ENGLISH, "%s/update_%s_%d.json", pathMetrics, articleSessionGuid, i);
                String updateDataString = updateData.get(i).toString();
                Helpers.writeToFile(MainActivity.main(), pathMetricsUpdate, updateDataString);
                Helpers.log("metrics", "Storing update " + pathMetricsUpdate);
            }
        }
    }

    /**
     * True only when the data and article id are present, the session has not been stored yet, and
     * the create data holds a doi.
     */
    public boolean isValid() {
        boolean rVal = false;

        synchronized(this) {
            rVal = (createData != null && articleSessionGuid != null && validSession);
            if (!rVal) return rVal;

            if (!createData.has("doi")) return false;
        }

        return rVal;
    }

    public void updateWithData(RCJSONObject data) {
        try {
            // This check runs outside the lock.
            if (!validSession) return;

            synchronized (this) {
                // Stamps the incoming data with the shared session id and this session's id before
                // it is merged or appended.
                data.putObject("session_id", gSessionId);

                data.putObject("article_session_id", articleSessionGuid);
                // When data has counters, the first earlier update with counters gets data's
                // duration added to its own, and data itself is not appended. Example: 12.5 stored
                // plus 3 incoming gives 15.5. Only duration is carried over; data's other fields
                // are dropped.
                if (data.objectForKey("counters") != null) {
                    for (int i = 0; i < updateData.size(); i++) {
                        RCJSONObject nextUpdate = updateData.get(i);

                        if (nextUpdate.objectForKey("counters") == null) continue;

                        RCJSONObject mergedNextUpdate = RCJSONObject.create(nextUpdate);
                        RCJSONObject countersNextUpdate = nextUpdate.jsonObjectFor("counters");
                        RCJSONObject countersArg = data.jsonObjectFor("counters");
                        if (countersArg.valid() && countersNextUpdate.valid()) {
                            double currentTime = countersNextUpdate.getDouble("duration");
                            double argTime = countersArg.getDouble("duration");
                            countersNextUpdate.setObjectForKey(currentTime + argTime, "duration");
                            mergedNextUpdate.setObjectForKey(countersNextUpdate, "counters");
                            updateData.set(i, mergedNextUpdate);
                            return;
                        }
                    }
                }
                updateData.add(data);
            }
        } catch (Exception e) {
            // Any failure is reported through MainActivity.sentryError instead of being thrown to
            // the caller.
            MainActivity.sentryError(e);
        }
    }

    /**
     * Creates the shared id on the first call only, and posts a send of queued metrics ten seconds
     * later if a user is logged in by then. Later calls just return the id. new Handler() binds to
     * the calling thread's Looper, so the first call needs a thread that has one.
     */
    public static String initSession() {
        if (gSessionId == null) { // create session in metrics
            gSessionId = Settings.Companion.generateNewGUID();

            new Handler().postDelayed(() -> {
                if (!Settings.Companion.isUserLogged()) return; // only send metrics when user is logged

                MetricsBuffer.buffer().send(); // send metrics for this session
            }, 10000); 
        }

        return gSessionId;
    }
}
