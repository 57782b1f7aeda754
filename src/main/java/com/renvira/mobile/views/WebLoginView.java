/*
 * Hosts a login page in a WebView and turns a successful web login into a stored auth key for the
 * app. The login and redirect URLs come from Settings, and a toolbar star toggles a
 * manual-redirect variant of the login URL, which reloads the page. Each navigation passes through
 * the WebViewClient. Once a URL begins with the redirect prefix, the auth token is taken from its
 * query, stored, and a user-details request is started. When that request succeeds the user is
 * marked logged in and the screen closes; failures show a dialog whose button reloads the login
 * page.
 */
package com.renvira.mobile.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.UserDetailsRequest;

import java.util.Vector;

public class WebLoginView extends AppCompatActivity implements android.view.View.OnClickListener {
    /**
     * Title text read from resources in loadComponents; a null value falls back to an empty title.
     */
    private String                  _titleValue ;
    /**
     * Chooses which login URL Settings returns; saved in onSaveInstanceState so the choice
     * survives recreation of the activity.
     */
    private boolean _manualRedirect = false;
    /**
     * Static so shown() can be asked without an instance; true from onCreate until onDestroy of
     * the latest instance.
     */
    private static boolean _webloginShown ;


    /**
     * The layout root; every view lookup in this class goes through it, and callers null-check it
     * because it can be missing outside the created lifecycle.
     */
    private View getView() {
        return findViewById(R.id.weblogin_parent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.RENVIRA_COLOR_RCP));

        setContentView(R.layout.web_login_view);

