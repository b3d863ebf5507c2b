/*
 * Static helpers for local files and HTTP setup. Reads go from a File or stream through
 * readStreamToByteArray into a byte array or string. Writes of an object (as Gson JSON), a string
 * or a stream all first go through checkFile, which replaces any existing target with an empty
 * file. getDownloadData reverses the object write for DownloadData, and buildConnection prepares
 * the POST connection that Multipart uses.
 */
package cn.syrerix.android.sdk.util;

import cn.syrerix.android.sdk.impl.DownloadData;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {
    private static final String LOG_TAG = "FileUtils";

    /**
     * Read entire file to a string.
     * 
     * @param file
     *            the file to read.
     * @return The file content, or null if the file doesn't exist or can't be opened.
     */
    public static String read(File file) {
        // A null or missing file returns null at once. A failure to open, such as a directory or
        // an unreadable file, is logged and also gives null.
        if (file != null && file.exists()) {
            try {
                // The FileInputStream is closed when readStreamToByteArray closes its buffered
                // wrapper.
                return read(new FileInputStream(file));
            } catch (IOException e) {
                SmvpLogger.w(LOG_TAG, "IOException occurred while read");
                return null;
            }
        } else {
            return null;
        }
    }

    public static String read(InputStream inputStream) {
        byte[] bytes = readStreamToByteArray(inputStream);
        // The bytes are decoded with the platform default charset. A read failure passes through
        // as null, while an empty stream gives "".
        return bytes == null ? null : new String(bytes);
    }

    public static byte[] readStreamToByteArray(InputStream inputStream) {
        ByteArrayOutputStream output = null;
        BufferedInputStream input = null;

        try {
            input = new BufferedInputStream(inputStream);
            output = new ByteArrayOutputStream();
            // Data is copied in chunks of up to 8096 bytes until read returns -1, so a 20,000-byte
            // stream needs at least three reads.
            byte[] buffer = new byte[8096];
            int count;

            while ((count = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, count);
            }

            return output.toByteArray();
        } catch (IOException e) {
            SmvpLogger.w(LOG_TAG, "IOException occurred while read stream to byte array", e);
            return null;
        } finally {
            try {
                // Closing the buffered wrapper also closes the caller's stream, so that stream
                // cannot be reused after this returns.
                input.close();
                output.flush();
                output.close();
            } catch (IOException exception) {
                SmvpLogger.w(LOG_TAG, "IOException occurred while close output stream", exception);
            }
        }
    }

    /**
     * Writes the object to the file.
     * 
     * @param object
     *            the object.
     * @param file
     *            The file.
     */
    public static boolean writeToFile(Object object, File file) {
        // The object is serialized with default Gson settings and written as UTF-8 text by the
        // string overload. getDownloadData reads such a file back.
        Gson gson = new Gson();
        return writeToFile(gson.toJson(object), file);
    }
    
    /**
     * Writes the string to the file.
     * 
     * @param content
     *            the content.
     * @param file
     *            The file.
     */
    public static boolean writeToFile(String content, File file) {
        // checkFile deletes any existing file first, so content replaces old data rather than
        // appending. It returns false, without writing, if the directory or the file cannot be
        // prepared.
        if (!checkFile(file)) {
            return false;
        }
        PrintWriter printWriter = null;
        try {
            // Only opening can throw here, as FileNotFoundException or
            // UnsupportedEncodingException, both IOExceptions. PrintWriter does not throw from
            // write, so true reports that the writer opened.
            printWriter = new PrintWriter(file, "UTF-8");
            printWriter.write(content);
        } catch (IOException e) {
            SmvpLogger.w(LOG_TAG, "IOException occurred while write string to file", e);

            return false;
        } finally {
            if (printWriter != null) {
                printWriter.flush();
                printWriter.close();
            }
        }

        return true;
    }

    /**
     * Copies the input stream into the file.
     * 
     * @param inputStream
     *            the input stream to read
     * @param file
     *            the file to write
     * @return true for success, false for failure.
     */
    public static boolean writeToFile(InputStream inputStream, File file) {
        if (!checkFile(file)) {
            return false;
        }
        // result becomes true only when the copy loop reaches end of stream. An IOException while
        // closing turns a finished copy back into false.
        boolean result = false;
        BufferedInputStream in = null;
        FileOutputStream fileOutputStream = null;

        try {
            int count = -1;
            byte[] buffer;

            buffer = new byte[8096];

            in = new BufferedInputStream(inputStream);
            fileOutputStream = new FileOutputStream(file);
            while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                fileOutputStream.write(buffer, 0, count);
            }

            result = true;
        } catch (Exception e) {
            SmvpLogger.w(LOG_TAG, "exception occurred while download file", e);
        } finally {
            try {
                // The caller's input stream is closed here too, through its buffered wrapper.
                in.close();
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                result = false;
                SmvpLogger.w(LOG_TAG, "exception occurred while download file", e);
            }
        }

        return result;
    }

    /**
     * Prepares a target by creating missing parent directories, deleting an existing file and
     * creating an empty one. It gives false for a null file, a failed mkdirs, a failed delete or
     * an IOException.
     */
    private static boolean checkFile(File file) {
        try {
            if (file == null) {
                SmvpLogger.w(LOG_TAG, "The file path was null!");
                return false;
            }

            if (!file.getParentFile().exists()) {
                boolean result = file.getParentFile().mkdirs();
                if (!result) {
                    SmvpLogger.w(LOG_TAG, "Make dirs failed,file=" + file.getParentFile());
                    return false;
                }
            }

            if (file.exists()) {
                boolean result = file.delete();
                if (!result) {
                    SmvpLogger.w(LOG_TAG, "Delete file failed,file=" + file);
                    return false;
                }
            }

            // The boolean from createNewFile is ignored, so only an IOException from it makes the
            // check fail.
            file.createNewFile();
            return true;
        } catch (IOException e) {
            SmvpLogger.w(LOG_TAG, "exception occurred while check file", e);
        }

        return false;
    }
    
    public static boolean deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            // Deletion is depth-first: children go before their parent, and the walk stops at the
            // first failure, leaving entries already removed gone. A plain file passed in is
            // simply deleted.
            for (File file : dir.listFiles()) {
                SmvpLogger.i(LOG_TAG, "file=" + file);
                boolean success = deleteDirectory(file);
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Reads the download data saved in an info file; null when the file is missing or empty.
     */
    public static DownloadData getDownloadData(File infoFile) {
        String json = read(infoFile);
        // A missing, unreadable or empty file gives null. Parse errors from Gson are not caught
        // here and reach the caller.
        if (json == null || json.isEmpty()) {
            return null;
        }
        return new Gson().fromJson(json, DownloadData.class);
    }

    public static HttpURLConnection buildConnection(String requestUrl) throws IOException {
        URL url = new URL(requestUrl);
        // Opening does not connect. The connection is made when the caller first writes or reads,
        // so the settings below must be applied before then.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setUseCaches(false);
        // The connect timeout is 10 * 1000 = 10,000 ms. The read timeout is 100 * 10000 =
        // 1,000,000 ms, about 16.7 minutes.
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(100 * 10000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setAllowUserInteraction(false);
        return conn;
    }
}
