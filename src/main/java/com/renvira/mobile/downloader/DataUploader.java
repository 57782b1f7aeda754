/*
 * Uploads one local file in a multipart/form-data POST on a background thread, with optional text
 * fields sent alongside it. The caller fills the public fields first, and each non-null field
 * becomes a text field of a MultipartRequest, while the file becomes its "file" part. The
 * multipart request supplies both the Content-Type header and the fixed body length, and both are
 * set before the body is streamed. Start and end are reported to a DownloadObject.Listener on the
 * UI thread, and resultCode keeps the HTTP status. Any status below 400 counts as accepted.
 */
package com.renvira.mobile.downloader;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.downloader.helper.MultipartRequest;
import com.renvira.mobile.protocol.DataRequest;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

// S3 uploader
public class DataUploader
{
    /**
     * Each of these fields is optional: a null field is left out of the form rather than sent
     * empty.
     */
    public String             AWSAccessKeyId       = null;
    public String             success_action_redirect       = null;
    public String             policy      = null;
    public String             signature      = null;
    public String             key      = null;
    /**
     * Sent as a form field named Content-Type inside the body, not as the request header; the
     * header comes from the multipart request object.
     */
    public String             content_type      = null;

    /**
     * Set by the upload thread once the status line is read; before that it keeps its earlier
     * value, which is 0 on a new instance.
     */
    public int                resultCode;
    public String             resultData;

    /**
     * Reads line by line and concatenates without separators, so line breaks are lost. A read
     * error ends the loop early with the partial text, and the reader and its stream are closed
     * either way.
     */
    private String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch (IOException e)
        { }
        finally
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            { }
        }
        return sb.toString();
    }

    /**
     * Returns immediately and does the work on a new thread. downloadStart is posted to the UI
     * thread first, and downloadEnd follows for a response, a malformed URL or an I/O error.
     */
    public void performUpload(Activity activity, final DownloadObject.Listener listener, final String urlServer, final String filePath)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Built on the upload thread from the public fields, so they must all be set
                // before performUpload is called.
                Map<String, String> params = new HashMap();
                if (key != null)
                {
                    params.put("key", key);
                }

                if (AWSAccessKeyId != null)
                {
                    params.put("AWSAccessKeyId", AWSAccessKeyId);
                }

                if (success_action_redirect != null)
                {
                    params.put("success_action_redirect", success_action_redirect);
                }

                if (policy != null)
                {
                    params.put("policy", policy);
                }

                if (signature != null)
                {
                    params.put("signature", signature);
                }

                if (content_type != null)
                {
                    params.put("Content-Type", content_type);
                }

                Map<String, MultipartRequest.DataPart> uploadData = new HashMap<String, MultipartRequest.DataPart>();
                // The file part is keyed "file" and is also handed the listener.
                uploadData.put("file", new MultipartRequest.FileDataPart(filePath, null, listener));

                HttpURLConnection conn = null;
                DataOutputStream dos = null;

                try
                {
                    MainActivity.main().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.downloadStart(null, true);
                        }
                    });

                    // A malformed URL or any I/O error from here on lands in a catch below that
                    // reports downloadEnd(null, false).
                    URL url = new URL(DataRequest.routeUrl(urlServer));
                    conn = (HttpURLConnection) url.openConnection();
                    // Only connecting is limited, to 5000 ms; no read timeout is set here.
                    conn.setConnectTimeout(5000);
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));

                    MultipartRequest formDataMultipart = new MultipartRequest(listener);
                    // The header value comes from the multipart request object itself, unlike
                    // BinayUploader, where the caller supplies the type.
                    conn.setRequestProperty("Content-Type", formDataMultipart.getBodyContentType());
                    // Fields and the file part are both set before getBodyLength is read. The
                    // fixed length then has to equal the bytes write produces, or
                    // HttpURLConnection fails the upload with an IOException.
                    formDataMultipart.setParams(params);
                    formDataMultipart.setData(uploadData);
                    // The cast selects the int overload of setFixedLengthStreamingMode.
                    conn.setFixedLengthStreamingMode((int)formDataMultipart.getBodyLength());

                    // Opening the output stream connects and commits the headers, so all request
                    // properties must already be in place.
                    dos = new DataOutputStream(conn.getOutputStream());
                    formDataMultipart.write(dos);

                    dos.flush();

                    // Success here means the server answered with a non-error status.
                    dos.close();

                    // Waits for the status line; an IOException here is reported as a failed
                    // upload.
                    resultCode = conn.getResponseCode();
                    // Example: 204 or 303 gives true; 403 or 503 gives false, with
                    // HTTP_BAD_REQUEST being 400.
                    final boolean accepted = resultCode < HttpURLConnection.HTTP_BAD_REQUEST;

                    MainActivity.main().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.downloadEnd(null, accepted);
                        }
                    });
                }
                catch (final MalformedURLException ex)
                {
                    MainActivity.main().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.downloadEnd(null, false);
                        }
                    });

                }
                catch (final IOException ioe)
                {
                    MainActivity.main().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.downloadEnd(null, false);
                        }
                    });

                }
                finally
                {
                    // Releases the stream and the connection on every path, including failed
                    // writes; errors from close are ignored.
                    if (dos != null)
                    {
                        try
                        {
                            dos.close();
                        }
                        catch (IOException e)
                        { }
                    }
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

}
