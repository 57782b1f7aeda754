/*
 * Streams a response made of newline-separated JSON chunks and republishes the latest complete
 * chunk while the download is still running. responseData reads the body in 256-byte batches into
 * a growing buffer and calls fillResponseData after each batch. fillResponseData cuts out the last
 * full line, stores it through storeResponseData and notifies the chunk listener when that line
 * has moved. The parsed result fields are overwritten chunk by chunk, so at the end they hold the
 * last complete line.
 */
package com.renvira.mobile.protocol;

import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class ChunkedDataRequest extends DataRequest {

    /**
     * Callback hook. Subclasses override chunkReceived, which is called with code 1 each time a
     * new complete chunk has been stored.
     */
    public static class ChunkedRequestListener {

        public void chunkReceived(ChunkedDataRequest req, int code) { }
    };

    private ChunkedRequestListener _chunkListener;

    private boolean _foundStart = false;
    private int _count = 0;
    private int _lastLen = -1;
    private ByteArrayOutputStream _dataReceived;

    public ChunkedDataRequest(DataRequest.DataRequestListener listener, ChunkedRequestListener chunkListener, String method, int type) {
        super(listener, method, type);
        _chunkListener = chunkListener;
        enableGzipForPost = true;
    }

    @Override
    boolean responseData(HttpURLConnection conn) throws IOException {
        InputStream in = null;
        boolean ok = true;
        try {
            // Opening the input stream connects and throws if the response status is an error.
            in = conn.getInputStream();

            int data;
            int count = 0;

            _dataReceived = new ByteArrayOutputStream();
            byte[] batch = new byte[256];

            while ( (data = in.read(batch)) != -1) {
                // If the request is cancelled between batches, the stream is closed and
                // responseData returns false.
                if (!_requestActive) {
                    in.close();
                    return false;
                }
                count += data;
                _dataReceived.write(batch, 0, data);

                // process data ...
                fillResponseData();

                // With enableLimit set, reading stops once 1048576 bytes have been received, and
                // the chunks already parsed are kept.
                if (enableLimit && count >= 1048576) {
                    Helpers.log("download", "aborting size b " + count);
                    break;
                }
            }

            responseHeaders = conn.getHeaderFields();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        } catch (IOException e) {
            throw e;
        } finally {
            if (in != null)
                in.close();

            if (_dataReceived != null)
                _dataReceived.close();
        }

        return ok;
    }

    private void storeResponseData(ByteArrayOutputStream os) {
        switch(_responseType) {
            case ResponseString:
                _responseData = parseResponseData(responseHeaders, os.toByteArray());
                break;
            case ResponseJSONObject:
                _responseJsonObject = RCJSONObject.create(new String(os.toByteArray(), StandardCharsets.UTF_8));
                break;
            case ResponseJSONArray:
                _responseJsonArray = RCJSONArray.create(new String(os.toByteArray(), StandardCharsets.UTF_8));
                break;
            case ResponseByte:
                _responseByte = os.toByteArray();
                break;
            default:
                break;
        }
    }

    /**
     * Rescans the whole buffer after every batch. For {"a":1}\n{"b":2}\n the last newline is at
     * index 15 and the one before it at 7, so bytes 7..15 are parsed. For {"a":1}\n alone there is
     * no earlier newline, so start becomes 0 and bytes 0..7 are parsed.
     */
    private void fillResponseData() {

        byte[] r = _dataReceived.toByteArray();

        // 1. find last new-line char && discard everything below
        int end = r.length - 1;
        for (; end >= 0; --end) {
            if (r[end] == '\n') {
                break;
            }
        }
        // No newline yet means no complete chunk, so the previously stored result stays in place.
        if (end < 0) {
            return;
        }

        // find last-1 new-line char && discard everything above
        int start = end - 1;
        for (; start >= 0; --start) {
            if (r[start] == '\n') {
                break;
            }
        }

        if (start < 0) {
            start = 0;
        }

        // 2. the preceding chunk must end in }, followed only by whitespace or new-lines
        for (int k = start - 1; k >= 0; --k) {
            byte b = r[k];
            if (b == '}')
                break;
            if (b != ' ' && b != '\n' && b != '\r')
                return;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(r, start, end - start + 1);

        storeResponseData(os);

        try {
            os.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if(_chunkListener != null) {
            // end is the buffer index of the last newline, so a batch that adds no new newline
            // does not trigger a repeat notification.
            if(end != _lastLen) { // report chunk if changed
                _chunkListener.chunkReceived(this, 1);
                _lastLen = end;
            }
        }
    }
}
