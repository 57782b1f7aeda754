/*
 * Runs an in-app browser that watches navigation for PDF links and imports the files it finds into
 * a collection. Each link the WebView follows passes through shouldStartLoad, which asks
 * WebUriFilters what to do with it. A "check" action pauses the page and queues the URL with its
 * request headers. processDownloadQueue then hands the URL to the Downloads manager, one at a
 * time. The download events come back through _notListener into downloadPdfVerify,
 * downloadProgress and downloadEnd. A found file is either given to a result listener, or hashed,
 * checked against the library and copied into the target collection. _downloadId,
 * _currentDownloadPath, _lastUrl, _doPdfCheck, _blockedForCheck and _webViewClientListenerSet hold
 * the shared state that links these steps.
 */
package com.renvira.mobile.views;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.SecMode;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomRoundedButton;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.downloader.Downloads;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.ItemShare;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.misc.WebUriFilters;
import com.renvira.mobile.popups.PrefsPopup;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class WebDownloadView extends ViewFragment implements View.OnClickListener {
    /**
     * When set, a located PDF goes to this listener id through "verifier:captured", and closing
     * posts "verifier:closed" instead of closing the view.
     */
    private String _resulListenerId;
    private String _titleValue;
    private String _mainUrl;
    private String _suggestedNote;
    private String _refererUri;
    /**
     * Last URL seen by shouldStartLoad or onPageStarted. Share, open and save use it when the
     * WebView reports no URL.
     */
    private String _cachedUrl;
    private String _cachedTitle;
    private String _doi;
    private String _pmid;
    /**
     * Registration id for this download's "download:*" notifications. reset and stop(true) remove
     * it.
     */
    private String _downloadNot;
    /**
     * Id of the download in flight. processDownloadQueue starts nothing while this is non-null,
     * and reset clears it.
     */
    private String _downloadId;
    /**
     * Temp file that the current download writes to and that finalizeDocumentDownload imports. It
     * is deleted before each new download starts.
     */
    private String _currentDownloadPath;
    private boolean _noProxy = false;
    private boolean _rootParent = false;
    private boolean _webImportMode = false;
    private Vector<String> _notifications;
    /**
     * URL that shouldStartLoad let through or queued for a check. shouldOverrideUrlLoading lets
     * one navigation to exactly this URL pass unfiltered, and restartWebView reloads it.
     */
    private String _lastUrl = null;
    /**
     * Headers of the last request seen by shouldOverrideUrlLoading. They are forwarded to the PDF
     * download and reused when the page is reloaded.
     */
    private Map<String,String> _lastHeaders = null;
    /**
     * FIFO of {url, header map, referer} arrays. checkForPdf appends under the vector's monitor,
     * and processDownloadQueue removes the head.
     */
    private final Vector<Object[]> _downloadUrisQueue = new Vector<Object[]>();
    /**
     * Gates the filter actions in shouldStartLoad. It is cleared for history moves, resume and
     * after a blocked check, and set again by onPageStarted and onPageFinished.
     */
    private boolean _doPdfCheck = true;
    /**
     * touchedClose clears this so onSaveInstanceState stops writing WebView state once the user
     * leaves.
     */
    private boolean _saveWebState = true;
    /**
     * URL kept by onPause and reloaded by onResume. It is also set when shouldOverrideUrlLoading
     * throws.
     */
    private String _lastResumeUri = null;
    /**
     * Set after onResume reloads a page. loadComponents skips its initial load and authWithProxy
     * skips its load while this is true.
     */
    private boolean loadStarted = false;
    /**
     * Set by close so a pending finalizeResolving returns before it copies any file.
     */
    private boolean _cancelResolving = false;
    private boolean _destroyViewOnResolve = false;
    /**
     * True while the page is paused for a PDF check started from shouldStartLoad. restartWebView
     * then reloads the held URL with filtering off.
     */
    private boolean _blockedForCheck = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before inflating, so every field is ready when onViewCreated builds
        // the components.
        this.loadFromState(savedInstanceState);
        return inflater.inflate(R.layout.web_download_view, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);

        if(savedInstanceState != null) {
            // Restores the download ids written by onSaveInstanceState, so reset and stop can
            // still release them after recreation.
            _downloadNot = (savedInstanceState.containsKey("_downloadNot")) ? savedInstanceState.getString("_downloadNot") : _downloadNot;
            _downloadId = (savedInstanceState.containsKey("_downloadId")) ? savedInstanceState.getString("_downloadId") : _downloadId;
        }

        this.loadComponents(view, savedInstanceState);
    }

    public void onSaveInstanceState(Bundle bundledState){
        WebView webView = webview();
        // The "webview" flag makes loadComponents restore the saved history instead of loading
        // _mainUrl again.
        if(webView != null && _saveWebState) {
            webView.saveState(bundledState);
            bundledState.putBoolean("webview", true);

            if (_downloadNot != null) {
                bundledState.putString("_downloadNot", _downloadNot);
            }

            if (_downloadId != null) {
                bundledState.putString("_downloadId", _downloadId);
            }
        }

        super.onSaveInstanceState(bundledState);
    }

    protected void loadFromState(Bundle state) {
        Bundle data = this.getArguments();
        if(data != null){
            // Each field keeps its current value when its key is missing from the arguments.
            _mainUrl = (data.containsKey("_mainUrl")) ? data.getString("_mainUrl") : _mainUrl;
            _titleValue = (data.containsKey("_titleValue")) ? data.getString("_titleValue") : _titleValue;
            _rootParent = (data.containsKey("_rootParent")) ? data.getBoolean("_rootParent") : _rootParent;
            _suggestedNote = (data.containsKey("_suggestedNote")) ? data.getString("_suggestedNote") : _suggestedNote;
            _resulListenerId = (data.containsKey("_resulListenerId")) ? data.getString("_resulListenerId") : _resulListenerId;
            _viewId = (data.containsKey("_viewId")) ? data.getString("_viewId") : _viewId;
            _collectionId = (data.containsKey("_collectionId")) ? data.getString("_collectionId") : _collectionId;
            _webImportMode = (data.containsKey("_webImportMode")) ? data.getBoolean("_webImportMode") : _webImportMode;
            _noProxy = (data.containsKey("noProxy")) ? data.getBoolean("noProxy") : _webImportMode;
            // A null or empty collection id falls back to the one derived from the view id.
            if(_collectionId == null || _collectionId.length() == 0){
                _collectionId = ViewTypeImpl.getCollId(_viewId);
            }

            // A "_lastLoadUri" argument replaces _mainUrl, so the view reopens at that address.
            // shouldOverrideUrlLoading passes each allowed URL to saveViewState under this key.
            if(data.containsKey("_lastLoadUri")){
                _mainUrl = data.getString("_lastLoadUri");
            }
        }

        super.loadFromState(state);
    }

    public void onStart(){
        super.onStart();
    }

    public void onDestroy(){
        super.onDestroy();

        _blockedForCheck = false;
        this.stop(true);
    }

    public void updateNotifications(){
        super.updateNotifications();

        // Earlier registrations are dropped first, so the call from each onResume does not stack
        // listeners. The "tool:action" listener for this view id is added only when a collection
        // id is known; otherwise the vector stays empty.
        if(_notifications != null){
            Notifications.defaultNot().removeIds(_notifications);
            _notifications = null;
        }

        _notifications = new Vector<String>();
        if(_collectionId != null) {
            String notId = Notifications.defaultNot().addFor("tool:action", new String[]{_viewId}, _notListener);
            _notifications.add(notId);
        }
    }

    public void onPause(){
        WebView webView = this.webview();
        if(webView != null) {
            // Kept so onResume can reload the page that was showing.
            _lastResumeUri = webView.getUrl();
        }

        View view = this.getView();
        if(view != null) {
            CustomSyncIndicatorView progress = (CustomSyncIndicatorView) view.findViewById(R.id.webdownload_progress);
            if(progress !=null ){
                progress.clear();
            }

            CustomRoundedButton button = (CustomRoundedButton) view.findViewById(R.id.webdownload_progress_button);
            if (button != null) {
               button.clear();
            }
        }

        // Listeners stay off while paused; onResume adds them again through updateNotifications.
        Notifications.defaultNot().removeIds(_notifications);
        _notifications = null;

        super.onPause();

        // Soft input uses pan once this view is paused; onResume switches it to resize while the
        // browser is active.
        MainActivity.main().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void onResume(){
        super.onResume();

        MainActivity.main().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The reload below runs without filter actions until onPageStarted turns checking back on.
        _doPdfCheck = false;

        updateNotifications();

        WebView webView = webview();
        if(_lastResumeUri != null && webView != null) {
            webView.loadUrl(_lastResumeUri);
            loadStarted = true;
        }
    }

    private void loadComponents(View view, Bundle state){
        TextView titleLabel = (TextView) view.findViewById(R.id.webdownload_title);
        if(_titleValue != null) {
            titleLabel.setText(_titleValue);
        }
        else{
            titleLabel.setText("");
        }

        // The font index is passed to Helpers.getFont as it stands; the address label below uses a
        // different index.
        titleLabel.setTypeface(Helpers.getFont(7));

        RCButton menuToggle = (RCButton) view.findViewById(R.id.webdownload_menutoggle);
        if(MainActivity.main().canOpenMenu()) {
            RCStyle.styleToolbarButton(menuToggle, "menu3_regular");
            menuToggle.setOnClickListener(this);
        }
        else{
            menuToggle.setVisibility(View.GONE);
        }

        // Every step below needs a start URL. Without _mainUrl only the title and the menu toggle
        // are set up, and no WebView is configured.
        if(_mainUrl != null){
            TextView addressLabel = (TextView) view.findViewById(R.id.webdownload_address);
            addressLabel.setText(_mainUrl);
            addressLabel.setTypeface(Helpers.getFont(5));

            _collectionId = (_collectionId == null) ? ViewTypeImpl.getCollId(_viewId) : _collectionId;

            this.createWebView(view);

            Button close = (Button) view.findViewById(R.id.webdownload_close);
            close.setOnClickListener(this);
            close.setTypeface(Helpers.getFont(7));

            RCButton addBtn = (RCButton) view.findViewById(R.id.webdownload_tools);
            addBtn.setOnClickListener(this);

            RCButton fwdBtn = (RCButton) view.findViewById(R.id.webdownload_fwd);
            fwdBtn.setOnClickListener(this);

            RCButton backBtn = (RCButton) view.findViewById(R.id.webdownload_back);
            backBtn.setOnClickListener(this);
            // In web-import mode the close button is labelled as save, and onClick routes it to
            // touchedSave.
            if(_webImportMode){
                close.setText(MainActivity.main().getString(R.string.save));
            }
            // Both buttons start disabled. resetNavigationButtons updates them after each page
            // event.
            backBtn.setEnabled(false);
            fwdBtn.setEnabled(false);

            RCStyle.styleNavigationButton(backBtn, "left_regular");
            RCStyle.styleNavigationButton(fwdBtn, "right_regular");
            RCStyle.styleNavigationButton(addBtn, "tools_regular");

            CustomSyncIndicatorView progress = (CustomSyncIndicatorView) view.findViewById(R.id.webdownload_progress);
            progress.setVisibility(View.VISIBLE);
            progress.styleWith("null_solid", "busy_regular", true);

            WebView webView = webview();
            if(webView != null) {
                // Restoring saved state brings back the history and returns early, skipping the
                // fresh load and the cookie setup below.
                if (state != null && state.containsKey("webview") && state.getBoolean("webview")) {
                    webView.restoreState(state);

                    backBtn.setEnabled(webView.canGoBack());
                    fwdBtn.setEnabled(webView.canGoForward());
                    return;
                }

                if (_mainUrl != null && !loadStarted && _mainUrl != null) {
                    webView.loadUrl(_mainUrl);
                    webView.requestFocus();

                    // Cookies, including file-scheme and third-party cookies for this WebView, are
                    // enabled after the first load has been requested.
                    final CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    CookieManager.setAcceptFileSchemeCookies(true);
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
            }
        }
    }

    public void onClick(View sender){
        // Every button routes through here. Exceptions from the handlers are reported and not
        // propagated.
        try {
            if (sender.getId() == R.id.webdownload_menutoggle) {
                MainActivity.main().toggleMenu();
            } else if (sender.getId() == R.id.webdownload_close) {
                if(_webImportMode){
                    touchedSave();
                }
                else {
                    this.touchedClose();
                }

            } else if (sender.getId() == R.id.webdownload_back) {
                this.touchedBack();
            } else if (sender.getId() == R.id.webdownload_fwd) {
                this.touchedFwd();
            } else if (sender.getId() == R.id.webdownload_tools) {
                touchedButtonAction(sender);
            } else if (sender.getId() == R.id.webdownload_progress_button) {
                this.doStopDownloadPdf();
            }
        }
        catch(Exception exc){
            MainActivity.sentryError(exc);
        }
    }

    /**
     * Reattaches the client and resumes timers without loading anything. Clearing _lastUrl makes
     * the next navigation go through the filters again. Callers use it after an import fails, is a
     * duplicate or hits a network error.
     */
    public void resumeNoLoad(){
        WebView webView = this.webview();
        if(webView == null){
            return;
        }

        this.webViewResetListener(true);
        _lastUrl = null;

        this.resetNavigationButtons();
    }

    public static void push(String resource, String viewId, String title, boolean rootParent){
        MainActivity mainActivity = MainActivity.main();
        // An empty viewId activates the active type instead. If that navigation already shows a
        // WebDownloadView, nothing new is pushed.
        mainActivity.activateView((viewId != null && viewId.length() != 0) ? viewId: mainActivity.activeType(),null,null);

        if(mainActivity.navigationFor(viewId).activeView() instanceof WebDownloadView){
            return;
        }

        Bundle data = new Bundle();
        // The resource is passed through the proxy setting before it becomes _mainUrl.
        data.putString("_mainUrl", Settings.Companion.getProxyUri(resource));
        data.putString("_titleValue",title);
        data.putBoolean("_rootParent",rootParent);
        data.putString("_viewId",viewId);

        MainActivity.views().pushView(viewId,WebDownloadView.class,data,true);
    }

    private void clearAll(){
        // Deletes the previous temp file, calls the rotation helper with (0, 0), then drops the
        // download through reset.
        if(_currentDownloadPath != null){
            Helpers.deleteFile(_currentDownloadPath);
        }

        Helpers.setScreenRotationLock(0, 0);

        this.reset();
    }

    private void reset(){
        // Removing the download and clearing _downloadId lets processDownloadQueue start the next
        // queued URL.
        if(_downloadId != null){
            Downloads.defaultManager().remove(_downloadId);
            _downloadId = null;
        }

        if(_downloadNot != null){
            Notifications.defaultNot().removeId(_downloadNot);
            _downloadNot = null;
        }
    }

    /**
     * Handles "tool:action" events for this view and the "download:*" events for the active
     * download. Refresh and stop are posted to the UI thread; the other actions run on the thread
     * that sent the notification.
     */
    protected Notifications.NotificationEntryListener _notListener =
            new Notifications.NotificationEntryListener() {
                @Override
                public void notification(Notifications.NotificationEntry entry, String notName, Object object, HashMap<String, Object> userInfo) {
                    if(notName.equals("tool:action")) {
                        // Each action name matches the second entry of a row built in
                        // touchedButtonAction.
                        String action = (userInfo.containsKey("name")) ? (String)userInfo.get("name") : null;
                        if(action != null && action.equals("viewRefresh:")){
                            MainActivity.main().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebView webView = WebDownloadView.this.webview();
                                    if (webView != null) {
                                        webView.reload();
                                    }
                                }
                            });

                            return;
                        }
                        else if(action != null && action.equals("stopLoad:")){
                            MainActivity.main().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // stop detaches the client, so the client is reattached right
                                    // after to keep browsing working.
                                    WebDownloadView.this.showProgress(false);
                                    WebDownloadView.this.stop(true);
                                    WebDownloadView.this.webViewResetListener(true);
                                }
                            });

                            return;
                        }
                        else if(action != null && action.equals("savePage:")){
                            WebDownloadView.this.touchedSave();

                            return;
                        }
                        else if(action != null && action.equals("useProxy:")){
                            WebView webView = WebDownloadView.this.webview();
                            if(webView != null){
                                String uri  = webView.getUrl();
                                WebDownloadView.this.authWithProxy(uri);
                            }

                            return;
                        }
                        else if(action != null && action.equals("shareURL:")){
                            WebDownloadView.this.touchedShareUri();

                            return;
                        }
                        else if(action != null && action.equals("openURL:")){
                            WebDownloadView.this.touchedOpenUri();

                            return;
                        }
                    }
                    else if(notName.equals("download:start")) {
                        Object result = userInfo.get("result");
                        // download:start is handled only when "result" is a Boolean.
                        if(result != null && result instanceof Boolean) {
                            boolean boolResult = ((Boolean) result).booleanValue();
                            WebDownloadView.this.downloadStart(boolResult);
                            return;
                        }
                    }
                    else if(notName.equals("download:end")) {
                        // Requires userInfo to carry a Boolean "result" and "trusted", Integer
                        // "statusCode" and "errorCode", and a String "url".
                        boolean boolResult = ((Boolean) userInfo.get("result")).booleanValue();
                        String url = (String) userInfo.get("url");
                        Integer statusCode = (Integer) userInfo.get("statusCode");
                        Integer errorCode = (Integer) userInfo.get("errorCode");
                        boolean trusted = ((Boolean) userInfo.get("trusted")).booleanValue();

                        WebDownloadView.this.downloadEnd(boolResult, statusCode.intValue(), errorCode.intValue(), trusted, url);
                    }
                    else if(notName.equals("download:progress")) {
                        // Progress payloads carry Float kilobyte values and a Boolean "first".
                        float currentKb = ((Float) userInfo.get("currentKb")).floatValue();
                        float maxKb = ((Float) userInfo.get("maxKb")).floatValue();
                        float kbytes = ((Float) userInfo.get("kbytes")).floatValue();
                        boolean first = ((Boolean) userInfo.get("first")).booleanValue();

                        WebDownloadView.this.downloadProgress(currentKb, maxKb, first, kbytes);
                    }
                    else if(notName.equals("download:pdfverify")) {
                        // A verify result reports whether the downloaded URL is a PDF.
                        boolean boolResult = ((Boolean) userInfo.get("result")).booleanValue();
                        String url = (String) userInfo.get("url");

                        WebDownloadView.this.downloadPdfVerify(boolResult, url);
                    }
                }
            };

    private void downloadStart(boolean boolResult){
    }

    private boolean checkForPdf(String url, Map<String,String> headers){
        // Any earlier download is cancelled and its file deleted before the new URL is queued. The
        // temp path set here is replaced again when the queue item starts.
        this.clearAll();
        _currentDownloadPath = PdfDocManager.defaultManager().getTempDownloadPath();

        // A null URL returns false, and shouldStartLoad then lets the page load normally.
        if(url == null){
            return false;
        }

        // A null referer becomes "", so queue entries always hold a string; processDownloadQueue
        // adds no Referer header when it is empty.
        if(_refererUri == null) {
            _refererUri = "";
        }

        Object[] params = new Object[]{url,(headers == null) ? new HashMap<>() : headers, _refererUri };
        synchronized (_downloadUrisQueue) {
            _downloadUrisQueue.add(params);
        }
        this.processDownloadQueue();

        return true;
    }

    private void removeDownloadProg(){
        this.showProgressBar(false);
    }

    public void downloadPdfVerify(boolean result, String url){
        // Verify events are ignored when no download is active or it has no temp path.
        if(url == null || _currentDownloadPath == null || _downloadId == null){
            return;
        }

        Helpers.log("web"," downloadPdfVerify "+result+" "+url);

        if(result) {
            // With a result listener the task id, URL and temp path go to that listener. Clearing
            // _downloadId means later reset calls leave that download in the manager.
            if (_resulListenerId != null && _downloadId != null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("task", _downloadId);
                params.put("url", url);
                params.put("path", _currentDownloadPath);
                Notifications.defaultNot().notify("verifier:captured", _resulListenerId, params);
                _downloadId = null;

                Helpers.setScreenRotationLock(0, 0);
                RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.PDF_LOCATED,"Item View","pdf_location_status","completed");
            } else {
                // Without a listener the page stays stopped and the progress overlay is shown, and
                // the import happens in downloadEnd.
                this.stop(false);
                this.webViewResetListener(true);
                this.showDownloadProgress();
            }
        }
        else{
            // Not a PDF: the next queued candidate is tried, or browsing resumes when the queue is
            // empty.
            this.processDownloadQueue();
        }
    }

    private void downloadProgress(float currentKb, float maxKb, boolean first, float kbytes){
        // Example: 512 of 2048 KB gives 0.25. A negative maxKb gives a negative ratio, which is
        // clamped to 0, and a zero maxKb with progress made gives Infinity, which is clamped to 1.
        float progress = currentKb / maxKb;
        if(progress < 0.0f){
            progress = 0.0f;
        }
        else if(progress > 1.0f){
            progress = 1.0f;
        }

        View view = this.getView();
        if(view == null){
            return;
        }

        CustomRoundedButton button = (CustomRoundedButton) view.findViewById(R.id.webdownload_progress_button);
        button.setProgressValue(progress);
    }

    private void downloadEnd(boolean result, int statusCode, int errorCode, boolean trusted, String url){
        // reset runs first, so _downloadId is null and processDownloadQueue can move on after a
        // failure.
        this.reset();

        Helpers.log("web"," downloadEnd "+result+" "+statusCode+" "+url);

        if(result){
            this.finalizeDocumentDownload(_currentDownloadPath, url);
            return;
        }

        // A negative status means no HTTP response arrived. Timeout and connection errors end the
        // search with an alert instead of trying the next URL.
        if(statusCode < 0 && Helpers.isTimeoutError(errorCode)){
            this.removeDownloadProg();
            Helpers.showAlert(R.string.network_general_message, R.string.network_general_title);
            this.resumeNoLoad();
            Helpers.setScreenRotationLock(0, 0);
            return;
        }

        if(statusCode < 0 && Helpers.isConnectionError(errorCode)){
            this.removeDownloadProg();
            Helpers.showAlert(R.string.connection_general_message, R.string.connection_general_title);
            this.resumeNoLoad();
            Helpers.setScreenRotationLock(0, 0);
            return;
        }

        // Any other failure, such as an HTTP error status, falls through to the next queued URL.
        this.processDownloadQueue();
    }

    private void processDownloadQueue(){
        Helpers.log("web","processDownloadQueue 1");
        // Returning while an id is set keeps downloads sequential; downloadEnd or
        // downloadPdfVerify continue the queue later.
        if(_downloadId != null){
            return;
        }

        synchronized (_downloadUrisQueue) {
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty queue means every candidate was tried, so the WebView is reattached
                    // and reloaded.
                    if(_downloadUrisQueue.size() == 0){
                        Helpers.log("web","processDownloadQueue 2");
                        WebDownloadView.this.restartWebView();
                        return;
                    }

                    // The head is taken and removed, so URLs are tried in the order checkForPdf
                    // queued them.
                    Object[] params = _downloadUrisQueue.get(0);
                    _downloadUrisQueue.remove(0);

                    String url = (String) params[0];
                    Helpers.log("web","processDownloadQueue 3 "+url);
                    Map<String,String> headers = (Map<String,String>) params[1];
                    String referer = (String) params[2];

                    if(_currentDownloadPath != null){
                        Helpers.deleteFile(_currentDownloadPath);
                    }
                    _currentDownloadPath = PdfDocManager.defaultManager().getTempDownloadPath();

                    // Drops any stale download or notification before a new id is stored.
                    WebDownloadView.this.reset();

                    Downloads.DownloadInfo info = new Downloads.DownloadInfo();
                    info.downloadUrl = url;
                    info.downloadPath = _currentDownloadPath;
                    info.size = 0L;
                    info.referer = referer;

                    // copy the non-empty request headers of the intercepted request
                    if(headers != null && headers.size() > 0){
                        for(String key : headers.keySet()){
                            if(key == null || headers.get(key).length() <= 0){
                                continue;
                            }
                            info.headers.put(key, headers.get(key));
                        }
                    }

                    // The Referer, Accept and Accept-Encoding entries are put after the copied
                    // headers, so they replace any request values with the same keys.
                    if(referer != null && referer.length() > 0){
                        info.headers.put("Referer", referer);
                    }
                    info.headers.put("Accept", "application/pdf");
                    info.headers.put("Accept-Encoding", "*");

                    // The "download:*" registration keyed by the new id delivers that download's
                    // events to _notListener.
                    _downloadId = Downloads.defaultManager().add(info, Downloads.DOWNLOAD_PDF);
                    if(_downloadId != null){
                        _downloadNot = Notifications.defaultNot().addFor("download:*", new String[]{_downloadId}, _notListener);
                    }

                    // The rotation helper is called with (1, 1) while a download runs; the stop,
                    // error and verify paths call it with (0, 0).
                    Helpers.setScreenRotationLock(1, 1);
                }
            });
        }
    }

    private void restartWebView(){
        // Nothing happens if the client is still attached, so only a check that detached it leads
        // to a reload.
        if(_webViewClientListenerSet){
            return;
        }

        this.webViewResetListener(true);

        // After a blocked check, the held URL is reloaded with checking off, so the filters are
        // not applied again until onPageStarted sets the flag.
        if(_blockedForCheck){
            _webViewClientListenerSet = true;
            _blockedForCheck = false;

            if(_lastUrl != null) {
                WebView webView = this.webview();
                if (webView != null) {
                    if (_lastHeaders != null) {
                        webView.loadUrl(_lastUrl, _lastHeaders);
                    } else {
                        webView.loadUrl(_lastUrl);
                    }
                }
            }

            _doPdfCheck = false;
            return;
        }

        // Without a block, the last URL is reloaded with checking left on.
        if(_lastUrl != null) {
            WebView webView = this.webview();
            if (webView != null) {
                if (_lastHeaders != null) {
                    webView.loadUrl(_lastUrl, _lastHeaders);
                } else {
                    webView.loadUrl(_lastUrl);
                }
            }
        }

        _webViewClientListenerSet = true;
        _doPdfCheck = true;
    }

    private void showDownloadProgress(){
        this.showProgressBar(true);
    }

    private void showProgressBar(boolean show){
        View view = this.getView();
        if(view == null){
            return;
        }

        MainActivity mainActivity = MainActivity.main();
        if(show) {
            // Shows the overlay and turns the stop button into a downloading indicator. Its click
            // goes to doStopDownloadPdf through onClick.
            RelativeLayout progressOverlay = (RelativeLayout) view.findViewById(R.id.webdownload_progress_overlay);
            if(progressOverlay != null){
                progressOverlay.setVisibility(View.VISIBLE);
            }

            CustomRoundedButton button = (CustomRoundedButton) view.findViewById(R.id.webdownload_progress_button);
            if (button != null) {
                RCStyle.styleActionButton(button, "search_regular", true);
                button.setVisibility(View.VISIBLE);
                // A small non-zero start value that downloadProgress replaces.
                button.setProgressValue(0.01);
                button.startAnimate();
                button.setOnClickListener(this);
                button.setText(R.string.detail_downloading);
            }
        }
        else{
            // Hiding only stops the animation; the button keeps its last progress value.
            RelativeLayout progressOverlay = (RelativeLayout) view.findViewById(R.id.webdownload_progress_overlay);
            if(progressOverlay != null){
                progressOverlay.setVisibility(View.GONE);
            }

            CustomRoundedButton button = (CustomRoundedButton) view.findViewById(R.id.webdownload_progress_button);
            if (button != null) {
                button.stopAnimate();
            }
        }
    }

    private void setProgressValue(long total, long maximum){
        MainActivity mainActivity = MainActivity.main();
        CustomRoundedButton button = (CustomRoundedButton) mainActivity.findViewById(R.id.webdownload_progress_button);
        if (button != null) {
            // A maximum of -1 stands for an unknown total and shows half. Otherwise the fraction
            // is total / maximum, for example 300 of 1200 gives 0.25.
            if(maximum == -1){
                button.setProgressValue(0.5d);
            }
            else {
                button.setProgressValue(total / (float) maximum);
            }
        }
    }

    public void finalizeDocumentDownload(String path, String downloadUri){
        // The SHA-256 of the file identifies the document; with no hash nothing is imported.
        String sha = Helpers.sha256ForFile(path);
        if (sha == null || sha.length() == 0) {
            return;
        }

        // Check for existing item
        this.removeDownloadProg();

        // Ids starting with "search" or "recom", and a null id, are checked against the user's own
        // library; any other id against that collection. A match resumes browsing without
        // importing.
        if(_collectionId == null || _collectionId.startsWith("search") || _collectionId.startsWith("recom")){
            boolean inLibrary = PdfDocManager.defaultManager().fileInLibrary(sha, path, Settings.Companion.getUserId(), true);
            if(inLibrary){
                this.resumeNoLoad();
                return;
            }
        }
        else{
            boolean inLibrary = PdfDocManager.defaultManager().fileInLibrary(sha, path, _collectionId, true);
            if(inLibrary){
                this.resumeNoLoad();
                return;
            }
        }

        this.finalizeResolving(true,null, sha, downloadUri, path);
    }

    private void finalizeResolving(boolean result,RCJSONObject pdfdata, final String sha, final String downloadUri, final String filePath) {
        // close sets _cancelResolving, so an import that is still pending is abandoned.
        if(_cancelResolving){
            return;
        }

        if(sha == null || sha.length() == 0) {
            return;
        }

        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // pdfinfo starts from pdfdata or an empty object. A download URL is stored only
                // when it starts with "http", so the "" passed by importLocalUri adds none.
                RCJSONObject pdfinfo = (pdfdata == null) ? new RCJSONObject() : pdfdata;
                if(downloadUri != null && downloadUri.startsWith("http")) {
                    pdfinfo.putObject("url",downloadUri);
                }

                String title = currentPageTitle();
                // Metadata is read from _currentDownloadPath, not from filePath; the two are equal
                // on every caller's path here.
                RCJSONObject pdfInfo = PdfDocObject.infoFromFile(_currentDownloadPath,sha,title);
                pdfinfo.addEntriesFromDictionary(pdfInfo);

                RCJSONObject flags = new RCJSONObject();
                flags.setObjectForKey(new Boolean(true),"allowView");
                flags.setObjectForKey(new Boolean(true),"allowAddFile");

                // Uses the same collection rule as finalizeDocumentDownload, so the copy goes
                // where the duplicate check looked.
                String collectionId = (_collectionId == null || _collectionId.startsWith("search") || _collectionId.startsWith("recom")) ?  Settings.Companion.getUserId() : _collectionId;
                PdfDocManager.defaultManager().copyFile(filePath, pdfinfo, collectionId, flags, new PdfDocManager.ActionListener() {
                    @Override
                    public void completed(boolean result, String sha) {
                        // A failed copy either pops to the collection root and destroys this view,
                        // when _destroyViewOnResolve is set, or just resumes browsing.
                        if(!result){
                            if(_destroyViewOnResolve){
                                MainActivity mainActivity = MainActivity.main();

                                mainActivity.popToRoot(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection),false);
                                MainActivity.views().destroyView(_viewId,ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection));
                            }
                            else {
                                WebDownloadView.this.resumeNoLoad();
                            }

                            return;
                        }

                        // On success the target collection is told to reload ("clear" true), and
                        // the collection view opens at the new item's hash.
                        if(sha != null && sha.length() > 0) {
                            HashMap<String, Object> userInfo = new HashMap<String, Object>();
                            userInfo.put("clear", new Boolean(true));
                            Notifications.defaultNot().notify("collection:items", (_collectionId != null && !_collectionId.startsWith("search") && !_collectionId.startsWith("recom")) ?  _collectionId : Settings.Companion.getUserId(), userInfo);

                            MainActivity mainActivity = MainActivity.main();
                            mainActivity.popToRoot(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection),false);
                            MainActivity.main().activateView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection), sha, null);
                        }
                    }
                });
            }
        });
    }

    private void parseSearchQuery(String url){
        // For Google Scholar URLs, the first "q=" value becomes the menu title. Example:
        // "...scholar?q=deep+learning&hl=en" gives "deep learning". Plus signs become spaces, but
        // percent escapes are not decoded.
        if(url.startsWith("http://scholar.google.com") || url.startsWith("https://scholar.google.com")){
            String qQuery = "q=";

            int qIndex = url.indexOf(qQuery);
            // Requires at least one character after "q=".
            if(qIndex >= 0 && qIndex+qQuery.length() < url.length()){
                String trailing = url.substring(qIndex+qQuery.length());
                int trailIndex = trailing.indexOf("&");
                if(trailIndex >= 0){
                    trailing = trailing.substring(0,trailIndex);
                }
                trailing = trailing.replace("+"," ");

                MainActivity mainActivity = MainActivity.main();
                mainActivity.updateMenuTitle(trailing,_viewId);
            }
        }
    }

    private void touchedSave(){
        // Saves the current page as a reference, not a PDF, under the page title and the
        // proxy-free URL, with _suggestedNote attached.
        String title = this.currentPageTitle();
        String location = null;
        WebView webView = this.webview();
        if(webView != null) {
            location = webView.getUrl();
        }
        if(location == null || location.length()==0){
            location = _cachedUrl;
        }

        if(location != null && location.length() > 0){
            location = Helpers.removeProxy(location);

            PdfDocManager.defaultManager().addReferenceWithTitle(title,location,_suggestedNote);
        }
    }

    private void touchedClose(){
        // Stops later state saves. With a result listener it only notifies that listener and
        // records a failed metric; the view itself is not closed here.
        _saveWebState = false;

        if(_resulListenerId != null){
            Notifications.defaultNot().notify("verifier:closed",_resulListenerId,null);

            RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.PDF_LOCATED,"Item View","pdf_location_status","failed");
        }
        else{
            this.close();
        }
    }

    private void touchedBack(){
        WebView webView = this.webview();

        if(webView != null){
            if(webView.canGoBack()){
                webView.goBack();
                // Clears checking before the history move starts; onPageStarted sets it again for
                // the new page.
                _doPdfCheck = false;
            }
        }
    }

    private void touchedFwd(){
        WebView webView = this.webview();

        if(webView != null){
            if(webView.canGoForward()){
                webView.goForward();
                _doPdfCheck = false;
            }
        }
    }

    private void showProgress(boolean show){
        View view = this.getView();
        if(view == null){
            return;
        }

        CustomSyncIndicatorView progress  =(CustomSyncIndicatorView) view.findViewById(R.id.webdownload_progress);
        if(show){
            // Starts or stops the small page-load indicator, unlike the download overlay in
            // showProgressBar.
            progress.startAnimate();
        }
        else{
            progress.stopAnimate();
        }
    }

    /**
     * Returns true to let the WebView load the URI and false to cancel it. Each case that returns
     * false either reloads elsewhere or shows UI.
     */
    private boolean shouldStartLoad(Uri uri){
        _cachedUrl = uri.toString();

        // When plain HTTP is blocked, the navigation is cancelled and the https form is loaded
        // through a posted Handler runnable instead.
        if(SecMode.httpBlocked() && _cachedUrl.startsWith("http://")){
            _cachedUrl = _cachedUrl.replace("http://","https://");

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    WebView webView =  WebDownloadView.this.webview();
                    if(webView != null) {
                        webView.loadUrl(_cachedUrl);

                        View view = WebDownloadView.this.getView();

                        TextView addressLabel = (TextView) view.findViewById(R.id.webdownload_address);
                        addressLabel.setText(_cachedUrl);

                    }
                }
            }, (long)0.1f*1000);


            return false;
        }

        final RCJSONObject pdfFilterInfo = WebUriFilters.filters().getActionForURL(uri,_collectionId);
        // Filter actions apply only while checking is on and the filter returns a non-empty
        // object.
        if(_doPdfCheck && pdfFilterInfo != null && pdfFilterInfo.length() != 0) {
            final String action = pdfFilterInfo.stringForKey("action");
            final String url = pdfFilterInfo.stringForKey("url");
            // A filter object without an action lets the load go ahead.
            if(action == null){
                return true;
            }
            else if(action.equals("redirect")){
                // A redirect cancels this navigation and loads the filter's URL from a posted
                // runnable; with no URL it just cancels.
                if(url != null) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            WebView webView =  WebDownloadView.this.webview();
                            if(webView != null) {
                                webView.loadUrl(url);

                                View view = WebDownloadView.this.getView();
                                if(view != null) {
                                    TextView addressLabel = (TextView) view.findViewById(R.id.webdownload_address);
                                    addressLabel.setText(url);
                                }
                            }
                        }
                    }, (long)0.1f*1000);

                }

                return false;
            }
            else if(action.equals("load")){
                // Storing the URL lets shouldOverrideUrlLoading allow the next navigation to
                // exactly this address without filtering.
                _lastUrl = url;
                return true;
            }
            else if(action.equals("check")){
                // Detaching the client stops the page while the candidate PDF downloads. When it
                // is queued, the page is marked blocked and timers paused until restartWebView
                // resumes it.
                _lastUrl  = url;
                this.webViewResetListener(false);
                this.showProgress(true);
                if(this.checkForPdf(_lastUrl, _lastHeaders))
                {
                    _blockedForCheck = true;
                    WebView webView = this.webview();
                    if(webView != null) {
                        webView.pauseTimers();
                    }

                    return false;
                }

                return true;
            }
            else if(action.equals("checkout")) {
                // For "checkout", a dialog offers to email the filter URL to the user's own
                // address, and the navigation is cancelled.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
                builder.setTitle(R.string.rcaccess_title)
                        .setCancelable(false)
                        .setMessage(R.string.rcaccess_message)
                        .setPositiveButton(getString(R.string.rcaccess_email), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String email = Settings.Companion.getUserEmail();
                                String subject = MainActivity.main().getString(R.string.rcaccess_subject);
                                String body = String.format(Locale.ENGLISH, "\n%s\n", url);
                                MainActivity.main().displayMailComposerTo(email, subject, body, "", null);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.rcaccess_dismiss), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

                return false;
            }
            else if(action.equals("cancel")){
                // "cancel" lets the navigation proceed.
                return true;
            }
            else if(action.equals("rcaccess")){
                // "rcaccess" passes the URL to displaySendLink and cancels the navigation.
                MainActivity.main().displaySendLink(url);

                return false;
            }
            else{
                // Any other action shows the filter URL in the address bar and keeps it as the
                // referer for later downloads, then allows the load.
                View view = this.getView();
                TextView addressLabel = (TextView) view.findViewById(R.id.webdownload_address);
                addressLabel.setText(url);

                _refererUri = url;
            }
        }

        return true;
    }

    /**
     * True while _webViewClientListener is attached; webViewResetListener keeps it in step.
     */
    boolean _webViewClientListenerSet = false;

    /**
     * Drives the spinner, the address bar, the navigation buttons and the PDF filtering while the
     * client is attached; detaching it suspends all of these.
     */
    WebViewClient _webViewClientListener = new WebViewClient(){
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
            if(error == null){
                return;
            }

            // The request-based overload forwards to the int-code overload, so both report errors
            // the same way.
            this.onReceivedError(view,error.getErrorCode(),error.getDescription().toString(),request.getUrl().toString());
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            WebDownloadView.this.showProgress(false);
            WebDownloadView.this.resetNavigationButtons();

            // The error codes are compared as plain numbers. Code -16 only hides the spinner and
            // shows no alert.
            if(errorCode == -16){
                WebDownloadView.this.showProgress(false);
                return;
            }

            // With a result listener, code -1 shows no alert. Without one, every code not matched
            // above gets the server-error alert.
            if(WebDownloadView.this._resulListenerId != null){
                Helpers.log("webview","error = "+description + " " + errorCode);

                if (errorCode == -2) {
                    String errText = MainActivity.main().getString(R.string.error_gettingdoc_webserver);

                    Helpers.showAlert(errText, null);
                }
                else if (errorCode == -6
                        || errorCode == -8
                        || errorCode == -7
                        || errorCode == -11
                        || errorCode == -15) {

                    Helpers.showAlert(R.string.error_gettingdoc_connection, R.string.error_gettingdoc_connection_title);
                }
                else if (errorCode != -1) {
                    Helpers.showAlert(R.string.error_gettingdoc_server3, R.string.error_gettingdoc_server_title);
                }

                WebDownloadView.this.showProgress(false);
            }
            else {
                if (errorCode == -2) {
                    String errText = MainActivity.main().getString(R.string.error_gettingdoc_webserver);

                    Helpers.showAlert(errText, null);
                } else if (errorCode == -6
                        || errorCode == -8
                        || errorCode == -7
                        || errorCode == -11
                        || errorCode == -15) {

                    Helpers.showAlert(R.string.error_gettingdoc_connection, R.string.error_gettingdoc_connection_title);
                } else {
                    Helpers.showAlert(R.string.error_gettingdoc_server3, R.string.error_gettingdoc_server_title);
                }

                WebDownloadView.this.showProgress(false);
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon){
            WebDownloadView.this.showProgress(true);
            // Each new page turns checking on and refreshes the address bar and navigation
            // buttons.
            WebDownloadView.this._doPdfCheck = true;

            View vw = WebDownloadView.this.getView();
            if(vw != null) {
                TextView addressLabel = (TextView) vw.findViewById(R.id.webdownload_address);
                if (addressLabel != null) {
                    addressLabel.setText(url);
                }

                WebDownloadView.this.resetNavigationButtons();
            }

            WebView webView = WebDownloadView.this.webview();
            if(webView != null) {
                // Records the WebView's own URL, which may differ from the URL argument.
                WebDownloadView.this._cachedUrl = webView.getUrl();
            }
        }

        public void onPageFinished(WebView view, String url){
            WebDownloadView.this.showProgress(false);

            MainActivity mainActivity = MainActivity.main();
            TextView addressLabel = (TextView) mainActivity.findViewById(R.id.webdownload_address);
            if(addressLabel != null) {
                addressLabel.setText(url);
            }
            WebDownloadView.this.resetNavigationButtons();

            // Search pages update the menu title from their query.
            WebDownloadView.this.parseSearchQuery(url);

            WebDownloadView.this._doPdfCheck = true;
        }

        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            String lastUri = request.getUrl().toString();
            // Headers are stored before filtering, so a "check" can forward them to the download.
            _lastHeaders = request.getRequestHeaders();

            if(lastUri != null) {
                return this.shouldOverrideUrlLoading(view, lastUri);
            }

            return true;
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Uri uri = Uri.parse(url);
                // A URL equal to _lastUrl passes once and clears it, so a filtered or reloaded URL
                // is not filtered twice.
                if (_lastUrl != null && _lastUrl.equals(url)) {
                    _lastUrl = null;
                    return false;
                }

                boolean shouldLoad = WebDownloadView.this.shouldStartLoad(uri);
                Helpers.log("protocol", "shouldOverrideUrlLoading load  " + shouldLoad + " " + url);

                if(shouldLoad){
                    // Each allowed URL is saved as "_lastLoadUri", which loadFromState uses to
                    // reopen the view there.
                    WebDownloadView.this.saveViewState("_lastLoadUri",url);
                }

                // The result is inverted because returning false tells the WebView to handle the
                // load itself.
                return shouldLoad == false;
            }
            catch(Exception exc){
                // On a parse or filter exception the URL is kept for resume, and the WebView loads
                // it.
                MainActivity.sentryError(exc);

                Helpers.log("protocol", "shouldOverrideUrlLoading pdf OK1\t " + url);
                _lastResumeUri = url;
            }

            return false;
        }

        public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request){
            // Runs off the UI thread for every resource request. Only URLs ending in ".pdf" are
            // filtered, and a "check" posts checkForPdf to the UI thread.
            try {
                String uri = request.getUrl().toString();
                if (uri.endsWith(".pdf")) {
                    if(SecMode.httpBlocked() && uri.startsWith("http://")){
                        uri = uri.replace("http://","https://");
                    }

                    RCJSONObject pdfFilterInfo = WebUriFilters.filters().getActionForUrl(uri,_collectionId);
                    if(pdfFilterInfo != null && pdfFilterInfo.length() != 0) {
                        String action = pdfFilterInfo.stringForKey("action");
                        String url = pdfFilterInfo.stringForKey("url");
                        if(action == null){
                            return null;
                        }

                        if(action.equals("check")){
                            final String checkUrl = url;
                            final Map<String,String> checkHeaders = request.getRequestHeaders();
                            MainActivity.main().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebDownloadView.this.checkForPdf(checkUrl, checkHeaders);
                                }
                            });
                        }
                    }
                }
            }
            catch(Exception exc){

            }

            // Returning null always leaves the request to the WebView; exceptions are swallowed.
            return null;
        }
    };

    protected WebView webview(){
        View view = this.getView();
        if(view != null){
            // Null before the view is created or after it is destroyed, so every caller checks for
            // null.
            return (WebView) view.findViewById(R.id.webdownload_webview);
        }

        return null;
    }

    public void pause(boolean wasActive){
        try {
            WebView webView = this.webview();
            if (webView != null) {
                webView.pauseTimers();
            }

            // When the view was active, checking is switched off until the next page start.
            if(wasActive){
                if(_doPdfCheck){
                    _doPdfCheck = false;
                }
            }

            this.resetNavigationButtons();

            this.showProgress(false);
        }
        catch(Exception exc){

        }
    }

    public void stop(boolean resetNots){
        // The download's notification is removed only when resetNots is set; the download itself
        // stays in the manager until reset. Detaching the client also stops loading.
        if(_downloadNot != null && resetNots) {
            Notifications.defaultNot().removeId(_downloadNot);
            _downloadNot = null;
        }

        _blockedForCheck = false;
        _lastUrl = null;
        _doPdfCheck = false;

        try {
            this.webViewResetListener(false);
        }catch(Exception exc){}
    }

    private void touchedButtonAction(View sender){
        // Each row's second entry is the action name that _notListener handles under
        // "tool:action".
        Vector<String[]> names = new Vector<String[]>();
        names.add(new String[]{"","viewRefresh:","sync_regular","web_reload","NO"});
        names.add(new String[]{"","stopLoad:","stop_regular","web_stop","NO"});
        // Save is offered only in collections whose id starts with "search" or "recom" and that
        // allow changes.
        if((_collectionId.startsWith("search") || _collectionId.startsWith("recom"))) {
            if(PdfDocManager.defaultManager().isChangeAllowed(_collectionId,false)) {
                names.add(new String[]{"", "savePage:", "copy_regular", "web_save", "YES"});
            }
        }
        names.add(new String[]{"","shareURL:","share_regular","web_share","NO"});
        names.add(new String[]{"","openURL:","globe_regular","web_open","NO"});

        // The proxy entry appears only when a proxy is configured.
        String proxy = Settings.Companion.getProxy();
        if(proxy != null && proxy.length() > 0) {
            names.add(new String[]{"", "useProxy:", "login_regular", "web_proxy", "NO"});
        }

        PrefsPopup popup = new PrefsPopup();
        popup.show(sender, 2, names,this.viewId());
    }

    private void authWithProxy(final String url){
        if(url != null){
            _noProxy = false;

            // The page reloads through the proxy form of its URL after a 100 ms delay on the
            // WebView, unless loadStarted is set.
            final String proxiedUrl = Settings.Companion.getProxyUri(url);

            final WebView wv = WebDownloadView.this.webview();
            if(wv != null){
                wv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!loadStarted) {
                            if (proxiedUrl != null) {
                                wv.loadUrl(proxiedUrl);
                                wv.requestFocus();

                                WebDownloadView.this.webViewResetListener(true);

                                final CookieManager cookieManager = CookieManager.getInstance();
                                cookieManager.setAcceptCookie(true);
                            }
                        }
                    }
                }, 100);


            }
        }
    }

    private void webViewResetListener(boolean setListener){
        WebView webView = this.webview();
        if(webView == null){
            return;
        }

        // Attaching also resumes timers. Detaching pauses timers and stops loading; WebView timers
        // are shared by every WebView in the process.
        if(setListener){
            webView.setWebViewClient(_webViewClientListener);
            webView.resumeTimers();
            _webViewClientListenerSet = true;
        }
        else{
            webView.setWebViewClient(null);
            webView.pauseTimers();
            webView.stopLoading();
            _webViewClientListenerSet = false;
        }
    }

    private void touchedShareUri(){
        if(_cachedUrl != null) {
            // Uses the cached URL without its proxy part; nothing happens before any URL has been
            // seen.
            String url = Helpers.removeProxy(_cachedUrl);
            if(url != null) {
                ItemShare.shareUrl(url, this.currentPageTitle());
            }
        }
    }

    private void touchedOpenUri(){
        if(_cachedUrl != null) {
            String url = Helpers.removeProxy(_cachedUrl);
            if(url != null) {
                MainActivity.openWebApp(url);
            }
        }
    }

    private void resetNavigationButtons(){
        WebView webView = this.webview();
        if(webView == null){
            return;
        }

        // canGoBack is reused for the back button's state. The forward button also gets 0.5 alpha
        // when it has no history.
        boolean backEnabled = webView.canGoBack();

        RCButton backBtn = (RCButton) this.getView().findViewById(R.id.webdownload_back);
        backBtn.setEnabled(backEnabled);
        RCStyle.styleNavigationButton(backBtn, "left_regular",backEnabled);
        backBtn.setOnClickListener(this);


        backEnabled = webView.canGoForward();

        RCButton fwdBtn = (RCButton) this.getView().findViewById(R.id.webdownload_fwd);
        fwdBtn.setEnabled(webView.canGoForward());
        fwdBtn.setAlpha((backEnabled) ? 1.0f : 0.5f);
        RCStyle.styleNavigationButton(fwdBtn, "right_regular",backEnabled);
        fwdBtn.setOnClickListener(this);
    }

    public boolean isViewValid(){
        // The view counts as valid only with a non-empty start URL.
        if(_mainUrl != null && _mainUrl.length() > 0){
            return true;
        }

        return false;
    }

    public boolean onKeyBack(){
        // Back always closes or notifies the listener; it never moves back in the web history.
        this.touchedClose();

        return true;
    }

    private void doStopDownloadPdf(){
        // Called from the progress button: it cancels the download, hides both indicators and
        // evaluates a script in the page.
        this.stopDownloadPdf();
        this.addRefresh();
    }

    private void stopDownloadPdf(){
        this.reset();
        Helpers.setScreenRotationLock(0, 0);

        this.removeDownloadProg();

        this.showProgress(false);
    }

    private void importLocalUri(String path){
        // Imports a file already on disk. The path is stored first, because finalizeResolving
        // reads metadata from _currentDownloadPath. The empty URL means no "url" is recorded.
        _currentDownloadPath = path;
        if(!Helpers.fileExists(path)){
            return;
        }

        this.showDownloadProgress();
        this.finalizeDocumentDownload(path, "");
    }

    private void addRefresh(){
        WebView webView = this.webview();
        if(webView != null) {
            webView.evaluateJavascript("document.getElementsByTagName('body')[0].innerHTML", null);
        }
    }

    public void close(){
        // The order matters: the download is cancelled and the listener dropped before stop, and
        // _cancelResolving blocks any import still pending.
        _blockedForCheck = false;
        this.stopDownloadPdf();
        _resulListenerId = null;

        this.stop(true);
        _cancelResolving = true;

        // A view pushed as a child is popped; a root view is destroyed instead.
        if(_rootParent == false) {
            MainActivity mainActivity = MainActivity.main();

            mainActivity.popViewController(_viewId,true);
        }
        else{
            MainActivity.views().destroyView(_viewId,"");
        }
    }

    public String currentPageTitle(){
        // The title falls back from the WebView title to the last received title, then to the
        // title argument, then to "Imported Webpage". A missing WebView returns that literal at
        // once.
        WebView webView = this.webview();
        if(webView == null){
            return "Imported Webpage";
        }

        String pageTitle = webView.getTitle();
        if(pageTitle == null || pageTitle.length()==0){
            pageTitle = _cachedTitle;
        }

        if(pageTitle == null || pageTitle.length()==0){
            pageTitle = _titleValue;
        }

        if(pageTitle == null || pageTitle.length()==0){
            return "Imported Webpage";
        }

        return pageTitle;
    }

    private void createWebView(View parent){
        WebView webView = (WebView)parent.findViewById(R.id.webdownload_webview);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        try {
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        catch(Exception exc){

        }

        webView.setBackgroundColor(MainActivity.context().getResources().getColor(R.color.RENVIRA_COLOR_LIGHTESTGRAY));
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        // With caching off and the cache cleared, every page is fetched from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setDomStorageEnabled(true);

        webView.clearCache(true);

        // The chrome client only records received titles for currentPageTitle.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return super.onConsoleMessage(cm);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                _cachedTitle = title;
            }
        });
        // The navigation client is attached last, after all settings are in place.
        webViewResetListener(true);
    }

    public void setCollectionId(String collId){
        _collectionId = collId;
    }

    protected void releaseView(){
        // Hides the overlay and cancels any download before the base class releases the view.
        this.removeDownloadProg();
        this.reset();

        super.releaseView();
    }
}
