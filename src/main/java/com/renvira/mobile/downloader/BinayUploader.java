/*
 * Uploads one local file as the body of a single PUT request on a background thread, and reports
 * start and end to a DownloadObject.Listener on the UI thread. The caller sets content_type before
 * calling performUpload, and it is sent as the request's Content-Type header. The file is wrapped
 * as the "file" part of a BinaryRequest, whose body length fixes the streaming length before its
 * bytes are written. After the body is sent, resultCode holds the HTTP status, and downloadEnd
 * gets true for any status below 400. It gets false for other statuses and for a URL or I/O
 * failure.
 */
package com.renvira.mobile.downloader;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.downloader.helper.BinaryRequest;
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

public class BinayUploader
{
    /**
     * Sent as given as the Content-Type header, with no default applied here, so it must be set
     * before performUpload is called.
     */
    public String             content_type         = null;

    /**
     * Written by the upload thread once the response status arrives; until then it keeps its
     * earlier value, which is 0 on a new instance.
     */
    public int                resultCode;
    public String             resultData;

    /**
     * Joins lines with no separator, so line breaks are dropped. A read error stops reading and
     * returns the text read so far, and closing the reader also closes the stream in every case.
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
     * Returns at once because the request runs on a new thread. Every listener callback is posted
     * to the main activity's UI thread: downloadStart first, then downloadEnd after a response, a
     * malformed URL or an I/O failure.
     */
    public void performUpload(Activity activity, final DownloadObject.Listener listener, final String urlServer, final String filePath)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Map<String, BinaryRequest.DataPart> uploadData = new HashMap<String, BinaryRequest.DataPart>();
                // The file is the only part, keyed "file", and the listener is also passed to the
                // part.
                uploadData.put("file", new BinaryRequest.FileDataPart(filePath, null, listener));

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

                    // From here a malformed URL or any I/O error jumps to a catch below, which
                    // reports downloadEnd(null, false).
                    URL url = new URL(DataRequest.routeUrl(urlServer));
                    conn = (HttpURLConnection) url.openConnection();
                    // Only connecting is limited to 5000 ms; no read timeout is set here.
                    conn.setConnectTimeout(5000);
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    conn.setRequestMethod("PUT");
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));

                    BinaryRequest formDataMultipart = new BinaryRequest(listener);
                    conn.setRequestProperty("Content-Type", content_type);
                    // The parts are set before the body length is read on the next line.
                    formDataMultipart.setData(uploadData);
                    // Fixed-length mode needs the body length before getOutputStream, and the
                    // bytes written must match it.
                    conn.setFixedLengthStreamingMode(formDataMultipart.getBodyLength());

                    // getOutputStream connects and commits the headers, so every request property
                    // and the streaming mode must be set before this line.
                    dos = new DataOutputStream(conn.getOutputStream());
                    formDataMultipart.write(dos);

                    dos.flush();

                    // Success here means the server answered with a non-error status.
                    dos.close();

                    // Blocks until the status line is read, and can throw IOException, which is
                    // reported as a failure below.
                    resultCode = conn.getResponseCode();
                    // Example: 200 or 302 gives true; 400, 404 or 500 gives false, since
                    // HTTP_BAD_REQUEST is 400.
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
                    // Runs on every path so the stream and connection are released even when
                    // writing or reading the status failed; errors from close are ignored.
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
                        // Reached after a response code was read or after a failure was reported.
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

}
