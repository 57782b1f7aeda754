/*
 * Downloads one file over HTTP(S) on a background thread into a temporary .tmp file, then renames
 * it onto the destination path when the received byte count fits the announced length.
 * resumeDownload starts the worker. The worker sends a GET with fixed, caller-added and cookie
 * headers, streams the body in 64 KiB reads, and reports start, throttled progress, a signature
 * verdict and the end to a Listener, always by posting onto the MainActivity UI thread. The worker
 * and those posted callbacks share threadActive, which cancel(), removeDownload() and clear() set
 * to false to stop reading and silence pending callbacks. An optional byte signature set through
 * setHeaderCheck is searched for in the first 16 bytes, and the download is aborted when it is
 * absent.
 */
package com.renvira.mobile.downloader;

import android.app.Activity;
import android.webkit.CookieManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.protocol.DataRequest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class DownloadObject
{

    /**
     * Callbacks the worker delivers, each posted through runOnUiThread and checked against the
     * listener (and, except for downloadStart, against threadActive) when the post runs. In the
     * shown code downloadStart always gets newdown true and downloadProgress always gets
     * extraprogress 0.
     */
    public abstract static class Listener
    {
        public abstract void downloadStart(DownloadObject down, boolean newdown);

        public abstract void downloadProgress(DownloadObject down, long completedkb, long maxsizekb, boolean firstprogress, long extraprogress);

        /**
         * success is true only when the temp file was renamed onto the destination path; a non-200
         * response and every failure handler pass false.
         */
        public abstract void downloadEnd(DownloadObject down, boolean success);

        /**
         * verified is true when the signature matched or notifyPdfVerified was set, and false when
         * the first 16 bytes lack the signature; after a false no downloadEnd follows, because the
         * worker returns without posting one.
         */
        public abstract void downloadPdfVerify(DownloadObject down, boolean verified);
    }

    private static int THREAD_ID = 100000;

    public String downloadId;

    public int downloadedSizeKb;

    /**
     * Set to 403 when a FileNotFoundException reaches the worker's outer handler for a download
     * from the app's own servers, and to -1 on a ProtocolException; other paths leave it
     * unchanged.
     */
    public int errorCode;

    public DownloadVerifier.DownloadData data;

    /**
     * Holds the HTTP response code, then is overwritten with 404 by the timeout, unknown-host,
     * IllegalStateException, FileNotFoundException, ProtocolException and IOException handlers;
     * the generic Exception handler leaves it as it was.
     */
    protected int statusCode;

    /**
     * Starts true and is only ever set to false, by cancel(). The read loop checks it per chunk,
     * and each posted callback checks it again when it runs, so a cancel also silences posts
     * already queued. Nothing sets it back, so after cancel() a later resumeDownload() stops at
     * its first chunk.
     */
    boolean threadActive = true;

    /**
     * Set by the worker when the encoded URI starts with the sync or main server address. It adds
     * the App-Platform and Sync-Version headers and the auth cookies, uses a 5 s connect timeout
     * instead of 10 s, skips the WebView cookies, and makes a FileNotFoundException set errorCode
     * 403.
     */
    protected boolean rcDownload = false;
    protected boolean pdfVerified = false;
    /**
     * Set by the same prefix test in the constructor, but there it is tested against the raw URL
     * before encoding.
     */
    protected boolean pdfTrustDownload = false;
    /**
     * Signature expected within the first 16 bytes; null means no check. doHeaderCheck sets it
     * back to null after its one verdict.
     */
    private byte[] _headerCheck = null;
    /**
     * When true, the next chunk posts downloadPdfVerify(true) and clears it, whether or not a
     * signature is set.
     */
    protected boolean notifyPdfVerified = false;

    /**
     * 10485760 bytes (10 MiB). It is the progress maximum when the server reports a zero length,
     * and the step by which that maximum grows once more bytes arrive than it allows.
     */
    private final int TOTAL_DOWNSIZE = 10485760;

    private HashMap<String, String> _additionalHeaders = new HashMap<String, String>();

    private long _expectedFileSize = 0;
    private long _totalFileSize = 0;
    private long _totalBytesReceived = 0;
    private long _lastCompleted = 0;

    private boolean firstProgress = true;

    protected boolean firstHit = true;

    /**
     * Size of each read buffer, and also the amount of unreported data above which a progress
     * callback is posted.
     */
    final int bufferLength = 65536;

    public String _downloadUri;
    public String _downloadPath;
    /**
     * Path of the .tmp file being written. It is null when none exists, and it is set to null
     * after a successful rename so the final cleanup does not target that path.
     */
    private String _downloadPathTemp;

    public Listener _downloadListener;

    /**
     * Window that collects the first _cachedDataLen (16) body bytes for the signature search.
     * _cachedDataCounter counts the bytes stored and only grows, so the search runs at most once
     * per object.
     */
    private byte[] _cachedData = null;
    private int _cachedDataLen = 16;
    private int _cachedDataCounter = 0;

    /**
     * Only stores state: the URL is kept in its encoded form, and nothing is fetched until
     * resumeDownload is called.
     */
    public DownloadObject(String url, Listener listener, String destinationpath, long expectedFileSize)
    {
        _downloadListener = listener;

        _downloadUri = url;

        _downloadUri = Helpers.encodeDownloadUri(_downloadUri);
        _downloadPath = destinationpath;

        _expectedFileSize = expectedFileSize;
        _totalFileSize = -1;
        _totalBytesReceived = 0;

        String syncurl = Settings.Companion.getSyncServerAddress();
        String readcubeurl = Settings.Companion.getServerAddress();

        // Tests the raw url argument, not the encoded _downloadUri that the worker tests later.
        if(url.startsWith(syncurl) || url.startsWith(readcubeurl))
            pdfTrustDownload = true;
    }

    /**
     * Call this before resumeDownload. Bytes are cached only from chunks read while a signature is
     * set, so setting one mid-download tests later bytes instead of the file's start.
     */
    public void setHeaderCheck(byte[] headercheck)
    {
        _headerCheck = headercheck;
    }

    /**
     * Installs the factory as the process-wide default for HttpsURLConnection, so it applies to
     * every HTTPS connection opened afterwards, not only this one. Any exception is ignored and
     * the previous default stays.
     */
    private void setTrustCerts()
    {
        try
        {
            // null trust managers select the platform's default certificate validation
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch(Exception e) { }
    }
    
    public int statusCode()
    {
        return statusCode;
    }

    /**
     * Only flips threadActive. If the worker is reading, it returns at its next chunk, closes its
     * streams and deletes the temp file without posting downloadEnd.
     */
    public void cancel()
    {
        threadActive = false;
    }

    /**
     * Builds a new path on each call from the PDF storage directory, a fresh GUID and .tmp, so
     * each attempt writes a separate file.
     */
    private String tempDownloadPath()
    {
        return String.format(Locale.ENGLISH,"%s/%s.tmp", PdfDocManager.defaultManager().pdfsPathForStorage(), Settings.Companion.generateNewGUID());
    }

    /**
     * Deletes the current temp file and forgets its path. It is called before an attempt, by the
     * worker's final cleanup and by removeDownload.
     */
    private void removeTempDownloadPath()
    {
        Helpers.deleteFile(_downloadPathTemp);
        _downloadPathTemp = null;
    }

    /**
     * Starts a new worker thread on each call and returns at once. MainActivity.main() is fetched
     * on the calling thread and used for all UI posts. Each run deletes the destination and
     * truncates a new temp file, so it restarts from byte zero rather than continuing a partial
     * file.
     */
    public void resumeDownload()
    {
        MainActivity act = MainActivity.main();

        DownloadObject downobj = this;

        Thread downloadthread = new Thread(()->
                {
                    int totalRead = 0;

                    URL pdfdownloadurl;
                    URLConnection urlconn;
                    HttpURLConnection pdfdownloadconn;
                    BufferedOutputStream output = null;

                    String cookiestr;

                    InputStream input = null;

                    // With a single try, the read loop body runs once, and a caught read exception
                    // counts retries down to 0 and ends the download as failed.
                    int retries = 1;

                    byte[] tofilebuffer = new byte[bufferLength];
                    // Bytes written since the last progress post; reset to 0 each time a post is
                    // made.
                    int writinglength = 0;

                    try
                    {
                        String syncurl = Settings.Companion.getSyncServerAddress();
                        String readcubeurl = Settings.Companion.getServerAddress();

                        if(_downloadUri.startsWith(syncurl) || _downloadUri.startsWith(readcubeurl))
                        {
                            rcDownload = true;
                        }

                        // Removing the destination first means any failure below leaves no file at
                        // that path.
                        Helpers.deleteFile(_downloadPath);

                        // Any temp file left by an earlier run on this object is deleted before a
                        // new path is chosen.
                        removeTempDownloadPath();

                        _downloadPathTemp = tempDownloadPath();

                        Helpers.deleteFile(_downloadPathTemp);

                        // Posted before any network work. Unlike the other posts, it checks only
                        // the listener and not threadActive.
                        act.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(_downloadListener != null)
                                    _downloadListener.downloadStart(downobj, true);
                            }
                        });

                        // FileOutputStream throws FileNotFoundException when the temp file cannot
                        // be created, and that goes to the outer FileNotFoundException handler.
                        output = new BufferedOutputStream(new FileOutputStream(_downloadPathTemp));

                        // Runs before openConnection so this connection already uses the newly
                        // installed socket factory.
                        setTrustCerts();

                        // With no listener the worker stops here, and the finally block closes and
                        // deletes the empty temp file.
                        if(_downloadListener == null)
                        {
                            return;
                        }

                        pdfdownloadurl = new URL(DataRequest.routeUrl(_downloadUri));

                        urlconn = pdfdownloadurl.openConnection();

                        // A non-HTTP scheme such as file: yields a plain URLConnection and is
                        // reported as a failed download.
                        if(!(urlconn instanceof HttpURLConnection))
                        {
                            Thread.sleep(300);

                            act.runOnUiThread(()->
                            {
                                if(threadActive && _downloadListener != null)
                                {
                                    _downloadListener.downloadEnd(downobj, false);
                                }
                            });

                            return;
                        }

                        pdfdownloadconn = (HttpURLConnection) urlconn;

                        pdfdownloadconn.setRequestMethod("GET");
                        pdfdownloadconn.setRequestProperty("Connection", "keep-alive");
                        pdfdownloadconn.setRequestProperty("Cache-Control", "no-cache");

                        pdfdownloadconn.setUseCaches(false);
                        pdfdownloadconn.setDefaultUseCaches(false);

                        for(String key : _additionalHeaders.keySet())
                        {
                            pdfdownloadconn.setRequestProperty(key, _additionalHeaders.get(key));
                        }

                        pdfdownloadconn.setRequestProperty("Accept", "*/*");

                        if(rcDownload)
                        {
                            pdfdownloadconn.setRequestProperty("App-Platform", "mobile");
                            pdfdownloadconn.setRequestProperty("Sync-Version", "3");
                            // Only the app's own servers get the auth cookies; other hosts get the
                            // WebView cookies below instead.
                            Settings.Companion.setAuthCookiesUrl(act, pdfdownloadconn);
                        }

                        if(!rcDownload)
                        {
                            pdfdownloadconn.setConnectTimeout(10000);
                        }
                        else
                            pdfdownloadconn.setConnectTimeout(5000);

                        if(!rcDownload)
                        {
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.setAcceptCookie(true);

                            // Reads the cookies the WebView holds for this URI, so a third-party
                            // download carries the same session as the page that linked it.
                            cookiestr = cookieManager.getCookie(_downloadUri);

                            if(cookiestr != null)
                            {
                                pdfdownloadconn.setRequestProperty("Cookie", cookiestr);
                            }
                        }

                        // No chunked streaming mode: it applies to a request body, which this GET
                        // never sends (the JVM's HttpURLConnection refuses a streaming GET).
                        pdfdownloadconn.setInstanceFollowRedirects(true);

                        // A GET with no request body: input only, no output.
                        pdfdownloadconn.setDoInput(true);
                        pdfdownloadconn.setDoOutput(false);

                        pdfdownloadconn.connect();

                        // getResponseCode performs the request and waits for the status line; an
                        // unreachable or timed-out host throws here, before any body is read.
                        statusCode = pdfdownloadconn.getResponseCode();

                        // HttpURLConnection.getInputStream throws for 4xx and 5xx responses, so an
                        // error status ends here as a failure, with statusCode keeping the
                        // server's code.
                        try
                        {
                            input = pdfdownloadconn.getInputStream();
                        } catch(IOException err)
                        {
                            Thread.sleep(300);

                            act.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(threadActive && _downloadListener != null)
                                    {
                                        _downloadListener.downloadEnd(downobj, false);
                                    }
                                }
                            });

                            return;
                        }

                        long totalsizekb;
                        long totalmaxsizekb;

                        // Only 200 counts. Other codes such as 206, and responses that an
                        // overriding validDownload rejects, go to the else branch.
                        if(statusCode == 200 && validDownload(pdfdownloadconn.getHeaderFields()))
                        {
                            // getContentLength returns -1 when the length is absent or too large
                            // for an int. In that case the growth step below is skipped, the
                            // progress maximum is 0 (-1 / 1024 in integer division), and the
                            // rename is allowed whatever the count.
                            long contentsize = pdfdownloadconn.getContentLength();

                            // A zero length becomes 10485760. For example, 25 MiB arriving then
                            // raises the maximum to 20 MiB and 30 MiB as the count passes each
                            // mark.
                            if(contentsize == 0)
                                contentsize = TOTAL_DOWNSIZE;

                            while(retries > 0)
                            {
                                try
                                {
                                    int readlen;

                                    while((readlen = input.read(tofilebuffer)) != -1)
                                    {
                                        // Checked before the chunk is written, so nothing more
                                        // reaches the temp file after a cancel.
                                        if(!threadActive)
                                        {
                                            Helpers.log("protocol", "downloadpdf thread close " + _downloadUri);

                                            return;
                                        }

                                        output.write(tofilebuffer, 0, readlen);
                                        // Flushing each chunk keeps the temp file on disk equal to
                                        // everything read so far.
                                        output.flush();

                                        totalRead += readlen;

                                        writinglength += readlen;

                                        // A failed signature check stops the worker after this
                                        // chunk is already written; the finally blocks then close
                                        // and delete the temp file.
                                        if(doHeaderCheck(tofilebuffer, readlen, act, downobj))
                                            return;

                                        // Once the byte count exceeds a known contentsize, 10 MiB
                                        // is added to contentsize, the progress maximum.
                                        if(contentsize > 0 && totalRead > contentsize)
                                            contentsize += TOTAL_DOWNSIZE;

                                        // Integer division: for example, 150000 bytes read gives
                                        // 146 KB.
                                        totalsizekb = totalRead / 1024;

                                        if(threadActive)
                                        {
                                            totalmaxsizekb = contentsize / 1024;

                                            // Throttles progress posts. With full 65536-byte
                                            // reads, the first read leaves writinglength at 65536,
                                            // which is not above the limit; the second makes it
                                            // 131072 and posts. So at most one post happens per
                                            // two full buffers.
                                            if(writinglength > bufferLength)
                                            {
                                                final long completedkbfinal = totalsizekb;
                                                final long maxsizekbfinal = totalmaxsizekb;

                                                writinglength = 0;

                                                act.runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        if(threadActive && _downloadListener != null)
                                                        {
                                                            // firstHit is cleared on the UI thread, so only the
                                                            // first delivered progress callback sees true.
                                                            _downloadListener.downloadProgress(downobj, completedkbfinal, maxsizekbfinal, firstHit, 0);
                                                            firstHit = false;
                                                        }
                                                    }
                                                });

                                                try
                                                {
                                                    // A 10 ms pause after each progress post.
                                                    Thread.sleep(10);
                                                } catch(Exception err)
                                                {
                                                }
                                            }
                                        } else
                                        {
                                            Helpers.log("protocol", "downloadpdf thread interr " + _downloadUri);

                                            return;
                                        }
                                    }

                                    // Reached only when the stream ends normally; this leaves the
                                    // retry loop.
                                    retries = 0;
                                } catch(UnknownHostException err)
                                {
                                    // When cancelled with a listener still set, it returns
                                    // silently; otherwise it marks 404 and posts a failure.
                                    if(--retries == 0)
                                    {
                                        if(_downloadListener != null && !threadActive)
                                        {
                                            Helpers.log("protocol", "downloadpdf thread close " + _downloadUri);

                                            return;
                                        }

                                        Thread.sleep(300);

                                        statusCode = 404;

                                        act.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(threadActive && _downloadListener != null)
                                                {
                                                    _downloadListener.downloadEnd(downobj, false);
                                                }
                                            }
                                        });

                                        return;
                                    }
                                } catch(SocketTimeoutException err)
                                {
                                    if(--retries == 0)
                                    {
                                        if(_downloadListener != null && !threadActive)
                                        {
                                            Helpers.log("protocol", "downloadpdf thread close " + _downloadUri);

                                            return;
                                        }

                                        Thread.sleep(300);

                                        statusCode = 404;

                                        act.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(threadActive && _downloadListener != null)
                                                {
                                                    _downloadListener.downloadEnd(downobj, false);
                                                }
                                            }
                                        });

                                        return;
                                    }
                                } catch (IllegalStateException err) {
                                    // Unlike the two handlers above, this one reports and sets 404
                                    // only while the download is still active.
                                    if(--retries == 0)
                                    {
                                        if(threadActive)
                                        {
                                            Thread.sleep(300);

                                            statusCode = 404;

                                            act.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if(threadActive && _downloadListener != null)
                                                    {
                                                        _downloadListener.downloadEnd(downobj, false);
                                                    }
                                                }
                                            });
                                        }

                                        return;
                                    }
                                } finally
                                {
                                    // streams are closed after every attempt, also on return or error
                                    if(input != null)
                                    {
                                        input.close();
                                        input = null;
                                    }

                                    if(output != null)
                                    {
                                        output.close();
                                        output = null;
                                    }
                                }
                            }

                            // The temp file only becomes the destination after the streams are
                            // closed by the finally block above.
                            File tempfile = new File(_downloadPathTemp);
                            File destfile = new File(_downloadPath);

                            // The count must equal contentsize, or the length must be unknown. For
                            // example, Content-Length 1000 with 1000 bytes read renames. With 999
                            // bytes it does not. With 1200 bytes, the growth step has raised
                            // contentsize to 10486760, so it does not either. A zero length
                            // replaced by 10485760 renames only if exactly that many bytes arrive.
                            final boolean renamed = (contentsize == totalRead || contentsize <= 0)
                                    && tempfile.renameTo(destfile);

                            // Once renamed, the path now names the destination, so it is cleared
                            // before the final removeTempDownloadPath runs.
                            if(renamed)
                                _downloadPathTemp = null;

                            Thread.sleep(300);

                            act.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(threadActive && _downloadListener != null)
                                    {
                                        _downloadListener.downloadEnd(downobj, renamed);
                                    }
                                }
                            });
                        } else
                        {
                            // output was opened above and is still open on this branch; the
                            // finally block then deletes the empty temp file.
                            output.close();

                            if(input != null)
                            {
                                input.close();
                                input = null;
                            }

                            Thread.sleep(300);

                            Helpers.log("protocol", "downloadpdf pdf cancel status " + statusCode);
                            act.runOnUiThread(()->
                            {
                                if(threadActive && _downloadListener != null)
                                    _downloadListener.downloadEnd(downobj, false);
                            });
                        }
                    } catch(FileNotFoundException err)
                    {
                        if(threadActive)
                        {
                            statusCode = 404;

                            if(rcDownload)
                                errorCode = 403;

                            try
                            {
                                Thread.sleep(300);
                            } catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            act.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(threadActive && _downloadListener != null)
                                    {
                                        _downloadListener.downloadEnd(downobj, false);
                                    }
                                }
                            });
                        }
                    } catch(SocketTimeoutException err)
                    {
                        // Thrown by connect() or getResponseCode when the 10 s or 5 s connect
                        // timeout elapses.
                        if(threadActive)
                        {
                            statusCode = 404;

                            try
                            {
                                Thread.sleep(300);
                            } catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            act.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(threadActive && _downloadListener != null)
                                    {
                                        _downloadListener.downloadEnd(downobj, false);
                                    }
                                }
                            });
                        }
                    } catch(ProtocolException err)
                    {
                        // Marked by errorCode -1 so callers can tell it apart from other failures.
                        if(threadActive)
                        {
                            statusCode = 404;
                            errorCode = -1;

                            try
                            {
                                Thread.sleep(300);
                            } catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            act.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(threadActive && _downloadListener != null)
                                    {
                                        _downloadListener.downloadEnd(downobj, false);
                                    }
                                }
                            });
                        }
                    } catch(IOException err)
                    {
                        // Handled after its subclasses, as Java requires. Here statusCode becomes
                        // 404 even when the download was cancelled.
                        statusCode = 404;

                        if(threadActive)
                        {
                            try
                            {
                                Thread.sleep(300);
                            } catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            act.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(threadActive && _downloadListener != null)
                                    {
                                        _downloadListener.downloadEnd(downobj, false);
                                    }
                                }
                            });
                        }
                    } catch(Exception err)
                    {
                        // Catches everything else, including an InterruptedException from the
                        // sleeps and runtime errors. The error is passed to
                        // MainActivity.sentryError and statusCode is left unchanged.
                        MainActivity.sentryError(err);

                        try
                        {
                            Thread.sleep(300);
                        } catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        act.runOnUiThread(()->
                        {
                            if(threadActive && _downloadListener != null)
                            {
                                _downloadListener.downloadEnd(downobj, false);
                            }
                        });
                    } finally
                    {
                        // Runs on every exit, including early returns. It closes output if an
                        // earlier step has not, then deletes the temp file, whose path is null
                        // after a successful rename.
                        if(output != null)
                        {
                            try
                            {
                                output.close();
                            } catch(IOException e)
                            {
                            }
                        }

                        removeTempDownloadPath();
                    }
                });

        downloadthread.start();


    }

    /**
     * Called once per chunk. It returns true only when the signature is missing from the first 16
     * bytes, which tells the caller to abort.
     */
    private boolean doHeaderCheck(byte[] tofilebuffer, int readlen, Activity act, DownloadObject downobj)
    {
        if(notifyPdfVerified)
        {
            act.runOnUiThread(()->
            {
                if(threadActive && _downloadListener != null)
                    _downloadListener.downloadPdfVerify(downobj, true);
            });

            notifyPdfVerified = false;
        }

        if(_headerCheck != null)
        {
            // Works only until the 16-byte window is full. After a verdict _headerCheck is null,
            // so later chunks skip this block.
            if(_cachedDataCounter < _cachedDataLen)
            {
                if(_cachedData == null)
                    _cachedData = new byte[_cachedDataLen];

                // Copies from the start of each chunk. For example, reads of 10 and then 20 bytes
                // store 10 bytes and return, then store 6 more, which fills the window and moves
                // on to the search.
                for(int i = 0; i < readlen; ++i)
                {
                    _cachedData[_cachedDataCounter] = tofilebuffer[i];

                    if(++_cachedDataCounter >= _cachedDataLen)
                        break;
                }

                if(_cachedDataCounter < _cachedDataLen)
                {
                    return false;
                }

                // A signature longer than 16 bytes gives the outer loop no offset to try, so it
                // never matches. An empty signature never matches either, because its inner loop
                // never sets equal.
                boolean equal = false;

                // The signature is tried at each start offset j up to 16 minus its length. For
                // example, a 4-byte signature is tried at offsets 0 to 12.
                for(int j = 0; j <= _cachedDataCounter-_headerCheck.length; ++j)
                {
                    int counter = 0;

                    for(int k = 0; k < _headerCheck.length; ++k)
                    {
                        if(_cachedData[k+j] != _headerCheck[k])
                            break;

                        ++counter;

                        if(counter == _headerCheck.length)
                        {
                            equal = true;

                            break;
                        }
                    }

                    if(equal == true)
                        break;
                }

                // On a match the check is switched off and the download goes on.
                if(equal == true)
                {
                    _headerCheck = null;

                    act.runOnUiThread(()->
                    {
                        if(threadActive && _downloadListener != null)
                            _downloadListener.downloadPdfVerify(downobj, true);
                    });

                    return false;
                }

                // On a mismatch the check is also switched off, and the caller is told to abort.
                _headerCheck = null;

                act.runOnUiThread(()->
                {
                    if(threadActive && _downloadListener != null)
                        _downloadListener.downloadPdfVerify(downobj, false);
                });

                return true;
            }
        }

        return false;
    }

    /**
     * The value comes first and the key second. Either one empty means nothing is stored, and a
     * repeated key replaces the earlier value. Headers are read when the connection is built, so
     * add them before resumeDownload.
     */
    public void addHeader(String val, String key)
    {
        if(val.length() == 0 || key.length() == 0)
            return;

        _additionalHeaders.put(key, val);
    }

    public boolean hasHeader(String key)
    {
        return _additionalHeaders.containsKey(key);
    }

    /**
     * Extra check on the response headers, run only for status 200. It is protected, so a subclass
     * can override it to reject a response, which the worker then reports as a failure.
     */
    protected boolean validDownload(Map<String, List<String>> headers)
    {
        return true;
    }

    /**
     * The listener is cleared first; posted callbacks check it when they run, so none fire after
     * this. Then the download is cancelled and the temp file removed.
     */
    public void clear()
    {
        _downloadListener = null;

        removeDownload();
    }

    /**
     * Stops the worker at its next chunk and deletes the current temp file right away.
     */
    public void removeDownload()
    {
        cancel();

        removeTempDownloadPath();
    }
}
