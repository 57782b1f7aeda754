/*
 * Runs one file download for an item and falls back to an in-app web view when a direct download
 * fails. start asks WebUriFilters what to do with the remote URL: "load" opens a WebDownloadView,
 * while "check" and any other action queue a job with the Downloads manager. Results come back as
 * "download:*" and "verifier:*" notifications, which _notListener turns into updates of the shared
 * DownloadData and calls to the Listener. A failed download may be retried once through the proxy
 * or moved to the web view. A file captured there is then followed as a new download.
 */
package com.renvira.mobile.downloader;

import android.os.Bundle;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.misc.WebUriFilters;
import com.renvira.mobile.views.ViewFragment;
import com.renvira.mobile.views.ViewNavigation;
import com.renvira.mobile.views.WebDownloadView;

import java.util.HashMap;

public class DownloadVerifier
{
    /**
     * Mutable record shared with the Listener: the verifier writes status, sizes, codes and URIs
     * into this same instance and passes it back on every callback.
     */
    public static class DownloadData
    {
        public String           itemId;
        public String           fileType;

        /**
         * Sizes are in kilobytes. totalSizeKb is passed to the download as bytes (times 1024), and
         * fileSizeKb and downloadedSizeKb are filled from progress events.
         */
        public float            downloadedSizeKb = 0;
        public float            totalSizeKb = 0;
        public float            fileSizeKb = 0;

        public String           localUri;
        public String           remoteUri;
        public DownloadStatus   status = DownloadStatus.DOWNLOAD_STATUS_NONE;

        public boolean          primary = false;
        public boolean          useProxy = false;
        public boolean          forceDownload = false;

        /**
         * A fileid above 0 blocks the web fallback: showWebWindow then reports ERROR instead of
         * opening a page.
         */
        public int              fileid = -1;
        /**
         * errorCode and statusCode are copied from the last download end. errorCode becomes 403
         * for a trusted 403 and 0 when the web fallback is refused.
         */
        public int              errorCode = 0;
        public int              statusCode = 0;
        public boolean          pdfTrusted = false;
    };

    /**
     * At downloadEnd the status field gives the outcome: DONE, ERROR, or NONE when the page was
     * closed or the main activity is gone.
     */
    public static abstract class Listener
    {
        public abstract void downloadEnd(DownloadData data);
        public abstract void downloadStart(final DownloadData data);
        public abstract void downloadProgress(DownloadData data);
    };

    public enum DownloadStatus { DOWNLOAD_STATUS_NONE, DOWNLOAD_STATUS_DONE, DOWNLOAD_STATUS_ERROR };

    /**
     * Casts extraData values without checks, so senders must supply Boolean "result", "trusted"
     * and "first", Float sizes, and non-null Integer codes. statusCode and errorCode are unboxed
     * into int parameters.
     */
    Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener()
    {
        @Override
        public void notification(Notifications.NotificationEntry entry, String msg, Object info, HashMap<String, Object> extraData)
        {
            if (msg.equals("verifier:closed"))
            {
                webDownloadClosed();
            }
            else if (msg.equals("verifier:error"))
            {
                webDownloadError();
            }
            else if (msg.equals("verifier:captured"))
            {
                // "task" is the id of the download started from the page; webDownloadCaptured
                // ignores a null id.
                String dId = (String)extraData.get("task");
                String dUrl = (String)extraData.get("url");
                String dPath = (String)extraData.get("path");

                webDownloadCaptured(dId, dUrl, dPath);
             }
            else if (msg.equals("download:start"))
            {
                Object result = extraData.get("result");
                // Only this event tolerates a missing or non-Boolean result, and such an event is
                // dropped.
                if (result != null && result instanceof Boolean)
                {
                    boolean booleanRes = (boolean)result;
                    DownloadVerifier.this.downloadStart(booleanRes);
                }
            }
            else if (msg.equals("download:end"))
            {
                boolean booleanRes = (boolean)extraData.get("result");
                String url = (String)extraData.get("url");
                Integer statusCode = (Integer)extraData.get("statusCode");
                Integer errorCode = (Integer)extraData.get("errorCode");
                boolean trusted =(boolean) extraData.get("trusted");

                DownloadVerifier.this.downloadEnd(booleanRes, statusCode, errorCode, trusted, url);
            }
            else if (msg.equals("download:progress"))
            {
                float currentKb = (float)extraData.get("currentKb");
                float maxKb = (float)extraData.get("maxKb");
                float kbytes = (float)extraData.get("kbytes");

                boolean first = (boolean)extraData.get("first");
                DownloadVerifier.this.downloadProgress(currentKb, maxKb, first, kbytes);
            }
            else if (msg.equals("download:pdfverify"))
            {
                boolean booleanRes = (boolean)extraData.get("result");
                String url = (String)extraData.get("url");

                DownloadVerifier.this.downloadPdfVerify(booleanRes, url);
            }
        }
    };

