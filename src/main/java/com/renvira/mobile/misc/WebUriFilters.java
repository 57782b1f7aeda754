/*
 * Decides how a web view should treat a URL by returning a small JSON object whose "action" is
 * cancel, load, check, download, redirect or checkout, together with the URL to use. A lazily
 * created singleton loads a filter set once, taking the local webfilters.json when its version is
 * higher than the bundled asset's. getActionForURL screens the scheme and path and then passes the
 * URL to getActionForUrl. That method handles sync-server item URLs and owners that may not
 * change, replays earlier load and check decisions from logicTrace, and otherwise calls
 * decideActionForUrl, which applies proxy, checkout and scheme checks, then the host rule and the
 * "*" rule, and finally an extension-based fallback.
 */
package com.renvira.mobile.misc;

import android.net.Uri;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class WebUriFilters {

    /**
     * Shared by filters() and noProxy(); init() creates it and loads the filters at once, so the
     * singleton is never handed out unloaded.
     */
    private static WebUriFilters _instance;
    private RCJSONArray _banList;
    /**
     * This list and the ones around it come from the first entry of rules.domains, not from the
     * rule matched to a host.
     */
    private RCJSONArray _noproxyList;
    /**
     * Null means the filters are not loaded; reloadFilters() returns early once it is set, and
     * reset() clears it to force a reload.
     */
    private RCJSONObject _filters = null;
    private RCJSONArray _nocheckUris;

    private static void init() {
        if (_instance == null) {
            _instance = new WebUriFilters();
            _instance.reloadFilters();
        }
    }

    public static WebUriFilters filters() {
        if (_instance == null) {
            init();
        }
        return _instance;
    }

    /**
     * Runs init() first, so the list is that of the first domain rule, or null if the first load
     * found no domain entries.
     */
    public RCJSONArray noProxy() {
        WebUriFilters.init();
        return WebUriFilters._instance._noproxyList;
    }

    /**
     * Plain substring test, so the marker can sit anywhere in the string, including in a query.
     */
    public static boolean isCheckout(String uri) {
        return uri.contains("renvira.com/checkout");
    }

    /**
     * Order of checks matters: empty or root paths and image extensions are rejected first, then
     * ftp and pdf URLs are accepted before the pdf_dontcheck list is consulted, so that list can
     * never exclude them.
     */
    public boolean isDownloadUri(String downloadUrl) {

        reloadFilters();
        Uri url = Uri.parse(downloadUrl);

        String urlPath = url.getPath();
        if (urlPath.length() == 0 || urlPath.equals("/")) return false;

        String lastSegment = url.getLastPathSegment();
        // With no dot, lastIndexOf gives -1, so the whole segment becomes the extension, e.g.
        // "files" stays "files".
        String extension = lastSegment.substring(lastSegment.lastIndexOf(".") + 1);
        if (extension.equals("svg") ||
            extension.equals("jpg") ||
            extension.equals("jpeg") ||
            extension.equals("png") ||
            extension.equals("gif") )
            return false;
        if (downloadUrl.startsWith("ftp://")) return true;
        if (extension.toLowerCase().equals("pdf") || downloadUrl.toLowerCase().endsWith(".pdf")) return true;

        // Entries are matched as raw substrings here, not through patternMatches, so "$", "&" and
        // "?" prefixes are taken literally.
        for (int j=0; _nocheckUris != null && j< _nocheckUris.length(); j++) {
            if (downloadUrl.contains(_nocheckUris.stringAt(j))) {
                return false;
            }
        }

        if (!downloadUrl.startsWith("http")) return false;

        if (downloadUrl.contains("download/")) return true;

        // The proxy setting may contain a "%@" placeholder; URLs starting with either the stripped
        // or the raw form count as proxied and are not downloads.
        String userProxyUrl = Settings.Companion.getProxy();
        if (userProxyUrl != null && userProxyUrl.length() > 0) {
            if (downloadUrl.startsWith(userProxyUrl.replace("%@", ""))) return false;
            if (downloadUrl.startsWith(userProxyUrl)) return false;
        }

        // Any other http URL counts as a download candidate.
        return true;
    }

    /**
     * Sync-server item URLs download directly and owners that may not change load without
     * filtering; other URLs are decided once and the decision is stored in logicTrace under
     * "_requrl".
     */
    public RCJSONObject getActionForUrl(final String urlToDownload, String ownerId) {
        reloadFilters();
        RCJSONObject action = null;

        if (isRCDownloadUri(urlToDownload, ownerId)) {
            return new RCJSONObject() {{
                putObject("action", "download");
                putObject("url", urlToDownload);
            }};
        }

        PdfDocManager docManager = PdfDocManager.defaultManager();

        if (!docManager.isChangeAllowed(ownerId, false)) {
            return new RCJSONObject() {{
                putObject("action", "load");
                putObject("url", urlToDownload);
            }};
        }

        // Only load and check decisions without a "byrule" key are replayed for the exact same
        // URL; rule decisions (byrule true), cancels, redirects, downloads and checkouts are
        // decided again each time.
        for (int i = 0; i < logicTrace.length(); i++) {
            RCJSONObject obj = logicTrace.jsonObjectFor(i);
            String ruleAction = obj.stringForKey("action");
            boolean ruleByRule = obj.has("byrule");

            if (urlToDownload.equals(obj.stringForKey("_requrl"))) {
                if (ruleAction.equals("load") && !ruleByRule) {
                    return new RCJSONObject() {{
                        putObject("action", "load");
                        putObject("url", urlToDownload);
                    }};
                } else if (ruleAction.equals("check") && !ruleByRule) {
                    return  new RCJSONObject() {{
                        putObject("action", "check");
                        putObject("url", urlToDownload);
                    }};
                }
            }

        }

        action = decideActionForUrl(urlToDownload, ownerId);
        // A copy is stored so that adding "_requrl" leaves the object returned to the caller
        // unchanged.
        RCJSONObject traceObj = RCJSONObject.create(action);
        traceObj.setObjectForKey(urlToDownload, "_requrl");
        logicTrace.put(traceObj);

        return action;
    }

    public RCJSONObject getActionForURL(Uri uri, String ownerId) {
        reloadFilters();

        RCJSONObject decision = null;

        final String urlStr = uri.toString();
        // A prefix test, so https passes too, while schemes such as mailto or ftp are cancelled
        // here.
        if (!urlStr.startsWith("http")) {
            decision = new RCJSONObject() {{
                putObject("action", "cancel");
                putObject("url", urlStr);
                putObject("byrule", false);
            }};

            return decision;
        }

        // A URL with no path is cancelled, while the root path "/" loads.
        List<String> segments = uri.getPathSegments();
        if (segments == null || (segments.size() == 0 && !"/".equals(uri.getPath()))) {
            decision = new RCJSONObject() {{
                putObject("action", "cancel");
                putObject("url", urlStr);
                putObject("byrule", false);
            }};

            return decision;
        } else if (segments != null && segments.size() == 0) {
            decision = new RCJSONObject() {{
                putObject("action", "load");
                putObject("url", urlStr);
                putObject("byrule", false);
            }};

            return decision;
        }

        return getActionForUrl(urlStr, ownerId);
    }

    private boolean patternMatches(String pattern, String url) {

        if (pattern == null || url == null) return false;
        String userProxyUri = Settings.Companion.getProxy();
        if (url.length() > 1 && userProxyUri != null && userProxyUri.length() > 0) {
            String proxyPattern = userProxyUri.replace("%@", "");
            Uri proxyUri = Uri.parse(proxyPattern);
            if (proxyUri.getHost() != null) {
                url = url.replace(proxyPattern, "");
            }
        }

        // Strings of at most one character, such as the "*" host key, must equal the pattern
        // exactly, so "*" selects only a rule whose id is "*".
        if (url.length() <= 1) {
            return url.equals(pattern);
        }

        if (pattern.startsWith("$")) {
            // The regex is compiled on every call; an invalid pattern throws
            // PatternSyntaxException.
            Pattern r = Pattern.compile(pattern.substring(1));
            return r.matcher(url).find();
        } else if (pattern.startsWith("&")) {
            return url.startsWith(pattern.substring(1));
        } else if (pattern.startsWith("?")) {
            return url.endsWith(pattern.substring(1));
        } else {
            return url.contains(pattern);
        }
    }

    /**
     * Returns the first domain rule whose id matches the host, so the order of rules in the file
     * decides priority; an empty object means no rule, and a null host looks up "*".
     */
    private RCJSONObject getRuleTable(String hostName) {

        if (this._filters == null) return new RCJSONObject();

        String url = (hostName == null ? "*" : hostName);
        RCJSONArray domainRules = this._filters.jsonObjectFor("rules").arrayForKey("domains");
        if (domainRules == null) return new RCJSONObject();

        for (int i = 0; i < domainRules.length(); i++) {
            RCJSONObject domainRuleObj = domainRules.jsonObjectFor(i);
            if (patternMatches(domainRuleObj.stringForKey("id"), url)) {
                return domainRuleObj;
            }
        }

        return new RCJSONObject();
    }

    /**
     * A list holding only "*" matches every URL; entries starting with "//" are skipped as
     * disabled. A "*" among other entries is matched literally.
     */
    private boolean isInsideActionList(String url, RCJSONArray actionList) {
        if (actionList == null || actionList.length() == 0 || url == null) return false;
        if (actionList.length() == 1 && actionList.stringAt(0).equals("*")) return true;

        for (int i = 0; i < actionList.length(); i++) {
            String listItem = actionList.stringAt(i);
            if (listItem.startsWith("//")) continue;
            if (patternMatches(listItem, url)) return true;
        }

        return false;
    }

    /**
     * Precedence is ban, force-check, don't-check, then the proxy rewrite; null means the rule has
     * no opinion and the caller falls through to the next rule.
     */
    RCJSONObject decideActionWithRule(RCJSONObject rule, final String urlStr) {
        if (isInsideActionList(urlStr, rule.arrayForKey("ban_listed"))) {
            return new RCJSONObject() {{
                putObject("action", "cancel");
                putObject("url", urlStr);
                putObject("byrule", true);
            }};
        }

        if (isInsideActionList(urlStr, rule.arrayForKey("pdf_forcecheck"))) {
            return new RCJSONObject() {{
                putObject("action", "check");
                putObject("url", urlStr);
                putObject("byrule", true);
            }};
        }

        if (isInsideActionList(urlStr, rule.arrayForKey("pdf_dontcheck"))) {
            return new RCJSONObject() {{
                putObject("action", "load");
                putObject("url", urlStr);
                putObject("byrule", true);
            }};
        }

        if (!isInsideActionList(urlStr, rule.arrayForKey("proxy_dontadd"))
                && isInsideActionList(urlStr, rule.arrayForKey("proxy_add"))) {
            String userProxyUrl = Settings.Companion.getProxy();
            if (userProxyUrl != null && userProxyUrl.length() > 0) {
                Uri userProxyUri = Uri.parse(userProxyUrl.replace("%@", ""));
                String proxyHost = userProxyUri.getHost();

                Uri url = Uri.parse(urlStr);
                Uri.Builder newUri = url.buildUpon();
                String host = url.getHost();
                // Strips the proxy host out of a proxied host name: with proxy host "proxy.org",
                // "lib.edu.proxy.org" becomes "lib.edu." and then "lib.edu", returned as a
                // redirect.
                if (host.contains(proxyHost)) {
                    String newHost = host.replace(proxyHost, "");
                    if (newHost.endsWith(".")) {
                        newHost = newHost.substring(0, newHost.length() - 1);
                    }
                    // authority() replaces the whole authority, so any port on the original URL is
                    // dropped.
                    newUri.authority(newHost);
                    final String urlStrVal = newUri.build().toString();
                    return new RCJSONObject() {{
                        putObject("action", "redirect");
                        putObject("url", urlStrVal);
                    }};
                }
            }
        }

        return null;
    }

    /**
     * Checks run in a fixed order, first match wins: null, proxied URL, sync-server item,
     * checkout, unsupported scheme, host rule, "*" rule, proxy subdomain, and finally the
     * extension test.
     */
    private RCJSONObject decideActionForUrl(final String urlToDownload, String ownerId) {
        if (urlToDownload == null) {
            return new RCJSONObject() {{
                putObject("action", "cancel");
                putObject("url", urlToDownload);
            }};
        }

        String userProxyUrl = Settings.Companion.getProxy();
        if (userProxyUrl != null && userProxyUrl.length() > 0) {
            userProxyUrl = userProxyUrl.replace("%@", "");
            // Any URL containing the stripped proxy prefix loads without rule filtering.
            if (userProxyUrl != null && urlToDownload.contains(userProxyUrl)) {
                return new RCJSONObject() {{
                    putObject("action", "load");
                    putObject("url", urlToDownload);
                }};
            }
        }

        if (isRCDownloadUri(urlToDownload, ownerId)) {
            return new RCJSONObject() {{
                putObject("action", "download");
                putObject("url", urlToDownload);
            }};
        }

        if ( isCheckout(urlToDownload) ) {
            return new RCJSONObject() {{
                putObject("action", "checkout");
                putObject("url", urlToDownload);
            }};
        }

        // Unlike getActionForURL, ftp URLs survive this step.
        if (!urlToDownload.startsWith("http") && !urlToDownload.startsWith("ftp")) {
            return new RCJSONObject() {{
                putObject("action", "cancel");
                putObject("url", urlToDownload);
            }};
        }

        Uri url = Uri.parse(urlToDownload);

        RCJSONObject rule = getRuleTable(url.getHost());

        RCJSONObject decision;
        if ( rule != null &&  rule.length() > 0) {
            decision = decideActionWithRule( rule, urlToDownload );
            if (decision != null) return decision;
        }

        // Runs even after a host rule was found, when that rule returned null, so the "*" rule
        // acts as the global fallback.
        rule = getRuleTable("*");
        if (rule != null &&  rule.length() > 0) {
            decision = decideActionWithRule( rule, urlToDownload );
            if (decision != null) return decision;
        }

        if (userProxyUrl != null && userProxyUrl.length() > 0) {
            userProxyUrl = userProxyUrl.replace("%@", "");
            Uri uri1 = Uri.parse(urlToDownload);
            Uri uri2 = Uri.parse(userProxyUrl);
            String hostA = uri1.getHost();
            String hostB = uri2.getHost();
            // A suffix test on host names, so subdomains of the proxy host also load directly.
            if (hostA != null && hostB != null && hostA.endsWith(hostB)) {
                return new RCJSONObject() {{
                    putObject("action", "load");
                    putObject("url", urlToDownload);
                }};
            }
        }

        RCJSONObject action = null;
        String lastSegment = url.getLastPathSegment();
        if ( lastSegment != null && lastSegment.substring(lastSegment.lastIndexOf(".") + 1).equals("pdf") ) {
            action = new RCJSONObject() {{
                putObject("action", "check");
                putObject("url", urlToDownload);
            }};
        } else if (isDownloadUri(urlToDownload)) {
            action = new RCJSONObject() {{
                putObject("action", "check");
                putObject("url", urlToDownload);
            }};
        } else {
            action = new RCJSONObject() {{
                putObject("action", "load");
                putObject("url", urlToDownload);
            }};
        }

        return action;
    }

    /**
     * Only the filters are cleared; logicTrace and the shortcut lists keep their contents until
     * the next load.
     */
    public void reset() {
        _filters = null;
    }

    /**
     * Kept per instance and only appended to, never pruned or cleared.
     */
    RCJSONArray logicTrace = new RCJSONArray();
    /**
     * The local file wins only with a strictly higher version: local 3 against asset 2 loads
     * local, and equal versions load the asset. An unreadable or invalid local file keeps version
     * 0.
     */
    private void reloadFilters() {

        if (_filters != null) return;

        RCJSONObject filters1 = null;
        double version1 = 0;
        String localFilterFile = Settings.Companion.getUserBasePath() + "/webfilters.json";
        String localFiltersStr = Helpers.stringFromFile(localFilterFile);
        if (localFiltersStr != null && localFiltersStr.length() > 0) {
            filters1 = RCJSONObject.create(localFiltersStr);
            if (filters1.valid()) {
                version1 = filters1.getObjectDouble("version");
                // The negated comparison also maps NaN and negative versions to 0.
                if (!(version1 > 0)) version1 = 0;
            }
        }

        RCJSONObject filters2 = RCJSONObject.createFromAsset("default_webfilters.json");
        RCJSONObject defaultFilters = null;
        double version2 = 0;
        if (filters2.valid()) {
            version2 = filters2.getObjectDouble("version");
            if (!(version2 > 0)) version2 = 0;
            defaultFilters = filters2;
        }

        if (version1 > version2 && filters1 != null) {
            loadFiltersWithData(filters1);
            return;
        } else {
            loadFiltersWithData(defaultFilters);
            return;
        }
    }

    protected void loadFiltersWithData(RCJSONObject root) {
        // Assigned before parsing, so the filters count as loaded even when the domain list is
        // empty.
        _filters = root;

        RCJSONArray filterArray = _filters.jsonObjectFor("rules").arrayForKey("domains");

        // With no domain entries the shortcut lists keep their previous values.
        if (filterArray.length()<=0) return;

        RCJSONObject webfilterObj = filterArray.jsonObjectFor(0);
        _banList = webfilterObj.arrayForKey("ban_listed");
        _noproxyList = webfilterObj.arrayForKey("proxy_dontadd");
        _nocheckUris = webfilterObj.arrayForKey("pdf_dontcheck");
    }

    static boolean isRCDownloadUri ( String urlToDownload, String ownerId ) {
        if (urlToDownload == null || ownerId == null) return false;
        return urlToDownload.contains(String.format(Locale.ENGLISH,"%scollections/%s/items", Settings.Companion.getSyncServerAddress(), ownerId));
    }
}
