/*
 * Streams one or more payloads into a caller-supplied DataOutputStream as raw bytes, with no
 * headers or separators between them; each payload is either a file on disk or an in-memory byte
 * array. A caller fills the map with setData, may size the body with getBodyLength, and then calls
 * write. Entries are written in the map's iteration order. Progress and completion callbacks are
 * posted through MainActivity.main().runOnUiThread, while the copying itself runs on the calling
 * thread.
 */
package com.renvira.mobile.downloader.helper;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.downloader.DownloadObject;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class BinaryRequest {

    /**
     * Receives the whole-request callbacks: progress 1 of 1 once every part is written, or
     * downloadEnd(null, false) if writing throws.
     */
    DownloadObject.Listener mListener;
    private Map<String, String> mParams;
    private Map<String, DataPart> mData;

    /**
     * Creates a new binary request object.
     *
     * @param listener progress listener
     */
    public BinaryRequest(DownloadObject.Listener listener) {
        this.mListener = listener;
    }

    /**
     * Set string parameter
     *
     * @param params
     */
    public void setParams(Map<String, String> params) {
        this.mParams = params;
    }

    /**
     * Set byte or file parameter
     *
     * @param data
     */
    public void setData(Map<String, DataPart> data) {
        mData = data;
    }

    /**
     * Write upload file and data into request stream
     *
     * @param dataOutputStream
     */
    public void write(DataOutputStream dataOutputStream) {
        // An IOException from any part skips the remaining parts and is not rethrown, so the
        // caller learns of it only through downloadEnd.
        try {

            if (mData != null && mData.size() > 0) {
                dataParse(dataOutputStream, mData);
            }

            // Reached only after every part has been copied without error; a null or empty map
            // still gets this call.
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.downloadProgress(null, 1L, 1L, false, 0L);
                }
            });
        } catch (IOException e) {
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.downloadEnd(null, false);
                }
            });
        }
    }

    private void dataParse(DataOutputStream dataOutputStream, Map<String, DataPart> data) throws IOException {
        for (Map.Entry<String, DataPart> entry : data.entrySet()) {
            buildDataPart(dataOutputStream, entry.getValue(), entry.getKey());
        }
    }

    /**
     * File parts are copied in chunks of at most 8192 bytes, with a progress call to the part's
     * own listener for each chunk. Byte-array parts are copied in chunks of at most 1 MiB, with no
     * progress calls.
     */
    private void buildDataPart(DataOutputStream dataOutputStream, final DataPart dataFile, String inputName) throws IOException {

        if (dataFile instanceof FileDataPart) {

            FileDataPart fileDataPart = (FileDataPart) dataFile;
            InputStream fileStream = new FileInputStream(fileDataPart.mFile);
            try {
                // available() is used as the file size for both the first chunk and the reported
                // total in KiB: a 20000-byte file gives a total of 20000 / 1024 + 1 = 20.
                final int fileSize = fileStream.available();

                MainActivity.main().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dataFile.listener.downloadProgress(null, 0L, fileSize / 1024 + 1L, true, 0L);
                    }
                });

                // For an empty file the buffer has length 0, the first read of 0 bytes returns 0,
                // and the loop never runs.
                int bufferSize = Math.min(fileSize, 8192);
                byte[] buffer = new byte[bufferSize];

                long totalWrite = 0;

                // read file and write it into form...
                int bytesRead = fileStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    totalWrite += (bytesRead);
                    // Copied into final locals because the Runnable runs later on the UI thread
                    // and must report this iteration's values.
                    final long bytesWrite = totalWrite;
                    final long bytesRead2 = bytesRead;

                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After the first 8192-byte chunk of the 20000-byte file, this reports
                            // 8 of 20 KiB, with 1 + 8 = 9 as the last argument.
                            dataFile.listener.downloadProgress(null, bytesWrite / 1024L, fileSize / 1024 + 1L, false, 1L + bytesRead2 / 1024L);
                        }
                    });

                    dataOutputStream.write(buffer, 0, bytesRead);
                    // Later reads ask for at most what available() reports; once that is 0, the
                    // read returns 0 and the loop ends.
                    bytesRead = fileStream.read(buffer, 0, Math.min(fileStream.available(), 8192));
                }
            } finally {
                fileStream.close();
            }
        } else {

            // data - binary file
            ByteArrayInputStream fileStream = new ByteArrayInputStream(dataFile.getContent());
            int bytesAvailable = fileStream.available();

            int maxBufferSize = 1024 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fileStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                // Writing bufferSize matches bytesRead because a ByteArrayInputStream returns
                // exactly the requested count while data remains. A 1,500,000-byte array goes out
                // as 1,048,576 and then 451,424 bytes, after which the 0-byte read returns -1.
                dataOutputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileStream.read(buffer, 0, bufferSize);
            }
        }
    }

    /**
     * File parts are sized by File.length() and array parts by the array length; because a stream
     * is opened first, a missing file throws here.
     */
    private long dataPartLen(DataPart dataFile, String inputName) throws IOException {
        if (dataFile instanceof FileDataPart) {
            FileDataPart fileDataPart = (FileDataPart) dataFile;
            InputStream fileStream = new FileInputStream(fileDataPart.mFile);
            long totalLen = fileDataPart.mFile.length();
            fileStream.close();
            return totalLen;
        } else {
            // data - binary file
            ByteArrayInputStream fileStream = new ByteArrayInputStream(dataFile.getContent());
            long totalLen = fileStream.available();
            fileStream.close();
            return totalLen;
        }
    }

    /**
     * Equals the byte count write produces, since no framing is added. mData must be set before
     * calling. If one part throws, the loop stops and the partial sum is returned.
     */
    public long getBodyLength() {

        long totalLen = 0;

        try {
            for (Map.Entry<String, DataPart> entry : mData.entrySet()) {
                totalLen += dataPartLen(entry.getValue(), entry.getKey());
            }
        } catch (IOException e) {
        }

        return totalLen;
    }

    public static class DataPart {

        public DownloadObject.Listener listener;
        protected String fileName;
        private byte[] content;
        protected String type;

        /**
         * Create a data part object
         *
         * @param name    Name of file/object
         * @param data    Content data
         * @param mimeTyp MIME type of data
         */
        public DataPart(String name, byte[] data, String mimeTyp) {
            fileName = name;
            content = data;
            type = mimeTyp;
        }

        /**
         * Return file name of object
         *
         * @return File name
         */
        public String getFileName() {
            return fileName;
        }

        /**
         * Return byte array of content
         *
         * @return File content
         */
        public byte[] getContent() {
            return content;
        }

        public void setContent(byte[] data) {
            content = data;
        }

        /**
         * Return MIME type of form data
         *
         * @return MIME type
         */
        public String getType() {
            return type;
        }

        public void setType(String typ) {
            type = typ;
        }
    }

    /**
     * File-backed payload: content stays null and buildDataPart reads mFile instead. The whole
     * path, not only its base name, is passed up as the file name.
     */
    public static class FileDataPart extends DataPart {
        private String mFilePath;
        private String mFileName;
        private File mFile;

        public FileDataPart(String filePath, String contentType, DownloadObject.Listener listener) {
            super(filePath, null, contentType);

            this.listener = listener;

            mFilePath = filePath;
            mFile = new File(filePath);
            mFileName = mFile.getName();
        }
    }
}