    private DownloadData    _downloadData;
    private Listener        _verifierListener;
    private String          _sourceObjectId;
    private String          _title, _pmid, _doi;
    private boolean         _withProxy = false;
    private boolean         _animated = false;
    /**
     * 0 until handleDownloadError makes its one proxy retry; when it is above 0, resumeDownload
     * sends the remote URI through the proxy.
     */
    private int             _verificationStatus = 0;
    private boolean         _disableWebDownload = false;
    /**
     * True from pushing the web view until clearWebView. While it is true, no second view is
     * pushed and downloadEnd does not report to the listener.
     */
    private boolean         _webDownloadStarted = false;
    /**
     * Guards clearWebView so each pushed view is stopped at most once.
     */
    private boolean         _hasWebView = false;

    /**
     * reset passes each of these three ids that is set to Notifications removeId and then nulls
     * it.
     */
    private String          _downloadId = null;
    private String          _downloadNot = null;
    private String          _verifierId = null;
    private String          _viewId;
    /**
     * Address given to the web view, possibly already in proxy form.
     */
    private String          _url;
    private String          _remoteReferer;

    /**
     * The proxy choice is read from data.useProxy only here. Nothing is fetched until start is
     * called.
     */
    public DownloadVerifier(Listener listener, DownloadData data, String viewId, String sourceObjectId, boolean animated)
    {
        _viewId = viewId;
        _sourceObjectId = sourceObjectId;
        _verifierListener = listener;
        _withProxy = data.useProxy;
        _downloadData = data;
        _animated = animated;
        _verificationStatus = 0;
        _disableWebDownload = false;
        _webDownloadStarted = false;
    }

    public void setData(String title, String doi, String pmid)
    {
        _title = title;
        _pmid = pmid;
        _doi = doi;
    }

    /**
     * Removes only the ids that are set, so events from an earlier attempt stop reaching
     * _notListener; a second call finds them null and does nothing.
     */
    protected void reset()
    {
        if (_downloadNot != null)
        {
            Notifications.defaultNot().removeId(_downloadNot);
            _downloadNot = null;
        }
        if (_downloadId != null)
        {
            Notifications.defaultNot().removeId(_downloadId);
            _downloadId = null;
        }
        if (_verifierId != null)
        {
            Notifications.defaultNot().removeId(_verifierId);
            _verifierId = null;
        }
    }

    public void start()
    {
        reset();
        resumeDownload();
    }

    /**
     * Afterwards the listener is null, so late events still update _downloadData but reach no one;
     * the web view is also stopped and closed.
     */
    public void clear()
    {
        reset();
        _verifierListener = null;

        clearWebView(true);
    }