        loadComponents(getView(), savedInstanceState);
        // Set only after the components are loaded, so shown() reports true once the page load has
        // been started.
        _webloginShown = true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Only the manual-redirect flag is written here; loadComponents reads it back before
        // asking Settings for the login URL.
        state.putBoolean("_manualRedirect", _manualRedirect);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _webloginShown = false;
        // Detaches the WebViewClient and stops loading so late page callbacks do not reach a
        // finishing activity.
        stop();
    }

   @Override
    public void onPause() {
        WebView webview = webview();
        View parentView = getView();
        if (parentView != null)  {
            CustomSyncIndicatorView progress = (CustomSyncIndicatorView)parentView.findViewById(R.id.weblogin_progress);
            if (progress != null) {
                progress.clear();
            }
        }
       // Uses whatever ids are in _notifications at pause time and then drops the vector.
       Notifications.defaultNot().removeIds(_notifications);
       _notifications = null;
        super.onPause();
        // The WebView is paused after the activity's own pause; onResume mirrors this by resuming
        // it after super.onResume.
        if (webview != null) {
            webview.onPause();
        }
        // Pan mode while paused; onResume switches back to resize so the login form shifts above
        // the keyboard.
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

   @Override
    public void onResume() {
        super.onResume();
        WebView webview = webview();
        if (webview != null) {
            webview.onResume();
        }
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void loadComponents(View parentView, Bundle savedInstanceState) {
        // The flag must be restored before getLoginUri below, otherwise a recreated screen would
        // load the non-manual URL.
        if (savedInstanceState != null && savedInstanceState.containsKey("_manualRedirect")) {
            _manualRedirect = savedInstanceState.getBoolean("_manualRedirect");
        }
        _titleValue = getString(R.string.login_title);

        TextView title = ((TextView) (parentView.findViewById(R.id.weblogin_title)));
        String titleText = _titleValue;
        if (titleText != null) {
            title.setText(titleText);
        } else {
            title.setText("");
        }
        title.setTypeface(Helpers.getFont(7));

        // Both URLs are recomputed in restartLoad, so these values only matter for the first load
        // and the redirect check.
        _mainUrl = Settings.Companion.getLoginUri(_manualRedirect, this);
        _redirectUrl = Settings.Companion.getLoginRedirect();

        // Configures the WebView and attaches the client before any URL is loaded further down.
        createWebView(parentView);

        RCButton manualButton = parentView.findViewById(R.id.weblogin_manual);
        manualButton.setOnClickListener(this);
        // Styles the star from the restored flag so it matches the URL about to load.
        setupManualButton(parentView);

        CustomSyncIndicatorView progress  = (CustomSyncIndicatorView)parentView.findViewById(R.id.weblogin_progress);
        progress.setVisibility(View.VISIBLE);
        // Tapping the progress indicator reloads the login page via touchedActivity.
        progress.setOnClickListener(this);
        progress.styleWith("sync_regular", "busy_regular", true);
        WebView webview = webview();
        if (webview != null) {
            // WebView state is restored only when the bundle has a true "webview" entry; otherwise
            // a fresh load starts, provided Settings gave a login URL.
            if (savedInstanceState != null && savedInstanceState.containsKey("webview") && savedInstanceState.getBoolean("webview")) {
                webview.restoreState(savedInstanceState);
            } else {
                if (_mainUrl != null) {
                    restartLoad();
                }
            }
        }
    }


    /**
     * Re-reads both URLs each time because the manual flag may have changed, then clears cache and
     * history so a reload starts from the login page with no back stack.
     */
    private void restartLoad() {
        _mainUrl = Settings.Companion.getLoginUri(_manualRedirect, this);
        _redirectUrl = Settings.Companion.getLoginRedirect();
        WebView webview = webview();
        if (webview != null && _mainUrl != null) {
            webview.clearCache(true);
            webview.clearHistory();
            webview.requestFocus();
            webview.loadUrl(_mainUrl);
        }
    }

    @Override
    public void onClick(View v) {
        // Click handlers run inside a try so any failure is reported through sentryError rather
        // than crashing the activity.
        try {
            if (v.getId() == R.id.weblogin_manual) {
                touchedManual();
            } else if (v.getId() == R.id.weblogin_progress) {
                touchedActivity();
            }
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }

    }

    /**
     * Launches the login screen from the main activity's context; callers can check shown() to see
     * whether one is already up.
     */
    public static void push() {
        Intent webLogin = new Intent(MainActivity.context(), WebLoginView.class);
        MainActivity.main().startActivity(webLogin);
    }

    private void touchedActivity() {
        restartLoad();
    }

    private void setupManualButton(View parentView) {
        if (parentView == null) {
            parentView = getView();
        }
        if (parentView == null) {
            return;
        }

        RCButton button = parentView.findViewById(R.id.weblogin_manual);
        // Solid star when the manual-redirect URL is in use, regular star otherwise.
        if (_manualRedirect) {
            RCStyle.styleNavigationButton(button, "star_solid", this);
        } else {
            RCStyle.styleNavigationButton(button, "star_regular", this);
        }
    }
    private void touchedManual() {
        // Toggle, restyle, then reload so the page, button and flag stay consistent.
        _manualRedirect = !_manualRedirect;
        setupManualButton(null);

        WebView webview = webview();
        if (webview != null) {
            restartLoad();
        }
    }

    private void showProgress(boolean show) {
        if (getView() == null) {
            return;
        }

        // The indicator is assumed present whenever the parent view exists.
        CustomSyncIndicatorView progress  = (CustomSyncIndicatorView)getView().findViewById(R.id.weblogin_progress);
        if (show) {
            progress.startAnimate();
        } else {
            progress.stopAnimate();
        }
    }

    /**
     * Returns false when the URL is the login redirect and has been handled here, true when the
     * WebView should load it.
     */
    private boolean shouldStartLoad(Uri uri) {
        _cachedUrl = uri.toString();

        // Prefix match: indexOf must be 0, so the redirect string appearing later in a URL does
        // not count.
        if (_cachedUrl.indexOf(_redirectUrl) == 0) {
            String url = _cachedUrl.replace(_redirectUrl, "renvira://finish");
            authAppWithKey(url);
            return false;
        }

        return true;
    }

    /**
     * Callbacks for the user-details request started after a token is stored; the WebView is
     * disabled while it runs so the page cannot be used mid-request.
     */
    private final DataRequest.DataRequestListener _userdetailsListener = new DataRequest.DataRequestListener() {
        public void requestStart(DataRequest request, int dataRequestID) {
            WebView webview = webview();
            if (webview != null) {
                webview.setEnabled(false);
            }
            showProgress(true);
        }

        public void requestEnd(DataRequest request, int error) {
            showProgress(false);
            WebView webview = webview();
            if (webview != null) {
                webview.setEnabled(true);
            }

            // An error value of 1 is the success case here: the user is marked logged in and the
            // screen closes; any other value shows the login error.
            if (error == 1) {
                Settings.Companion.markUserLogged(true);
                close();

            } else {
                showLoginError();
            }
        }

        public void requestData(DataRequest request, Object data) {
            // Response handling is posted to the UI thread, where the user is set up from the JSON
            // and the PDF manager is initialised.
            runOnUiThread(new Runnable() {
                public void run() {
                    RCJSONObject object = request.responseJSONObject(false);
                    Settings.Companion.setupUserFromData(object);

                    PdfDocManager.defaultManager().init(MainActivity.context());
                }
            });
        }
    };

    private void startUserDetails() {
        UserDetailsRequest.request(_userdetailsListener).start();
    }

    boolean                         _webViewClientListenerSet = false;

    WebViewClient       _webViewClientListener = new WebViewClient() {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL errors are logged and the load is cancelled, so a page with a certificate
            // problem is not shown.
            Helpers.log("renvira", " onReceivedSslError " + error.getUrl());
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showProgress(false);
            // A failed load stops the spinner and offers a reload dialog.
            showError();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showProgress(true);

            if (getView() != null) {
                WebView webview = webview();
                if (webview != null) {
                    // Keeps the WebView's current URL; shouldStartLoad overwrites the same field
                    // on each navigation it checks.
                    _cachedUrl = webview.getUrl();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            showProgress(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Helpers.log("renvira", " shouldOverrideUrlLoading " + request.getUrl());
            String url = request.getUrl().toString();
            if (url != null) {
                return shouldOverrideUrlLoading(view, url);
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean load = false;
            Helpers.log("renvira", " shouldOverrideUrlLoading2 " + url);
            try {
                Uri uri = Uri.parse(url);
                load = shouldStartLoad(uri);
                Helpers.log("protocol", "shouldOverrideUrlLoading load  " + load + " " + url);
            } catch (Exception e) {
                MainActivity.sentryError(e);
                return false;
            }
            // Inverts the result because WebView expects true to mean "do not load": an
            // intercepted redirect returns true, an ordinary page false. A parse failure returns
            // false, so the WebView loads the URL itself.
            return load == false;
        }

    };

    public void stop() {
        try {
            // Fails if the view is gone, since webViewResetListener dereferences the WebView
            // without a null check.
            webViewResetListener(false);
        } catch (Exception e) {
            // view may be deleted
        }
    }

    public void close() {
        // stop runs before finish so the client is detached while the activity is being torn down.
        stop();
        finish();
    }

    private Vector<String>         _notifications;
    private String                  _suggestedNote;
    private String                  _mainUrl;
    private String                  _redirectUrl;
    private String                  _cachedUrl;

    /**
     * Connection-error dialog; it can be dismissed, and its single button reloads the login page.
     */
    private void showError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.error_gettingdoc_connection_title);
        builder.setMessage(R.string.error_gettingdoc_server4);
        builder.setPositiveButton(R.string.login_reload, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                restartLoad();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    private void createWebView(View parentView) {
        WebView webview = parentView.findViewById(R.id.weblogin2_webview);
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Third-party cookies are enabled for this WebView; failures of the cookie setup are
            // ignored so the WebView is still configured.
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        } catch (Exception e) {

        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setAllowFileAccess(false);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);
        webview.getSettings().setLoadsImagesAutomatically(true);
        // Together with the cache, storage and cookie wipes below, no earlier session state is
        // carried into a new login.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setDomStorageEnabled(true);

        webview.clearCache(true);
        // web storage
        WebStorage.getInstance().deleteAllData();
        // remove all cookies
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();


        // Uses the JVM's http.agent property as the user agent rather than the WebView default.
        String defaultUserAgent = System.getProperty("http.agent");
        webview.getSettings().setUserAgentString(defaultUserAgent);

        // resumeTimers here undoes pauseTimers from a previous stop(); WebView timers are
        // process-wide, so without it pages could stall.
        webViewResetListener(true);

        webview.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                Helpers.log("renvira", " progress " + progress );
            }
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Helpers.log("renvira", message);
                // Returning false leaves the alert to the WebView's default handling after logging
                // its text.
                return false;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            public void onReceivedTitle(WebView view, String title) {

            }
        });

    }

    /**
     * Looked up each time instead of cached, so it returns null once the layout root is
     * unavailable.
     */
    protected WebView webview() {

        View parentView = getView();
        if (parentView != null) {
            return (WebView) parentView.findViewById(R.id.weblogin2_webview);
        }
        return null;
    }

    /**
     * true attaches the client and resumes timers; false detaches it, pauses timers and stops the
     * current load.
     */
    private void webViewResetListener(boolean reset) {
        WebView webview = webview();

        if (reset) {
            webview.setWebViewClient(_webViewClientListener);
            webview.resumeTimers();
            _webViewClientListenerSet = true;
        } else {
            webview.setWebViewClient(null);
            webview.pauseTimers();
            webview.stopLoading();
            _webViewClientListenerSet = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes both this screen and the main activity, so the app exits instead of showing
        // content without a login.
        finish();
        // always close
        MainActivity.main().finish();
    }


    /**
     * The token comes from the auth_token query parameter and is passed through
     * Helpers.parseLogin; only a non-empty result is stored and followed by the user-details
     * request.
     */
    private void authAppWithKey(String urlstring) {
        Uri url = Uri.parse(urlstring);
        String authtoken = null;
        if (url != null) {
            authtoken = url.getQueryParameter("auth_token");
        }
        authtoken = Helpers.parseLogin(authtoken);

        if (authtoken != null && authtoken.length() > 0) {
            Settings.Companion.storeAuthKey(authtoken);
            startUserDetails();
        } else {
            showLoginError();
        }
    }

    private void showLoginError() {
        final WebLoginView activity = this;

        // Posted to the UI thread so the dialog is built there whichever thread calls this.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Not cancelable: the user has to tap OK, which reloads the login page.
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.renvira));
                builder.setMessage(getString(R.string.login_error));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        restartLoad();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Reflects the static flag, so it covers whichever instance was created or destroyed last.
     */
    public static boolean shown() {
        return _webloginShown;
    }

}
