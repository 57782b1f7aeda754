/*
 * Runs one HTTP request to a URI that a subclass supplies, optionally blocking, and delivers the
 * parsed body and a status code to a listener. The call order is start or startBlocked, then
 * rcCall, then startRequest, then performDataRequest. performDataRequest uses requestConnection
 * (which builds headers via addHeaders), passCertCheck, a hand-rolled redirect loop through
 * requestClone, and responseData. responseData fills exactly one of the four response fields
 * according to _responseType. The request thread and the UI thread share _requestActive, which
 * interuppt clears. Listener callbacks other than requestStart are posted to the UI thread of
 * MainActivity.main(). Subclasses customise the request through getUri, prepareData and
 * validateResult.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;
import android.net.TrafficStats;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.SecMode;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class DataRequest
{
    /**
     * Outcome codes returned by startRequest, performDataRequest and startBlocked, and passed to
     * requestEnd. Only Ok is positive.
     */
    public final static int RequestStatusOk = 1;
    public final static int RequestStatusNoAuth = -1;
    public final static int RequestStatusNone = -2;
    public final static int RequestStatusBadData = -3;
    public final static int RequestStatusNoConn = -4;
    public final static int RequestStatusSessionError = -5;
    public final static int RequestStatusRetry = -7;
    public final static int RequestStatusInvalid = -6;
    public final static int RequestStatusError = 0;

    /**
     * Selects which field responseData fills and what responseObject returns.
     */
    public final static int ResponseString = 0;
    public final static int ResponseJSONObject = 1;
    public final static int ResponseJSONArray = 2;
    public final static int ResponseByte = 3;

    public final static String CONTENT_TYPE = "content-type";
    public final static String CONTENT_ENCODING = "content-encoding";
    public final static String CONTENT_LEN = "content-length";
    public final static String USER_AGENT =  "User-Agent";


    /**
     * Every method is a no-op, so subclasses override only what they need. requestStart runs
     * synchronously on the thread that calls startRequest. requestData and requestEnd are posted
     * to the UI thread.
     */
    public static class DataRequestListener
    {
        public void requestStart(DataRequest request, int status){}
        public void requestData(DataRequest request, Object object){}
        public void requestEnd(DataRequest request, int status){}
    }
    /**
     * Serves three purposes: the read chunk size, the BufferedReader size, and the body length in
     * characters above which a POST body is gzipped.
     */
    final int bufferLength = 1024;
    /**
     * Both flags start false and only rcCall sets them. _enableRetry turns 429, 503 and failed
     * status reads into RequestStatusRetry. _rcWebCall makes addHeaders emit any headers at all.
     */
    private boolean _enableRetry = false;
    private boolean _rcWebCall = false;
    /**
     * Counts down once per Retry in startBlocked and is never reset, so a reused instance gets
     * fewer attempts.
     */
    private int _retriesWatchDog = 3;

    public String getReqUri(){ return this.getHttpsUri(); }
    protected int _responseType = ResponseString;
    protected byte[] _responseByte = null;
    protected String _responseData = null;
    protected RCJSONObject _responseJsonObject = null;
    protected RCJSONArray _responseJsonArray = null;

    /**
     * Replaced with the connection's header map when a body is read, and passed to validateResult.
     */
    public Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
    /**
     * Set true by startRequest and false by interuppt. It is checked between read chunks, after
     * each redirect hop, and before requestEnd is posted.
     */
    protected boolean _requestActive = false;

    /**
     * TrafficStats tag for request threads. Only the blocking path increments it, so detached
     * threads all reuse the current value.
     */
    private static int THREAD_ID = 10000;
    /**
     * Reset to 200 by startRequest, then overwritten by the real response code. A socket timeout
     * sets it to 404.
     */
    public int statusCode;
    public boolean enableGzipForPost = false;
    /**
     * When true, responseData stops reading once 1 MiB has been buffered.
     */
    public boolean enableLimit = false;
    public String resultError;
    public String code;
    public String status;

    /**
     * Cached on first use by rcUris and shared by all instances, so later changes to the Settings
     * addresses are not seen.
     */
    private static String[] _rcUris;
    private String _tag;

    protected DataRequestListener _listener;
    private String _method;

    public int statusCode(){
        return this.statusCode;
    }

    /**
     * Turns a fully buffered body into text. A gzip Content-Encoding is inflated and read line by
     * line. readLine drops line terminators, so a body of "a\nb" comes back as "ab". The reader
     * uses the platform default charset, and any IOException yields an empty string. Without gzip
     * the bytes are decoded as UTF-8 unchanged.
     */
    protected String parseResponseData(Map<String, List<String>> headers, byte[] data){
        List<String> cntEncoding= headers.get("Content-Encoding");
        if (cntEncoding != null && cntEncoding.contains("gzip")){
            GZIPInputStream zipStream = null;
            InputStreamReader reader = null;
            BufferedReader bufferedReader = null;
            StringBuilder buffer= new StringBuilder();
            try {
                zipStream = new GZIPInputStream(new ByteArrayInputStream(data));
                reader = new InputStreamReader(zipStream);
                bufferedReader = new BufferedReader(reader, bufferLength);
                String readed;
                while ((readed = bufferedReader.readLine()) != null) {
                    buffer.append(readed);
                }
                try {
                    bufferedReader.close();
                } catch (IOException e) {

                }
                try {
                    zipStream.close();
                } catch (IOException e) {

                }
                try {
                    reader.close();
                } catch (IOException e) {
                }
                return buffer.toString();
            } catch (IOException ioE) {
                return "";
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {

                    }
                }
                if (zipStream != null) {
                    try {
                        zipStream.close();
                    } catch (IOException e) {

                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {

                    }
                }
            }
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Parses straight from the live stream, wrapping it in a GZIPInputStream when the body is
     * gzip-encoded. On a gzip IOException the result stays null. Only the gzip branch closes the
     * stream here; in the plain branch the caller's finally block in responseData closes it.
     */
    protected RCJSONObject parseResponseJSONObject(Map<String, List<String>> headers, InputStream inputStream){
        RCJSONObject result = null;
        List<String> cntEncoding= headers.get("Content-Encoding");
        if (cntEncoding != null && cntEncoding.contains("gzip")) {
            GZIPInputStream zipStream = null;
            try {
                zipStream = new GZIPInputStream(inputStream);
                result = RCJSONObject.create(zipStream);
            } catch (IOException e) {

            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (zipStream != null) {
                    try {
                        zipStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        else{
            result = RCJSONObject.create(inputStream);
        }
        return result;
    }
    /**
     * Same as parseResponseJSONObject but produces an array: a gzip failure gives null, and the
     * plain stream is left for responseData to close.
     */
    protected RCJSONArray parseResponseJSONArray(Map<String, List<String>> headers, InputStream inputStream){
        RCJSONArray result = null;
        List<String> cntEncoding= headers.get("Content-Encoding");
        if (cntEncoding != null && cntEncoding.contains("gzip")) {
            GZIPInputStream zipStream = null;
            try {
                zipStream = new GZIPInputStream(inputStream);
                result = RCJSONArray.create(zipStream);
            } catch (IOException e) {

            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (zipStream != null) {
                    try {
                        zipStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        else {
            result = RCJSONArray.create(inputStream);
        }
        return result;
    }

    private static TrustManager[] getTrustingManager(){
        return  new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                public void checkServerTrusted(X509Certificate[] certs, String authType) {}
                public X509Certificate[] getAcceptedIssuers() { return null; }
            } };

    }

    /**
     * Leaves listener and method null, so startRequest on such an instance returns
     * RequestStatusBadData.
     */
    private DataRequest(){
        this._tag = Settings.Companion.generateNewGUID();
    }

    /**
     * responseType should be one of the Response constants. method is the HTTP verb given to
     * setRequestMethod.
     */
    public DataRequest(DataRequestListener listener, String method, int responseType){
        this._tag = Settings.Companion.generateNewGUID();
        this._responseType = responseType;
        this._listener = listener;
        this._method = method;
    }

    protected String getHttpsUri(){
        String uri = this.getUri();
        if (SecMode.httpBlocked() && uri.startsWith("http://")){
            uri = uri.replace("http://", "https://");
        }
        return uri;
    }

    /**
     * The base class has no target. requestConnection opens whatever URI getHttpsUri derives from
     * this.
     */
    protected String getUri(){
        return "";
    }


    /**
     * Index order is sync, main, API and analytics server. rcCall only tests prefixes, so the
     * order only decides which entry matches first.
     */
    private String[] rcUris(){
        if (DataRequest._rcUris ==null){
            DataRequest._rcUris = new String[4];
            DataRequest._rcUris[0] = Settings.Companion.getSyncServerAddress();
            DataRequest._rcUris[1] = Settings.Companion.getServerAddress();
            DataRequest._rcUris[2] = Settings.Companion.getApiServerAddress();
            DataRequest._rcUris[3] = Settings.Companion.getAnalyticsServerAddress();
        }
        return DataRequest._rcUris;
    }

    /**
     * Marks own-server calls before starting, then runs the request on a new thread. The status
     * returned by the thread is dropped, so a Retry result ends without any listener callback.
     */
    public void start(){
        this.rcCall(this.getHttpsUri());
        this.startRequest(MainActivity.main(), true);
    }

    // Requests to the app's own servers get the extra headers and retry handling
    protected void rcCall(String uri){
        // A URI counts as the app's own when it starts with one of the configured addresses. Null
        // entries are skipped. The flags are only ever set to true, never cleared.
        String[] list = this.rcUris();
        for (int i=0; i < list.length; i++){
            String rcUri = list[i];
            if (uri == null || rcUri == null){
                continue;
            }
            if (uri.startsWith(rcUri)){
                this._enableRetry = true;
                this._rcWebCall = true;
                return;
            }
        }

    }

    /**
     * Runs on the calling thread and repeats while the result is Retry, sleeping 500 ms between
     * attempts. With the watchdog at 3, attempts 1 to 3 each return Retry and lower it to 2, 1 and
     * 0. A fourth Retry takes it to -1, and the method returns RequestStatusNoConn after four
     * tries.
     */
    public int startBlocked(){
        this.rcCall(this.getHttpsUri());
        int status = RequestStatusRetry;
        while (status == RequestStatusRetry){
            status = this.startRequest(MainActivity.main(), false);
            if (status == RequestStatusRetry){
                this._retriesWatchDog--;
                if (this._retriesWatchDog < 0){
                    return RequestStatusNoConn;
                }
                try {
                    Thread.sleep(500);
                } catch (final Exception e) {

                }
            }
        }
        return status;
    }

    /**
     * Returns an empty map unless rcCall matched the URI. Content headers are added only when
     * there is a body. The gzip branch mirrors getBody's test so that the headers match the
     * encoding of the bytes actually sent. Its Accept-Encoding is later overwritten with
     * "gzip,deflate". Client identity headers and the auth cookies from Settings are added on
     * every call.
     */
    public Map<String, String> addHeaders(String body) {
        HashMap<String, String> headers = new HashMap<String, String>();
        if (this._rcWebCall == false){
            return headers;
        }
        if (body != null){
            if (this.enableGzipForPost && body.length() > bufferLength){
                headers.put("Accept-Encoding", "gzip");
                headers.put(CONTENT_TYPE, "application/json");
                headers.put(CONTENT_ENCODING, "gzip");
            }
            else {
                headers.put(CONTENT_TYPE, "application/json");
                headers.put(CONTENT_ENCODING, "application/json;charset=UTF-8");
            }
        }

        // Constant protocol headers sent to the app's own servers on every request.
        headers.put("Sync-Version", "3");
        headers.put("App-Platform", "mobile");
        headers.put("Accept-Encoding", "gzip,deflate");
        headers.put("Accept", "application/json");


        String rcClientID = Settings.Companion.generateGUID();
        String rcClient = Helpers.platformClientString(MainActivity.main());
        String rcVersion = Helpers.stringWithAppVersion(true);

        headers.put("X-Renvira-Client-Id", rcClientID);
        headers.put("X-Renvira-Client", rcClient);
        headers.put("X-Renvira-Client-Version", rcVersion);

        // Settings writes the auth cookies for this URI into the same map, so they are sent along
        // with the other headers.
        Settings.Companion.setAuthCookiesInParams(this.getHttpsUri(), headers);
        return headers;
    }

    /**
     * Returns null for a null body. A body over bufferLength characters is gzip-compressed from
     * UTF-8 when enableGzipForPost is set; for example, 2000 characters are gzipped but 500 are
     * sent as they are. Uncompressed bodies use String.getBytes() with the platform default
     * charset.
     */
    public byte[] getBody(String body) {
        if (body != null){
            if (this.enableGzipForPost && body.length() > bufferLength){
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                    gzipOutputStream.write(body.getBytes(StandardCharsets.UTF_8));
                    gzipOutputStream.close();
                    byte[]encodes = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                    return encodes;

                } catch (IOException e) {
                    return body.getBytes();
                }
            }
            return body.getBytes();
        }
        return null;
    }

    /**
     * The URL to open for a URL of the app. With the system property renvira.server set (for
     * example http://127.0.0.1:8080), it is <value>/<original host>/<original path and query>;
     * unset, or for a URL that does not parse, the URL stays as it is.
     */
    public static String routeUrl(String url){
        // An empty or unset property leaves the URL unchanged. getHost drops any explicit port, so
        // the original port is not part of the routed URL.
        String server = System.getProperty("renvira.server");
        if (server == null || server.length() == 0 || url == null){
            return url;
        }
        try {
            URL source = new URL(url);
            return server + "/" + source.getHost() + source.getFile();
        } catch (IOException e){
            return url;
        }
    }

    /**
     * The host of the app's URL that routeUrl turned into this one (the first path segment after
     * the renvira.server value), or the URL's own host when it was not routed: decisions on the
     * host, such as which requests carry the app's token, stay those of the original URL.
     */
    public static String originalHost(URL url){
        // Example: with the property set to S and a URL of "S/h/p?q", the text after "S/" is
        // "h/p?q". Splitting on the first "/" gives "h".
        String server = System.getProperty("renvira.server");
        String routed = url.toString();
        if (server == null || server.length() == 0 || !routed.startsWith(server + "/")){
            return url.getHost();
        }
        return routed.substring(server.length() + 1).split("/", 2)[0];
    }

    // Opens a GET connection to a redirect target, carrying over cookie, referer and accept headers
    HttpURLConnection requestClone(HttpURLConnection conn, String location) throws IOException {
        // getHeaderField reads these values from the previous connection's response headers, not
        // from its request.
        String cookie = conn.getHeaderField("Set-Cookie");
        String referer = conn.getHeaderField("Referer");
        String accept = conn.getHeaderField("Accept");
        URL source = conn.getURL();
        URL url = new URL(location);
        // The redirect target is upgraded to https under the same rule as getHttpsUri. The
        // explicit port, or -1 if there is none, is kept.
        if (SecMode.httpBlocked() && "http".equalsIgnoreCase(url.getProtocol())){
            url = new URL("https", url.getHost(), url.getPort(), url.getFile());
        }
        // The cookie is carried only to the same host, and never from an https source to a
        // non-https target.
        boolean sameOrigin = source != null
                && source.getHost().equalsIgnoreCase(url.getHost())
                && !("https".equalsIgnoreCase(source.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol()));
        // The target passes through routeUrl like the first request. Every hop is sent as a GET
        // with a 10 second connect timeout, whatever the original method was.
        HttpURLConnection conne = (HttpURLConnection) new URL(DataRequest.routeUrl(url.toString())).openConnection();
        conne.setRequestMethod("GET");
        conne.setConnectTimeout(10000);
        conne.setRequestProperty(USER_AGENT, System.getProperty("http.agent"));
        if (accept != null) {
            conne.setRequestProperty("Accept", accept);
        }else{
            conne.setRequestProperty("Accept", "*/*");
        }
        if (cookie != null && sameOrigin){
            conne.setRequestProperty("Cookie", cookie);
        }
        if (referer != null){
            conne.setRequestProperty("Referer", referer);
        }
        return conne;
    }

    HttpURLConnection requestConnection(String url, String method, String body) throws IOException {
        // Only prepares the connection without connecting. The headers from addHeaders are applied
        // before any body is written, and null keys are skipped.
        URL rcReqUrl= new URL(DataRequest.routeUrl(url));
        HttpURLConnection conn = (HttpURLConnection) rcReqUrl.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setInstanceFollowRedirects(true);
        Map<String, String> headers = this.addHeaders(body);
        Iterator<String> keys = headers.keySet().iterator();
        while (keys.hasNext()){
            String key = keys.next();
            if (key == null){
                continue;
            }
            conn.setRequestProperty(key, headers.get(key));
        }
        conn.setConnectTimeout(10000);
        // Chunked streaming means no Content-Length header is sent. Output and streaming are only
        // enabled for a non-empty body (the JVM's HttpURLConnection refuses a streaming GET).
        conn.setDoInput(true);
        if (body != null && body.length() > 0 ) {
            conn.setChunkedStreamingMode(1024);
            conn.setDoOutput(true);
        }
        return conn;
    }

    // Reads the response body into the field matching the response type; false if the request was interrupted
    boolean responseData(HttpURLConnection conn) throws IOException {
        // Callers invoke this only after a response code has been read. getInputStream throws on
        // an error status, and that IOException propagates to the caller.
        InputStream input = null;
        ByteArrayOutputStream responseData = null;
        try {
            input = conn.getInputStream();
            switch (this._responseType) {
                case ResponseByte:
                case ResponseString:
                    responseData = new ByteArrayOutputStream();
                    byte[] buffer = new byte[bufferLength];
                    int len = 0;
                    int fullLen = 0;
                    // The interrupt flag is checked once per chunk of up to 1024 bytes. An
                    // interrupted read stores nothing and returns false.
                    while ((len = input.read(buffer)) != -1) {
                        if (!this._requestActive) {
                            input.close();
                            responseData.close();
                            return false;
                        }
                        fullLen += len;
                        responseData.write(buffer, 0, len);
                        // For example, after 1024 full chunks fullLen reaches 1048576. The loop
                        // stops there, the truncated body is stored as usual, and the method still
                        // returns true.
                        if (this.enableLimit && fullLen >= 1024 * 1024){
                            Helpers.log("download", "aborting size b " + fullLen);
                            break;
                        }
                    }
                    // Headers are stored before parsing, because parseResponseData needs them to
                    // detect gzip.
                    Map<String, List<String>> headers = conn.getHeaderFields();
                    this.responseHeaders = headers;
                    if (this._responseType == ResponseString){
                        this._responseData = this.parseResponseData(headers,responseData.toByteArray() );
                    }
                    else if (this._responseType == ResponseByte) {
                        this._responseByte = responseData.toByteArray();
                    }
                    break;
                case ResponseJSONArray:
                case ResponseJSONObject:
                    // JSON bodies are parsed directly from the stream with no interrupt check, so
                    // an interrupt does not make this branch return false.
                    this.responseHeaders = conn.getHeaderFields();
                    if (this._responseType == ResponseJSONObject) {
                        this._responseJsonObject = this.parseResponseJSONObject(this.responseHeaders, input);
                    } else if (this._responseType == ResponseJSONArray) {
                        this._responseJsonArray = this.parseResponseJSONArray(this.responseHeaders, input);
                    }
                    break;
            }
        }catch (IOException e){
            throw e;
        }
        finally {
            if (input!= null){
                input.close();
            }
            if (responseData != null){
                responseData.close();
            }
        }
        return true;
    }

    // For sync servers, checks that a certificate names the expected domain and reports unknown ones
    private boolean passCertCheck(final HttpsURLConnection conn){
        // Applies only to sync URLs, and only while SecMode asks for certificate checks. Every
        // other request passes.
        String urlStr = this.getHttpsUri();
        if (Settings.Companion.isSyncUrl(urlStr) == false){
            return true;
        }
        if (SecMode.certCheck() == false){
            return true;
        }
        Vector<String> certs = new Vector<>();
        boolean knownCert = false;
        try {
            Certificate certificates[] = conn.getServerCertificates();
            // A chain is known as soon as any X509 certificate has a subject alternative name
            // string ending in "vendor.example". Certificates without alternative names are
            // skipped.
            for (Certificate certificate:certificates) {
                if (certificate instanceof X509Certificate ){
                    X509Certificate x509Certificate = (X509Certificate)certificate;
                    Collection<List<?>> certInfo = x509Certificate.getSubjectAlternativeNames();
                    boolean foundName = false;
                    if (certInfo == null){
                        continue;
                    }
                    for (List<?> item : certInfo ) {
                        for (Object obj : item) if (obj instanceof String) {
                            if (((String) obj).endsWith("vendor.example")) {
                                foundName = true;
                                knownCert = true;
                                break;
                            }
                        }
                        if (foundName){
                            break;
                        }
                    }
                }
                if (knownCert){
                    break;
                }
            }

            // Only unknown chains are collected for the SecMode report, each certificate as its
            // toString text.
            if (knownCert == false) {
                for (Certificate certificate : certificates) {
                    certs.add(certificate.toString());
                }
            }
        }catch (SSLPeerUnverifiedException |CertificateParsingException e){
            Helpers.log(e);
            return false;
        }

        // An unknown chain is always reported. The request is refused only when
        // SecMode.certBlocked() says so.
        if (knownCert == false){
            SecMode.notifyCert(urlStr, certs);
            if (SecMode.certBlocked()){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns one status and posts at most one requestEnd. Retry results post nothing, because
     * startBlocked retries them.
     */
    int performDataRequest(final Activity main, final String url, final String method, final String body) {
        HttpURLConnection conn = null;
        try {
            conn = this.requestConnection(url, method, body);
             // requestConnection enabled output for exactly this non-empty-body case, so
             // getOutputStream is only called when it is allowed.
             if (body != null && body.length() > 0){
                byte[] outPutData = this.getBody(body);
                OutputStream os = conn.getOutputStream();
                 os.write(outPutData);
             }
            try {
                // Reading the response code sends the request and connects. If this throws and
                // retry is off, statusCode keeps the 200 set by startRequest and processing
                // continues.
                this.statusCode = conn.getResponseCode();
            }
            catch (IOException e){
                if (this._enableRetry){
                    return RequestStatusRetry;
                }
            }


            // This runs after the connection is established, so the checked certificates are those
            // of the server that answered. A failed check expires the session, the same as a 401.
            if (conn instanceof HttpsURLConnection){
                final HttpsURLConnection connHttps = (HttpsURLConnection) conn;
                boolean checked = this.passCertCheck(connHttps);
                if (checked == false){
                    MainActivity.main().onSessionExpired();
                    if (this._listener != null) {
                        final DataRequest self = this;
                        MainActivity.main().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _listener.requestEnd(self, RequestStatusNoAuth);
                            }
                        });
                    }
                    return RequestStatusNoAuth;
                }
            }
            // Only own-server calls treat 429 and 503 as retryable. Other requests fall through to
            // the >= 400 error path.
            if (this._enableRetry){
                if (this.statusCode == 429 || this.statusCode == 503){
                    return RequestStatusRetry;
                }
            }
            // 401, 403 and 405 all map to RequestStatusNoAuth. Only 401 also expires the session
            // in MainActivity.
            if (this.statusCode == 401 || this.statusCode == 405 || this.statusCode == 403) {
                if (this.statusCode == 401){
                    MainActivity.main().onSessionExpired();
                }
                if (this._listener != null) {
                    final DataRequest self = this;
                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _listener.requestEnd(self, RequestStatusNoAuth);
                        }
                    });
                }
                return RequestStatusNoAuth;
            }
            else if (this.statusCode >= 400) {
                // The error body is read as text into _responseData so that listeners can inspect
                // it. _responseType stays ResponseString for the rest of this instance's life, and
                // a failed read is ignored.
                try {
                    this._responseType = ResponseString;
                    this.responseData(conn);
                }
                catch (Exception e){
                }
                if (this._listener != null) {
                    final DataRequest self = this;
                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _listener.requestEnd(self, RequestStatusError);
                        }
                    });
                }
                return RequestStatusError;
            }
            else
            {
                // Redirects are followed by hand because HttpURLConnection does not follow a
                // redirect that changes protocol, such as http to https. At most 3 hops are taken.
                // Running out of hops, or an interrupt, returns RequestStatusError, and no listener
                // callback is sent.
                if (this.statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || this.statusCode == HttpURLConnection.HTTP_MOVED_PERM
                        || this.statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    // Follow at most 3 redirects by hand
                    int retries = 3;
                    // Each hop goes through the same retry and auth checks as the first response.
                    // Trace: with a 302 reply, hop one drops retries to 2, hop two to 1 and hop
                    // three to 0. A fourth redirect then returns Error. A missing Location header
                    // makes new URL(null) throw, which the IOException handler below turns into
                    // RequestStatusNoConn.
                    while (true) {
                        if (retries <= 0) {
                            return RequestStatusError;
                        }
                        String newUrl = conn.getHeaderField("Location");
                        conn = this.requestClone(conn, newUrl);
                        int status = conn.getResponseCode();
                        this.statusCode = status;
                        if (this._enableRetry){
                            if (status == 429 || status == 503){
                                return RequestStatusRetry;
                            }
                        }
                        if (status == 401 || status == 405 || status == 403) {
                            if (status == 401){
                                MainActivity.main().onSessionExpired();
                            }
                            if (this._listener != null) {
                                final DataRequest self = this;
                                MainActivity.main().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _listener.requestEnd(self, RequestStatusNoAuth);

                                    }
                                });
                            }
                            return RequestStatusNoAuth;
                        } else if (status >= 400) {
                            if (this._listener != null) {
                                final DataRequest self = this;
                                MainActivity.main().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _listener.requestEnd(self, RequestStatusError);
                                    }
                                });
                            }
                            return RequestStatusError;
                        }
                        retries--;
                        if (this._requestActive == false){
                            return RequestStatusError;
                        }
                        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                || status == HttpURLConnection.HTTP_MOVED_PERM
                                || status == HttpURLConnection.HTTP_SEE_OTHER){
                            continue;
                        }
                        break;
                    }
                }
                // At this point conn is the last connection in the redirect chain, or the original
                // one if there was no redirect.
                boolean respond = this.responseData(conn);
                if (respond) {
                    // requestData is posted whenever the body was read, even if validateResult
                    // then reports an error.
                    if (this._listener != null) {
                        final DataRequest self = this;
                        MainActivity.main().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _listener.requestData(self, responseObject());
                            }
                        });
                    }
                }
                int status = RequestStatusError;
                // The subclass hook decides between Ok and Error using the headers stored by
                // responseData.
                if (this.validateResult(main, this.responseHeaders)){
                    status = RequestStatusOk;
                }
                // Nothing is posted once the request has been interrupted. An interrupted read
                // sends Error only if _requestActive was set true again before this point.
                if (respond == false && this._requestActive && this._listener != null) {
                    final DataRequest self = this;
                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _listener.requestEnd(self, RequestStatusError);
                        }
                    });
                } else if (this._requestActive && this._listener != null) {
                    final int finalStatus = status;
                    final DataRequest self = this;
                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _listener.requestEnd(self, finalStatus);
                        }
                    });
                }
                return status;
            }

        } catch (SocketTimeoutException e) {
            Helpers.log("timeout", "SocketTimeout for " + this.getHttpsUri());
            // 404 marks a timeout for callers that read statusCode. The status returned is still
            // RequestStatusNoConn.
            this.statusCode = 404;
            final DataRequest self = this;
            // Here the callback goes through the main argument rather than MainActivity.main().
            // The active and listener check runs on the UI thread, at the time the runnable
            // executes.
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_requestActive && _listener != null) {
                        _listener.requestEnd(self, RequestStatusNoConn);
                    }
                }
            });
            return RequestStatusNoConn;
        } catch (IOException e) {
            final DataRequest self = this;
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_requestActive && _listener != null) {
                        _listener.requestEnd(self, RequestStatusNoConn);
                    }
                }
            });
            return RequestStatusNoConn;
        }
    }

    public int startRequest(final Activity main, boolean detach){
        // prepareData supplies the body. When it is null, no output is opened and no body headers
        // are sent.
        final String data = this.prepareData();
        final String method = this._method;
        // A missing method returns early, with no listener call and _requestActive left unchanged.
        if (method == null){
            return RequestStatusBadData;
        }
        final String url = this.getHttpsUri();
        this.statusCode = 200;
        if (this._listener != null) {
            // requestStart is called on the caller's thread, before the request becomes active.
            this._listener.requestStart(this, RequestStatusOk);
        }
        this._requestActive = true;


        // The detached path returns Ok immediately. Its real outcome arrives only through the
        // listener.
        if (detach){
            new Thread(new Runnable() {
                public void run() {
                    TrafficStats.setThreadStatsTag(DataRequest.THREAD_ID);
                    performDataRequest(main, url, method, data);
                }
            }).start();
            return RequestStatusOk;
        }
        else {
            TrafficStats.setThreadStatsTag(DataRequest.THREAD_ID);
            DataRequest.THREAD_ID++;
            return this.performDataRequest(main, url, method, data);
        }
    }

    /**
     * Clearing the flag stops body reads and redirect loops at their next check and suppresses
     * requestEnd. A requestData callback that is already posted still runs.
     */
    public void interuppt(){
        this._requestActive = false;
    }

    public String prepareData(){
        return null;
    }

    /**
     * Returns the field that matches the response type as stored, with no conversion. An unknown
     * type gives null.
     */
    public Object responseObject(){
        switch (this._responseType){
            case ResponseJSONObject:
                return this.responseJSONObject(false);
            case ResponseJSONArray:
                return this.responseJSONArray(false);
            case ResponseString:
                return this.responseString(false);
            case ResponseByte:
                return this.responseBytes();
        }
        return null;
    }

    public byte[] responseBytes(){
        return this._responseByte;
    }

    /**
     * With parse false, or when text is already present, returns _responseData as it is. Otherwise
     * it falls back to the JSON object text, then the array text, then the bytes decoded with the
     * platform default charset.
     */
    public String responseString(boolean parse){
        if (parse == false || this._responseData != null){
            return this._responseData;
        }
        else{
            if (this._responseJsonObject != null){
                return this._responseJsonObject.toString();
            }
            else if (this._responseJsonArray != null){
                return this._responseJsonArray.toString();
            }
            if (this._responseByte != null){
               try {
                   return new String(this._responseByte);
               }
               catch (Exception e){

               }
            }
            return null;
        }
    }

    /**
     * With parse true and no parsed object, builds a fresh object from the text each time without
     * caching it. It returns null when there is no text either.
     */
    public RCJSONObject responseJSONObject(boolean parse){
        if (parse == false || this._responseJsonObject != null){
            return this._responseJsonObject;
        }
        else{
            if (this._responseData != null){
                return RCJSONObject.create(this._responseData);
            }
            return null;
        }
    }

    /**
     * Same fallback as responseJSONObject: a new array is parsed from _responseData on each call
     * and is not stored.
     */
    public RCJSONArray responseJSONArray(boolean parse){
        if (parse == false || this._responseJsonArray != null){
            return this._responseJsonArray;
        }
        else{
            if (this._responseData != null){
                return RCJSONArray.create(this._responseData);
            }
            return null;
        }
    }

    /**
     * The base class accepts every response. This result decides whether a 2xx or 3xx outcome
     * becomes RequestStatusOk or RequestStatusError.
     */
    protected boolean validateResult(final Activity main, Map<String, List<String>> headers){
        return true;
    }
}