    /**
     * The flags are cleared at once on the calling thread, while stopping the view is posted to
     * the UI thread. Only the active view of this _viewId navigation is touched, and only if it is
     * a WebDownloadView. close=false stops the page but leaves the view shown. With no web view
     * the method returns before clearing _webDownloadStarted.
     */
    protected void clearWebView(boolean close)
    {
        if (!_hasWebView)
        {
            return;
        }

        _hasWebView = false;

        final boolean finalClose = close;
        MainActivity.main().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Any exception, such as a null navigation, is swallowed.
                try
                {
                    ViewNavigation nav = MainActivity.main().navigationFor(_viewId);
                    ViewFragment current = nav.activeView();
                    if (current instanceof WebDownloadView)
                    {
                        WebDownloadView webView = (WebDownloadView) current;
                        webView.stop(true);
                        if (finalClose)
                        {
                            webView.close();
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
        });
        _webDownloadStarted = false;
    }

    /**
     * Posts its work to the UI thread, so it may be called from any thread.
     */
    public void stop(boolean popcontroller, int mode)
    {
        final boolean popControllerVal = popcontroller;
        final int mode1 = mode;

        MainActivity.main().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity act = MainActivity.main();
                ViewNavigation nav = act.navigationFor(_viewId);
                if (nav != null)
                {
                    ViewFragment current = nav.activeView();
                    if (current instanceof WebDownloadView)
                    {
                        WebDownloadView webView = (WebDownloadView) current;

                        // Example: a search-provider list view with mode 0 is only paused; with
                        // mode 401, or for any other view, it is fully stopped.
                        if (ViewTypeImpl.isView(webView.viewId(), ViewTypeImpl.ViewType_SearchProviderList) && mode1 != 401)
                        {
                            webView.pause(true);
                        }
                        else
                        {
                            webView.stop(true);
                        }
                        if (popControllerVal)
                        {
                            act.popViewController(_viewId, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Three outcomes. If the main activity is destroyed, NONE is reported. If a web view already
     * runs, nothing happens. Otherwise a WebDownloadView is pushed for _url, or ERROR is reported
     * when the item has a positive fileid.
     */
    protected void showWebWindow()
    {
        if (MainActivity.isMainDestroyed())
        {
            if (_verifierListener != null && _downloadData != null)
            {
                _downloadData.status = DownloadStatus.DOWNLOAD_STATUS_NONE;
                _verifierListener.downloadEnd(_downloadData);
            }
        }
        else if (_webDownloadStarted == false)
        {
            if (_downloadData.fileid <= 0)
            {
                // Subscribes once per run to verifier events keyed by the source object id; with a
                // null id no verifier events are followed.
                if (_verifierId == null && _sourceObjectId != null && _notListener != null)
                {
                    _verifierId = Notifications.defaultNot().addFor("verifier:*", new String[] {_sourceObjectId}, _notListener);
                }

                _webDownloadStarted = true;

                // _resulListenerId carries the same id the verifier subscription listens on, and
                // noProxy is the inverse of the proxy choice.
                Bundle bundle = new Bundle();
                bundle.putString("_mainUrl", _url);
                bundle.putString("_titleValue", _title);
                bundle.putBoolean("_rootParent", false);
                bundle.putString("_resulListenerId", _sourceObjectId);
                bundle.putString("_viewId", _viewId);

                String collId = SyncedObject.collId(_sourceObjectId);
                bundle.putString("_collectionId", collId);
                bundle.putBoolean("noProxy", !_withProxy);

                MainActivity.views().pushView(_viewId, WebDownloadView.class, bundle, true);
                _hasWebView = true;
            }
            else
            {
                _downloadData.status = DownloadStatus.DOWNLOAD_STATUS_ERROR;
                _downloadData.errorCode = 0;

                if (_verifierListener != null)
                {
                    _verifierListener.downloadEnd(_downloadData);
                }
            }
        }
    }

    /**
     * Picks how to fetch the remote URI and does nothing when _downloadData is null. Example:
     * after a failed direct try, _verificationStatus is 1 and the URI is first replaced by its
     * proxy form. forceDownload skips the filter's action and always takes the plain download
     * branch.
     */
    protected void resumeDownload()
    {
        if (_downloadData != null)
        {
            reset();

            String url = _downloadData.remoteUri;
            if (url != null && _verificationStatus > 0)
            {
                url = Settings.Companion.getProxyUri(url);
            }

            String collId = ViewTypeImpl.getCollId(_viewId);
            // Unless forceDownload is set, actionObj and its "action" value are used without null
            // checks, so the filter must return both.
            RCJSONObject actionObj = WebUriFilters.filters().getActionForUrl(url, collId);
            String action = null;
            if (_downloadData.forceDownload)
            {
                action = "download";
            }
            else
            {
                action = actionObj.stringForKey("action");
            }
            if (action.equals("load"))
            {
                _url = actionObj.stringForKey("url");
                if (_url == null)
                {
                    _url = url;
                }

                // Compares references. On a first attempt the URL is always proxied. On a retry,
                // url is already proxied, so a filter that returns no url leaves _url == url and
                // it is not proxied twice.
                if (_withProxy && (_verificationStatus == 0 || _url != url))
                {
                    _url = Settings.Companion.getProxyUri(_url);
                }

                showWebWindow();
            }
            else if (action.equals("check"))
            {
                _url = actionObj.stringForKey("url");
                if (_url == null)
                {
                    _url = url;
                }

                if (_withProxy && (_verificationStatus == 0 || _url != url))
                {
                    _url = Settings.Companion.getProxyUri(_url);
                }

                // The "check" action always queues a PDF download, whatever fileType says.
                Downloads.DownloadInfo dInfo = new Downloads.DownloadInfo();
                dInfo.downloadUrl = _url;
                dInfo.downloadPath = _downloadData.localUri;
                // Example: totalSizeKb 1.5 gives 1536 bytes; any fraction of a byte is truncated
                // by the cast.
                dInfo.size = (long) (_downloadData.totalSizeKb * 1024);
                dInfo.referer = _remoteReferer;
                dInfo.parentItemId = _sourceObjectId;
                _downloadId = Downloads.defaultManager().add(dInfo, Downloads.DOWNLOAD_PDF);
                if (_downloadId != null)
                {
                    // Subscribes only when the manager returned an id; without one no download
                    // events arrive.
                    _downloadNot = Notifications.defaultNot().addFor("download:*", new String[] {_downloadId}, _notListener);
                }
            }
            else
            {

                Downloads.DownloadInfo dInfo = new Downloads.DownloadInfo();
                dInfo.downloadUrl = url;
                dInfo.downloadPath = _downloadData.localUri;
                dInfo.size = (long) (_downloadData.totalSizeKb * 1024);
                dInfo.referer = _remoteReferer;
                dInfo.parentItemId = _sourceObjectId;

                int type = Downloads.DOWNLOAD_PLAIN;
                // A null fileType, or "pdf" in any case such as "PDF", gives a PDF download;
                // "epub" stays plain.
                if (_downloadData.fileType == null || _downloadData.fileType.toLowerCase().equals("pdf"))
                {
                    type = Downloads.DOWNLOAD_PDF;
                }
                _downloadId = Downloads.defaultManager().add(dInfo, type);
                if (_downloadId != null)
                {
                    _downloadNot = Notifications.defaultNot().addFor("download:*", new String[]{_downloadId}, _notListener);
                }
            }
        }
    }

    /**
     * stop posts its work to the UI thread, so it can be called from the finalizer thread.
     */
    @Override
    protected void finalize() throws Throwable
    {
        stop(false, 0);

        super.finalize();
    }

    /**
     * A false result marks ERROR but the listener's downloadStart is still called.
     */
    private void downloadStart(boolean result)
    {
        if (!result)
        {
            _downloadData.status = DownloadStatus.DOWNLOAD_STATUS_ERROR;
        }

        if (_verifierListener != null)
        {
            _verifierListener.downloadStart(_downloadData);
        }
    }

    private void downloadProgress(float currentKb, float maxKb, boolean first, float kbytes)
    {
        // A maxKb of 0 or less keeps the last known size; for example currentKb 200 with maxKb 0
        // only updates downloadedSizeKb.
        if (maxKb > 0)
        {
            _downloadData.fileSizeKb = maxKb;
        }

        _downloadData.downloadedSizeKb = currentKb;

        if (_verifierListener != null)
        {
            _verifierListener.downloadProgress(_downloadData);
        }
    }

    /**
     * true keeps the download and stops the page without closing it. false removes the queued
     * download and opens the web view at url instead.
     */
    private void downloadPdfVerify(boolean result, String url)
    {
        if (result)
        {
            clearWebView(false);
        }
        else
        {
            _url = url;

            MainActivity.main().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // remove download & switch to web view
                    Downloads.defaultManager().remove(_downloadId);
                    // Cleared on the UI thread before showWebWindow runs there, after this method
                    // has returned.
                    _downloadId = null;

                    showWebWindow();
                }
            });
        }
    }

    /**
     * Codes are copied before the branch so the error handler and the listener both see them.
     * Example: a failed, untrusted 500 on the first attempt with a proxy set is retried by
     * handleDownloadError and nothing is reported. A trusted 403 is reported once, as ERROR,
     * inside handleDownloadError.
     */
    private void downloadEnd(boolean result, int statusCode, int errorCode, boolean trusted, String url)
    {
        boolean handled = false;

        _downloadData.errorCode = errorCode;
        _downloadData.statusCode = statusCode;
        _downloadData.pdfTrusted = trusted;

        if (!result)
        {
            handled = handleDownloadError(statusCode, trusted, url);
            if (handled)
            {
                return;
            }
            _downloadData.status = DownloadStatus.DOWNLOAD_STATUS_ERROR;
        }
        else
        {
            _downloadData.status = DownloadStatus.DOWNLOAD_STATUS_DONE;
        }

        // While a web download runs, its outcome arrives through the verifier events instead.
        // A trusted 403 was already reported by handleDownloadError.
        if (!_webDownloadStarted && (result || !trusted || statusCode != 403))
        {
            if (_verifierListener != null)
            {
                _verifierListener.downloadEnd(_downloadData);
            }
        }

        // Drops the subscriptions once the outcome is settled, so no later event for this download
        // is handled.
        reset();
    }

    /**
     * Moves tracking from the page to the download it started. Old subscriptions go, the new id is
     * followed for download events, the data URIs point at the captured file, and closing the view
     * clears _webDownloadStarted so the download's end reaches the listener.
     */
    public void webDownloadCaptured(String id, String url, String path)
    {
        if (id == null)
        {
            return;
        }
        reset();

        _downloadId = id;
        _downloadNot = Notifications.defaultNot().addFor("download:*", new String[] { _downloadId}, _notListener);

        _downloadData.localUri = path;
        _downloadData.remoteUri = url;

        clearWebView(true);
    }

    /**
     * The user left the page, so NONE is reported rather than an error.
     */
    public void webDownloadClosed()
    {
        clearWebView(true);
        _downloadData.status = DownloadStatus.DOWNLOAD_STATUS_NONE;

        if (_verifierListener != null)
        {
            _verifierListener.downloadEnd(_downloadData);
        }
    }

    /**
     * The page is stopped but left shown, and ERROR is reported.
     */
    public void webDownloadError()
    {
        clearWebView(false);
        _downloadData.status = DownloadStatus.DOWNLOAD_STATUS_ERROR;

        if (_verifierListener != null)
        {
            _verifierListener.downloadEnd(_downloadData);
        }
    }

    /**
     * Returns true when it took over with a retry or the web view, and false when the caller must
     * report. A retry needs an untrusted result, a non-empty proxy, a first attempt and a status
     * from 400 to 599 other than 404. So 403 is retried through the proxy, while 404 goes to the
     * web view. A status of 0 or below is never handled.
     */
    public boolean handleDownloadError(int statusCode, boolean trusted, String url)
    {
        boolean handled = false;

        String proxyUrl = Settings.Companion.getProxy();

        if (!trusted && proxyUrl != null && !proxyUrl.isEmpty() && statusCode != 404 && _verificationStatus == 0 && statusCode >= 400 && statusCode < 600)
        {
            // Becomes 1, so this retry branch cannot fire again for this verifier, and
            // resumeDownload now proxies the URI.
            _verificationStatus += 1;
            resumeDownload();
            handled = true;
        }
        else if (statusCode > 0)
        {
            // Reported here with errorCode 403, but false is returned so the caller still sets
            // ERROR; the caller's own condition then skips a second report.
            if (trusted && _verifierListener != null && statusCode == 403)
            {
                _downloadData.status = DownloadStatus.DOWNLOAD_STATUS_ERROR;
                _downloadData.errorCode = 403;
                _verifierListener.downloadEnd(_downloadData);
            }
            else if (_webDownloadStarted == false && !trusted)
            {
                _url = url;
                showWebWindow();
                handled = true;
            }
        }

        return handled;
    }
}
