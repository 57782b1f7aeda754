/*
 * Builds a multipart/form-data request body and streams it into a caller-supplied
 * DataOutputStream. Callers set text fields with setParams and payloads with setData, send
 * getBodyContentType as the content-type header, and may take getBodyLength as a content length
 * before calling write. write emits every text part, then every data part, then the closing
 * delimiter. getBodyLength adds up the same pieces in the same order, so a change to any build
 * method needs the matching change in its length method. Progress and completion callbacks are
 * posted to the UI thread via MainActivity.main().runOnUiThread.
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
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MultipartRequest {
    private final String twoHyphens = "--";
    private final String lineEnd = "\r\n";
    /**
     * Fixed when the object is created, so getBodyContentType, write and getBodyLength must be
     * called on the same instance for the header to match the body.
     */
    private final String boundary = "rcmobileclient-" + System.currentTimeMillis();

    DownloadObject.Listener mListener;
    private Map<String, String> mParams;
    private Map<String, DataPart> mData;

    /**
     * Creates a new multipart request object.
     *
     * @param listener progress listener
     */
    public MultipartRequest(DownloadObject.Listener listener) {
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

    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    /**
     * Write upload file and data into request stream
     *
     * @param dataOutputStream
     */
    public void write(DataOutputStream dataOutputStream) {
        // An IOException aborts the rest of the body, including the closing delimiter. It is
        // reported only through downloadEnd(null, false) and is not rethrown.
        try {
            if (mParams != null && mParams.size() > 0) {
                textParse(dataOutputStream, mParams);
            }

            if (mData != null && mData.size() > 0) {
                dataParse(dataOutputStream, mData);
            }

            // Finish request packet
            dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            // Posted only after the closing delimiter has been written; it reports progress 1 of 1
            // as the whole-request completion.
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

    private void textParse(DataOutputStream dataOutputStream, Map<String, String> params) throws IOException {
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                buildTextPart(dataOutputStream, entry.getKey(), entry.getValue());
            }
        } catch (UnsupportedEncodingException uee) {
        }
    }

    private void dataParse(DataOutputStream dataOutputStream, Map<String, DataPart> data) throws IOException {
        for (Map.Entry<String, DataPart> entry : data.entrySet()) {
            buildDataPart(dataOutputStream, entry.getValue(), entry.getKey());
        }
    }

    /**
     * writeBytes emits one byte per char (the low byte), so String.length() in textPartLen equals
     * the bytes written for the header lines. The value is written as UTF-8 and counted by its
     * encoded length.
     */
    private void buildTextPart(DataOutputStream dataOutputStream, String parameterName, String parameterValue) throws IOException {
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + parameterName + "\"" + lineEnd);
        dataOutputStream.writeBytes(lineEnd);
        dataOutputStream.write((parameterValue + lineEnd).getBytes("UTF-8"));
    }

    /**
     * Mirrors buildTextPart byte for byte. For name id and value é, the disposition line counts 38
     * + 2 + 1 + 2 = 43 and the blank line counts 2. The value line counts 4, because é is 2 bytes
     * in UTF-8 plus CRLF, where String.length() would give 3.
     */
    private long textPartLen(String parameterName, String parameterValue) throws IOException {
        long totalLen = 0;
        totalLen += (twoHyphens + boundary + lineEnd).length();
        totalLen += ("Content-Disposition: form-data; name=\"" + parameterName + "\"" + lineEnd).length();
        totalLen += lineEnd.length();
        totalLen += (parameterValue + lineEnd).getBytes("UTF-8").length;

        return totalLen;
    }

    /**
     * Writes the part header, the payload, and then a CRLF that ends the part before the next
     * boundary. The Content-Type line appears only for a non-blank type, and dataPartLen applies
     * the same test.
     */
    private void buildDataPart(DataOutputStream dataOutputStream, final DataPart dataFile, String inputName) throws IOException {
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" +
                inputName + "\"; filename=\"" + dataFile.getFileName() + "\"" + lineEnd);
        if (dataFile.getType() != null && !dataFile.getType().trim().isEmpty()) {
            dataOutputStream.writeBytes("Content-Type: " + dataFile.getType() + lineEnd);
        }
        dataOutputStream.writeBytes(lineEnd);

        if (dataFile instanceof FileDataPart) {

            FileDataPart fileDataPart = (FileDataPart) dataFile;
            InputStream fileStream = new FileInputStream(fileDataPart.mFile);
            try {
            // available() serves as the file size for both the first chunk and the progress total.
            final int fileSize = fileStream.available();

            // An empty file gives a zero-length buffer and a first read of 0, so the loop never
            // runs and only the header and trailing CRLF are written.
            int bufferSize = Math.min(fileSize, 8192);
            byte[] buffer = new byte[bufferSize];

            long totalWrite = 0;

            // read file and write it into form...
            int bytesRead = fileStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                totalWrite += (bytesRead);
                // Final copies let the Runnable, which runs later on the UI thread, report this
                // iteration's values.
                final long bytesWrite = totalWrite;
                final long bytesRead2 = bytesRead;

                MainActivity.main().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Done and total are in bytes, and only the last argument is in KiB. After
                        // a first 8192-byte chunk of a 20000-byte file, this reports 8192 of
                        // 22000, with 8 as the last argument.
                        dataFile.listener.downloadProgress(null, bytesWrite, fileSize + 2000L, false, bytesRead2 / 1024L);
                    }
                });

                dataOutputStream.write(buffer, 0, bytesRead);
                // Later reads ask for min(available(), 8192); at 0 available, the read returns 0
                // and the loop ends.
                bytesRead = fileStream.read(buffer, 0, Math.min(fileStream.available(), 8192));
            }

            } finally {
                // Closed in finally so the file is released even when writing to the output
                // throws.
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
                // exactly the requested count while data remains. At the end, the 0-byte read
                // returns -1.
                dataOutputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileStream.read(buffer, 0, bufferSize);
            }
        }

        dataOutputStream.writeBytes(lineEnd);
    }

    /**
     * Must total exactly what buildDataPart writes. It uses the same header strings, counted with
     * String.length() because writeBytes sends one byte per char, plus the payload size from
     * available() and the trailing CRLF.
     */
    private long dataPartLen(DataPart dataFile, String inputName) throws IOException {
        long totalLen = 0;
        totalLen += (twoHyphens + boundary + lineEnd).length();
        totalLen += ("Content-Disposition: form-data; name=\"" +
                inputName + "\"; filename=\"" + dataFile.getFileName() + "\"" + lineEnd).length();
        if (dataFile.getType() != null && !dataFile.getType().trim().isEmpty()) {
            totalLen += ("Content-Type: " + dataFile.getType() + lineEnd).length();
        }
        totalLen += lineEnd.length();

        if (dataFile instanceof FileDataPart) {
            FileDataPart fileDataPart = (FileDataPart) dataFile;
            InputStream fileStream = new FileInputStream(fileDataPart.mFile);
            totalLen += fileStream.available();
            fileStream.close();
        } else {
            // data - binary file
            ByteArrayInputStream fileStream = new ByteArrayInputStream(dataFile.getContent());
            totalLen += fileStream.available();
            fileStream.close();
        }

        totalLen += lineEnd.length();

        return totalLen;
    }

    /**
     * Counts text parts, data parts and the closing delimiter in the order write emits them. Both
     * maps must be non-null, even when empty. An IOException from one part ends the sum early and
     * returns what was counted so far.
     */
    public long getBodyLength() {

        long totalLen = 0;

        try {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                totalLen += textPartLen(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, DataPart> entry : mData.entrySet()) {
                totalLen += dataPartLen(entry.getValue(), entry.getKey());
            }

            totalLen += (twoHyphens + boundary + twoHyphens + lineEnd).length();

        } catch (IOException e) {
        }

        return totalLen;
    }

    /**
     * In-memory payload whose content array is written as is. fileName fills the filename=
     * attribute and type fills the optional Content-Type line.
     */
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

    public static class FileDataPart extends DataPart {
        private String mFilePath;
        private String mFileName;
        /**
         * Read directly by buildDataPart and dataPartLen in place of content, which stays null for
         * file parts.
         */
        private File mFile;

        /**
         * Only the base name of the path goes in the filename= attribute of
         * Content-Disposition.
         */
        public FileDataPart(String filePath, String contentType, DownloadObject.Listener listener) {
            super(new File(filePath).getName(), null, contentType);

            this.listener = listener;

            mFilePath = filePath;
            mFile = new File(filePath);
            mFileName = mFile.getName();
        }
    }
}
