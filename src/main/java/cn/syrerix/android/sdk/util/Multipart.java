/*
 * Streams one file and a set of string fields to a URL as a multipart/form-data POST with a fixed
 * body length, reporting progress as it goes. getTotalBytes must run before post: it builds the
 * field parts and the file header, then sums their lengths with the file size and the closing
 * delimiter. post reuses those stored parts and that total. writeRequest sends fields, file
 * header, file bytes and closing delimiter in that order, adding each chunk to a running count
 * given to the listener. cancel sets a flag that is polled between these steps.
 */
package cn.syrerix.android.sdk.util;

import cn.syrerix.android.sdk.callback.ProgressListener;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Multipart {

    private String url;
    private File file;
    private Map<String, String> mArgs;
    private ProgressListener mProgressListener;
    /**
     * This total is never reset by any method here, so it keeps counting across calls on one
     * instance.
     */
    private long mTransferredBytes = 0;
    private long mTotalBytes;
    private List<String> mNormalParts;
    private String mFilePartHeader;
    private boolean isCancelled = false;
    /**
     * Each delimiter is "--" plus this value, so delimiter lines start with four hyphens.
     * BOUNDARY_LINE is 19 characters long and END_LINE is 21.
     */
    private static String BOUNDARY = "--smvp-java-sdk";
    private static String TWO_HYPHENS = "--";
    private static String LINE_END = "\r\n";
    private static String BOUNDARY_LINE;
    private static String END_LINE;

    static {
        BOUNDARY_LINE = TWO_HYPHENS + BOUNDARY + LINE_END;
        // END_LINE starts with CRLF, which ends the file's bytes before the closing delimiter.
        END_LINE = LINE_END + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS;
    }

    public Multipart(String url, Map<String, String> args, File file,
            ProgressListener progressListener) {
        this.url = url;
        this.file = file;
        mArgs = args;
        mProgressListener = progressListener;
    }

    /**
     * Builds the request parts and returns the total length of the request body.
     * @return the request body length in bytes
     * @throws IOException
     */
    public long getTotalBytes() throws IOException {
        mNormalParts = buildNormalParts();
        mFilePartHeader = buildFilePartHeader(file);
        mTotalBytes = calcRequestLength(mNormalParts, mFilePartHeader);
        return mTotalBytes;
    }
    
    /**
     * Post the file as multipart to server.
     * 
     * @return HttpURLConnection instance if success,else return null.
     * @throws IOException
     */
    public HttpURLConnection post() throws IOException {
        if (isCancelled) {
            return null;
        }
        
        HttpURLConnection conn = FileUtils.buildConnection(url);
        // The body must be exactly mTotalBytes long, which relies on getTotalBytes having run on
        // the same fields and file.
        conn.setFixedLengthStreamingMode(mTotalBytes);
        conn.setRequestProperty("Content-Type", "multipart/form-data;"
                + "boundary=" + BOUNDARY);
        // A cancelled or failed write disconnects here, as the caller gets no connection to close.
        boolean written = false;
        try {
            writeRequest(conn, mNormalParts, mFilePartHeader);
            // A cancel seen after writing counts as failure: the connection is dropped and null
            // returned, even if every byte was sent.
            written = !isCancelled;
        } finally {
            if (!written) {
                conn.disconnect();
            }
        }
        return written ? conn : null;
    }

    private List<String> buildNormalParts() {
        try {
            List<String> parts = new ArrayList<String>();

            for (Map.Entry<String, String> entry : mArgs.entrySet()) {
                StringBuilder part = new StringBuilder();
                part.append(BOUNDARY_LINE);
                part.append("Content-Disposition: form-data; charset=utf-8; name=\""
                        + entry.getKey() + "\"" + LINE_END + LINE_END);
                String value = entry.getValue();
                // Turning the UTF-8 bytes into ISO-8859-1 characters gives one character per byte.
                // writeBytes then sends exactly those UTF-8 bytes, and length() counts them. For
                // example, "é" becomes 2 characters, is sent as 2 bytes and is counted as 2.
                value = new String(value.getBytes("utf-8"), "iso-8859-1");
                part.append(value);
                part.append(LINE_END);
                parts.add(part.toString());
            }

            return parts;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private String buildFilePartHeader(File file)
            throws UnsupportedEncodingException {
        // URL-encoding keeps the name ASCII, so its character count equals the number of bytes
        // writeBytes sends.
        String fileName = URLEncoder.encode(file.getName(), "UTF-8");
        StringBuilder builder = new StringBuilder(BOUNDARY_LINE);
        builder.append("Content-Disposition: "
                + "form-data; name=\"file\"; filename=\"" + fileName + "\""
                + LINE_END);
        builder.append("Content-Type: application/octet-stream" + LINE_END
                + LINE_END);
        return builder.toString();
    }

    private long calcRequestLength(List<String> normalParts,
            String filePartHeader) {
        long requestLength = 0;
        for (String part : normalParts) {
            // Character counts equal written bytes because writeBytes emits one byte per
            // character. file.length() adds the raw file size.
            requestLength += part.length();
        }
        requestLength += filePartHeader.length();
        requestLength += file.length();
        requestLength += END_LINE.length();
        return requestLength;
    }

    private void writeRequest(HttpURLConnection conn, List<String> normalParts,
            String filePartHeader) throws IOException {
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        for (String part : normalParts) {
            dos.writeBytes(part);
            notifyTransferredBytes(part.length());
        }

        dos.writeBytes(filePartHeader);
        notifyTransferredBytes(filePartHeader.length());
        // Cancel is checked once before the file. If it is set, the body ends short of the
        // declared length and post then disconnects.
        if (isCancelled) {
            return;
        }

        writeFile(dos);

        // The closing delimiter is written even after a copy cut short by cancel.
        dos.writeBytes(END_LINE);
        notifyTransferredBytes(END_LINE.length());
        dos.flush();
    }

    private void writeFile(DataOutputStream dos)
            throws FileNotFoundException, IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            copyStream(fis, dos);
        } finally {
            fis.close();
        }
    }

    private void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[8096];
        int readCount = 0;

        while ((readCount = in.read(buffer)) != -1) {
            out.write(buffer, 0, readCount);
            // The listener hears after every chunk. On cancel, the loop exits only after the
            // current chunk has been written.
            notifyTransferredBytes(readCount);
            if (isCancelled) {
                break;
            }
        }
    }

    private void notifyTransferredBytes(int byteCount) {
        mTransferredBytes += byteCount;
        // The listener must not be null. It receives the cumulative byte count, not the size of
        // each chunk.
        mProgressListener.transferred(mTransferredBytes);
    }

    /**
     * Cancel this task.
     */
    public void cancel() {
        isCancelled = true;
    }
}
