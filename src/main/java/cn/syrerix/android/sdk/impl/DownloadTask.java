/*
 * Runs one video download on an AsyncTask: when no download address is stored it looks one up from
 * the entries service, then fetches the playlist at that address, saves a rewritten copy, and
 * fetches each listed segment into the storage directory. All state lives in the shared
 * DownloadData. Its status steers every step and is read again before each segment, so stop,
 * cancel or app-exit calls made on another thread end the loop. Its current index records how far
 * the job got, so a later run can resume from the saved playlist. The data is written to its info
 * file after each change, and doInBackground hands a small JSON object with a "result" status to
 * onPostExecute, which turns it into listener callbacks on the UI thread.
 */
package cn.syrerix.android.sdk.impl;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import cn.syrerix.android.sdk.callback.DownloadListener;
import cn.syrerix.android.sdk.util.FileUtils;
import cn.syrerix.android.sdk.util.HttpUtils;
import cn.syrerix.android.sdk.util.Logger;
import cn.syrerix.android.sdk.util.SDKConstants;
import cn.syrerix.android.sdk.util.Utils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Params are unused, published progress values are empty (the percentage is recomputed from
 * DownloadData), and the JSON result carries the final status.
 */
public class DownloadTask extends AsyncTask<Void, Integer, JSONObject>{

    private final String LOG_TAG = DownloadTask.class.getSimpleName();
    private DownloadData mDownloadData;
    /**
     * Absolute segment addresses in playlist order; filled by parseAddress and consumed by
     * downloadTSFiles.
     */
    private List<String> mUrlList;
    private Context mContext;

    /**
     * Modes returned by checkDownloadStatus: start from the address lookup, start from the
     * playlist, or resume the segment list.
     */
    private static final int DOWNLOAD_ALL = 0x0000;
    private static final int DOWNLOAD_M3U8_VIDEO = 0x0001;
    private static final int DOWNLOAD_TS_FILES = 0x0002;

    /**
     * Extra attempts after a segment's first failed request, so one segment gets at most four
     * requests.
     */
    private static final int REPEAT_COUNT = 3;

    public DownloadTask(Context context, DownloadData downloadData) {
        this.mContext = context;
        this.mDownloadData = downloadData;
        mUrlList = new ArrayList<String>();
    }

    @Override
    protected void onPreExecute() {
        // -1 marks data that was never queued; onPreExecute runs on the UI thread, so the listener
        // sees PENDING before any background work.
        int downloadStatus = mDownloadData.getDownloadStatus();
        if (downloadStatus == -1) {
            mDownloadData.setDownloadStatus(SDKConstants.STATUS_PENDING);
            onStatusChanged();
        }

        // WAIT_NETWORK set here makes doInBackground return at once instead of starting.
        if (!Utils.isNetworkConnected(mContext)) {
            mDownloadData.setDownloadStatus(SDKConstants.STATUS_WAIT_NETWORK);
            onStatusChanged();
        }
    }
    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            // 如果网络连接已经被关闭
            if (!Utils.isNetworkConnected(mContext)) {
                mDownloadData.setDownloadStatus(SDKConstants.STATUS_WAIT_NETWORK);
            }

            // Statuses set before the run, such as a stop, cancel, finished download or missing
            // network, end it here without network traffic and are handed back unchanged for
            // onPostExecute to route.
            int currentStatus = mDownloadData.getDownloadStatus();
            if (SDKConstants.STATUS_STOP_BY_USER == currentStatus) {
                return createCompleteInfo(SDKConstants.STATUS_STOP_BY_USER);
            } else if (SDKConstants.STATUS_CANCELLED == currentStatus) {
                return createCompleteInfo(SDKConstants.STATUS_CANCELLED);
            } else if (SDKConstants.STATUS_SUCCESS == currentStatus) {
                return createCompleteInfo(SDKConstants.STATUS_SUCCESS);
            } else if (SDKConstants.STATUS_AUTO_STOP == currentStatus) {
                return createCompleteInfo(SDKConstants.STATUS_AUTO_STOP);
            } else if (SDKConstants.STATUS_WAIT_NETWORK == currentStatus) {
                return createCompleteInfo(SDKConstants.STATUS_WAIT_NETWORK);
            }

            // RUNNING is saved before any transfer so the info file reflects the active run.
            mDownloadData.setDownloadStatus(SDKConstants.STATUS_RUNNING);
            this.saveDownloadInfo();

            File storageDirectory = mDownloadData.getStorageDirectory();
            // 如果没有设置的有下载路径
            if (storageDirectory == null) {
                Logger.w(LOG_TAG, "Storage path can't be null or empty");
                return createFailureInfo("Storage path can't be null or empty");
            }

            boolean result = false;
            // Null data or address gives DOWNLOAD_ALL, index -1 or a missing playlist file gives
            // DOWNLOAD_M3U8_VIDEO, and otherwise the saved playlist is reparsed and segments
            // resume.
            int downloadMode = checkDownloadStatus();
            switch (downloadMode) {
            case DOWNLOAD_ALL:
                // -1 is the before-playlist position; downloadM3U8Video moves it to 0 once the
                // playlist is saved, so segments start from index 0.
                mDownloadData.setCurrentIndex(-1);
                try {
                    // 重新创建info文件,如果存在就删除后再新建
                    File infoFile = mDownloadData.getInfoFile();
                    // The old info file is replaced by an empty one; download() writes the new
                    // contents once the address is known.
                    if (infoFile.exists()) {
                        infoFile.delete();
                    }
                    infoFile.createNewFile();
                } catch (IOException e) {
                    Logger.w(LOG_TAG, "Error occurred while create info file");
                    return createFailureInfo(e.getMessage());
                }

                result = download();
                break;
            case DOWNLOAD_M3U8_VIDEO:
                Logger.w(LOG_TAG, "DOWNLOAD_M3U8_VIDEO");
                // Reset so the playlist is fetched again from the stored address and the segment
                // list restarts at index 0.
                mDownloadData.setCurrentIndex(-1);
                result = downloadM3U8Video(mDownloadData.getDownloadUrl());
                break;
            case DOWNLOAD_TS_FILES:
                // mUrlList was just rebuilt by checkDownloadStatus from the saved playlist, and
                // the stored index says where to resume.
                result = downloadTSFiles(mUrlList, mDownloadData.getCurrentIndex());
                break;
            default:
                Logger.w(LOG_TAG, "default");
                result = false;
                break;
            }

            // False means an address lookup, request or file write failed after any retries;
            // onPostExecute then reports failure or waits for network.
            if (!result) {
                return createFailureInfo("Download failed");
            }

            // Read again because stop, cancel or app exit may have changed the status mid-run, and
            // the helpers return true in that case. Still RUNNING means every segment finished, so
            // the run counts as success; any other status, such as FAILURE, yields null and
            // onPostExecute does nothing.
            currentStatus = mDownloadData.getDownloadStatus();
            if (SDKConstants.STATUS_RUNNING == currentStatus) {
                return createCompleteInfo(SDKConstants.STATUS_SUCCESS);
            } else if (SDKConstants.STATUS_STOP_BY_USER == currentStatus) {
                return createCompleteInfo(SDKConstants.STATUS_STOP_BY_USER);
            } else if (SDKConstants.STATUS_CANCELLED == currentStatus) {
                return createCompleteInfo(SDKConstants.STATUS_CANCELLED);
            } else if (SDKConstants.STATUS_AUTO_STOP != currentStatus) {
                return null;
            }

            return createCompleteInfo(SDKConstants.STATUS_AUTO_STOP);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Error occurred while executing doInBackground()", e);
            // If even the failure info can't be built, null is returned and no callback fires.
            try {
                return createFailureInfo(String.valueOf(e));
            } catch (JSONException je) {
                Logger.w(LOG_TAG, "Exception occurred while create failure info", je);
            }
        }

        return null;
    }


    /**
     * The status goes under "result" and the message under "value"; onPostExecute turns the
     * message into the exception passed to the listener.
     */
    private JSONObject createFailureInfo(String value) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("result", SDKConstants.STATUS_FAILURE);
        result.put("value", value);
        return result;
    }

    /**
     * Result holding only a final status, with no message.
     */
    private JSONObject createCompleteInfo(int status) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("result", status);
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer ... values) {
        // The values argument is empty; the percentage comes from the shared index and total.
        this.onProgressChanged(getProgress());
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A null result means there is nothing to report.
        if (result == null) {
            return;
        }

        try {
            int status = result.getInt("result");
            if (SDKConstants.STATUS_SUCCESS == status) {
                Logger.i(LOG_TAG, "onPostExecute onSuccess");
                this.onSuccess();
            } else if (SDKConstants.STATUS_FAILURE == status) {
                Logger.i(LOG_TAG, "onPostExecute onFailure");
                // A failure while offline becomes WAIT_NETWORK rather than a hard failure, so no
                // FAILURE status is saved.
                if (!Utils.isNetworkConnected(mContext)) {
                    mDownloadData.setDownloadStatus(SDKConstants.STATUS_WAIT_NETWORK);
                    this.onStatusChanged();
                } else {
                    this.onFailure(new Exception(result.getString("value")));
                }
            } else if (SDKConstants.STATUS_CANCELLED == status) {
                Logger.i(LOG_TAG, "onPostExecute onCancelled");
                this.onCancelled();
            } else {
                // STOPPED等状态
                this.onStatusChanged();
            }
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Exception occurred while do onPostExecute", e);
        }
    }

    private void saveDownloadInfo() {
        // Writes the whole DownloadData, including status and current index; called after each
        // status or index change to keep the file in step.
        FileUtils.writeToFile(mDownloadData, mDownloadData.getInfoFile());
    }

    // 主要根据m3u8列表文件是否存在，以及m3u8文件的index来综合分析下载状态
    private int checkDownloadStatus() {
        // Without data or a stored address there is nothing to resume, so everything starts over.
        if (mDownloadData == null) {
            return DOWNLOAD_ALL;
        }

        if (mDownloadData.getDownloadUrl() == null) {
            return DOWNLOAD_ALL;
        }

        int currentIndex = mDownloadData.getCurrentIndex();
        // -1 means the playlist was never saved, and a missing file can't be reparsed; either way
        // it is fetched again.
        if (currentIndex == -1) {
            return DOWNLOAD_M3U8_VIDEO;
        }

        File m3u8File = mDownloadData.getM3u8File();
        if (!m3u8File.exists()) {
            return DOWNLOAD_M3U8_VIDEO;
        }

        // 先获得文件列表地址
        String downloadUrl = mDownloadData.getDownloadUrl();
        // Keeps everything up to and including the last "/", e.g. "a/b/list.m3u8" gives "a/b/";
        // with no "/" lastIndexOf returns -1 and the prefix is empty.
        String urlPrefix = downloadUrl.substring(0, downloadUrl.lastIndexOf("/") + 1);

        // 从m3u8文件中解析ts文件列表的地址
        this.parseAddress(m3u8File, urlPrefix);

        // Reparsing rebuilt mUrlList and the total size that the resumed loop and progress need;
        // the returned text is unused here.
        return DOWNLOAD_TS_FILES;
    }

    /**
     * 解析ts文件列表地址
     **/
    private String parseAddress(File file, String urlPrefix) {
        InputStream inputStream = null;
        String address = null;

        try {
            // If the file can't be opened, null is returned; the stream overload closes the stream
            // once opened.
            inputStream = new FileInputStream(file);
            address = this.parseAddress(inputStream, urlPrefix);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Exception occurred while parse address:", e);
        }

        return address;
    }

    /**
     * 解析ts文件列表地址
     **/
    private String parseAddress(InputStream in, String urlPrefix) {
        // 每次重新开始解析时，需要将url列表中的值清空
        if (mUrlList.size() > 0) {
            mUrlList.clear();
        }

        // Lines are rejoined with CRLF, so the saved playlist keeps every tag line while absolute
        // addresses appear only as bare file names, matching the names segments are saved under in
        // downloadTSFiles.
        String newLine = "\r\n";
        String line = null;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
        StringBuilder stringBuilder = new StringBuilder();

        try {
            while ((line = bufferedReader.readLine()) != null) {
                // Lines starting with "#" are playlist tags and blank lines are skipped. An absolute
                // http(s) segment address is taken as is and kept in the saved playlist under the
                // file name it is stored as; every other line is taken as a segment name relative
                // to the playlist's directory.
                if (line.startsWith("http://") || line.startsWith("https://")) {
                    mUrlList.add(line);
                    // E.g. an absolute address ending in "/seg1.ts" is written back as "seg1.ts".
                    line = line.substring(line.lastIndexOf("/") + 1);
                } else if (!line.startsWith("#") && line.trim().length() > 0) {
                    mUrlList.add(urlPrefix + line);
                }

                stringBuilder.append(line).append(newLine);
            }

            // The extra one counts the playlist itself as a unit of progress: 9 segments give a
            // total of 10.
            mDownloadData.setTotalSize(mUrlList.size() + 1);
            return stringBuilder.toString();
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Exception occurred while parse address:", e);
        } finally {
            try {
                // Both the caller's stream and the reader are closed on every path, including read
                // errors.
                in.close();
                bufferedReader.close();
            } catch (IOException e) {
                Logger.i(LOG_TAG, "IOException:", e);
            }
        }

        // Reached only after a read error; mUrlList may then hold a partial list and the total is
        // not updated.
        return null;
    }

    private boolean download() {
        // A stop or cancel before the lookup is not a failure; doInBackground's status check
        // decides the outcome.
        if (SDKConstants.STATUS_RUNNING != mDownloadData.getDownloadStatus()) {
            return true;
        }

        String url = getDownloadUrl(mDownloadData.getVideoId(), mDownloadData.getDefinition());
        // The address is stored even when null, so the next run's checkDownloadStatus sees no
        // address and starts over.
        mDownloadData.setDownloadUrl(url);

        if (url == null) {
            Logger.w(LOG_TAG, "Download url can't be null or empty");
            return false;
        }

        // Saves the freshly looked-up title, thumbnails and address before the playlist request.
        this.saveDownloadInfo();
        return this.downloadM3U8Video(url);
    }

    private String getDownloadUrl(String entryId, String definition) {
        String downloadUrl = null;
        // The request carries the entry id, an ANDROID type filter, a segment flag of 0 and the
        // access token.
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("entry_id", entryId));
        postParams.add(new BasicNameValuePair("types", "[\"ANDROID\"]"));
        postParams.add(new BasicNameValuePair("use_segment", "0"));
        postParams.add(new BasicNameValuePair("token", mDownloadData.getToken()));

        try {
            JSONObject jsonObject = HttpUtils.doPostRequest("entries/json", postParams);
            // No response gives a null address, which download() treats as failure.
            if (jsonObject == null) {
                return null;
            }

            // Json 数据转换成实体
            Gson gson = new Gson();
            // Gson maps the response onto TransCodingInformation; rendition id and address are
            // chosen by the requested definition.
            TransCodingInformation transCodingInformation = gson.fromJson(jsonObject.toString(), TransCodingInformation.class);
            mDownloadData.setTitle(transCodingInformation.getTitle());
            mDownloadData.setPublisherId(transCodingInformation.getPublisherId());
            mDownloadData.setRenditionId(transCodingInformation.getRenditionId(definition));
            mDownloadData.setSmallThumbnail(transCodingInformation.getSmallThumbnailUrl());
            mDownloadData.setBigThumbnail(transCodingInformation.getBigThumbnailUrl());

            downloadUrl = transCodingInformation.getUrl(definition);
        } catch (Exception e) {
            // Any request or mapping exception is logged and yields a null address.
            Logger.w(LOG_TAG, "exception occurred while get download url:", e);
        }

        return downloadUrl;
    }

    private boolean downloadM3U8Video(String url) {
        // Same rule as download(): a run no longer RUNNING stops here without counting as failure.
        if (SDKConstants.STATUS_RUNNING != mDownloadData.getDownloadStatus()) {
            return true;
        }

        boolean result = false;
        AndroidHttpClient httpClient = null;
        HttpGet httpGet = null;

        try {
            httpClient = AndroidHttpClient.newInstance("downloadM3U8Video");
            httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);

            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                // Prefix for segment lines given relative to the playlist's directory.
                String urlPrefix = url.substring(0, url.lastIndexOf("/") + 1);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    try {
                        // 从返回的m3u8列表文件中获得全部ts文件的文件地址
                        String m3u8Contents = this.parseAddress(httpEntity.getContent(), urlPrefix);
                        // The saved playlist is named after the stored download address rather
                        // than the url argument; the two are the same on every call in this class.
                        String downloadLink = mDownloadData.getDownloadUrl();

                        // 将下载地址解析出m3u8的文件名
                        File file = new File(mDownloadData.getStorageDirectory(), downloadLink.substring(downloadLink.lastIndexOf("/") + 1));
                        // If the write fails, result stays false and no segment is fetched.
                        if (FileUtils.writeToFile(m3u8Contents, file)) {
                            int index = mDownloadData.getCurrentIndex();
                            // Moves the index from -1 to 0 on both calling paths, marking the
                            // playlist as done; progress then shows 100 / total.
                            mDownloadData.setCurrentIndex(index + 1);

                            this.publishProgress();
                            this.saveDownloadInfo();

                            result = this.downloadTSFiles(mUrlList, index + 1);
                        }
                    } finally {
                        // Consuming the entity releases the connection even if parsing or the
                        // segment loop throws.
                        httpEntity.consumeContent();
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
                Logger.w(LOG_TAG, "Failed to get the downloads,url=" + url + ",StatusCode=" + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            result = false;
            Logger.w(LOG_TAG, "exception occurred while download the M3U8 file:", e);
        } finally {
            // Abort and close run on every path; each request uses its own client.
            if (httpGet != null) {
                httpGet.abort();
            }

            if (httpClient != null) {
                httpClient.close();
            }
        }

        return result;
    }

    private boolean downloadTSFiles(List<String> downloadList, int index) {
        // An index at or past the end, including an empty list, means nothing is left: the index
        // is set to the list size and the run counts as done.
        if (index >= downloadList.size()) {
            mDownloadData.setCurrentIndex(downloadList.size());
            return true;
        }

        for (int i = index; i < downloadList.size(); i++) {
            // Checked before each segment so stop, cancel or app exit takes effect between files;
            // returning true leaves doInBackground to report the new status.
            if (SDKConstants.STATUS_RUNNING != mDownloadData.getDownloadStatus()) {
                return true;
            }

            String url = downloadList.get(i);
            // Each segment is saved under its last path part, the same name parseAddress wrote
            // into the saved playlist.
            File file = new File(mDownloadData.getStorageDirectory(), url.substring(url.lastIndexOf("/") + 1));
            boolean result = download(url, file);

            if (!result) {
                // The retries write into the same file as the first attempt.
                for (int j = 0; j < REPEAT_COUNT; j++) {
                    result = download(url, file);
                    if (result) {
                        break;
                    }
                }
            }

            if (!result) {
                Logger.w(LOG_TAG, "download ts file failed");
                // One segment failing every attempt fails the whole run; the index saved for
                // earlier segments is kept.
                return false;
            }

            // Index, listener progress and info file are updated only after a segment is fully
            // written.
            mDownloadData.addIndex();
            this.publishProgress();
            this.saveDownloadInfo();
        }

        return true;
    }

    /**
     * True only for HTTP 200 with a body that FileUtils writes successfully; any other status, a
     * missing body or an IOException gives false.
     */
    private boolean download(String url, File file) {
        AndroidHttpClient httpClient = null;
        HttpGet httpGet = null;
        boolean result = false;

        try {
            httpClient = AndroidHttpClient.newInstance("download");
            httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);

            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    try {
                        result = FileUtils.writeToFile(httpEntity.getContent(), file);
                    } finally {
                        httpEntity.consumeContent();
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
                Logger.w(LOG_TAG, "Failed to get the downloads,StatusCode" + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            result = false;
            Logger.w(LOG_TAG, "Exception occurred while download the video:", e);
        } finally {
            if (httpGet != null) {
                httpGet.abort();
            }

            if (httpClient != null) {
                httpClient.close();
            }
        }

        return result;
    }

    public void cancel() {
        // The new status also makes a background loop end at its next status check.
        mDownloadData.setDownloadStatus(SDKConstants.STATUS_CANCELLED);

        if (!this.isRunning()) {
            this.onCancelled();
        }
    }

    public void stop() {
        // A finished download keeps SUCCESS; otherwise the listener hears of the stop at once, and
        // a running loop ends before its next segment.
        if (SDKConstants.STATUS_SUCCESS == mDownloadData.getDownloadStatus()) {
            return;
        }
        mDownloadData.setDownloadStatus(SDKConstants.STATUS_STOP_BY_USER);
        this.onStatusChanged();
    }

    public void onAppExit() {
        // Only a pending or running task is marked; AUTO_STOP is saved here without notifying the
        // listener.
        if (!this.isRunning()) {
            return;
        }

        mDownloadData.setDownloadStatus(SDKConstants.STATUS_AUTO_STOP);
        this.saveDownloadInfo();
    }

    private void onSuccess() {
        // Saving SUCCESS makes stop() a no-op and makes a later run return at once.
        mDownloadData.setDownloadStatus(SDKConstants.STATUS_SUCCESS);

        this.saveDownloadInfo();
        DownloadListener downloadListener = mDownloadData.getDownloadListener();

        if (downloadListener != null) {
            downloadListener.onSuccess();
        }
    }

    private void onFailure(Exception e) {
        mDownloadData.setDownloadStatus(SDKConstants.STATUS_FAILURE);
        this.saveDownloadInfo();
        DownloadListener downloadListener = mDownloadData.getDownloadListener();

        if (downloadListener != null) {
            downloadListener.onFailure(e);
        }
    }

    private void onProgressChanged(int progress) {
        DownloadListener downloadListener = mDownloadData.getDownloadListener();
        if (downloadListener != null) {
            downloadListener.onProgressChanged(progress);
        }
    }

    private void onStatusChanged() {
        // Saving and notifying are wrapped so a write or listener error doesn't escape to the
        // caller.
        try {
            this.saveDownloadInfo();
            DownloadListener downloadListener = mDownloadData.getDownloadListener();
            if (downloadListener != null) {
                downloadListener.onStatusChanged(mDownloadData.getDownloadStatus());
            }
        } catch (Exception e) {
            Logger.i(LOG_TAG, "exception:", e);
        }
    }

    /**
     * Also the AsyncTask cancellation hook; deletes the whole storage directory and reports
     * CANCELLED without calling saveDownloadInfo.
     */
    protected void onCancelled() {
        mDownloadData.setDownloadStatus(SDKConstants.STATUS_CANCELLED);
        FileUtils.deleteDirectory(mDownloadData.getStorageDirectory());
        DownloadListener downloadListener = mDownloadData.getDownloadListener();
        if (downloadListener != null) {
            downloadListener.onStatusChanged(mDownloadData.getDownloadStatus());
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof DownloadTask)) {
            return false;
        }

        DownloadTask that = (DownloadTask) other;
        if (mDownloadData != null ? !mDownloadData.equals(that.mDownloadData) : that.mDownloadData != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return mDownloadData != null ? mDownloadData.hashCode() : 0;
    }

    public DownloadData getDownloadData() {
        return mDownloadData;
    }

    public boolean isRunning() {
        int downloadStatus = mDownloadData.getDownloadStatus();
        // Only PENDING and RUNNING count as running.
        if (downloadStatus == SDKConstants.STATUS_PENDING || downloadStatus == SDKConstants.STATUS_RUNNING) {
            return true;
        } else {
            return false;
        }
    }

    public int getProgress() {
        int index = mDownloadData.getCurrentIndex();
        int progress;
        // Index -1 (playlist not fetched) or an unknown total gives 0. With a total of 10, index 0
        // gives 10, index 4 gives 50 and index 9 gives 100; integer division truncates, so a total
        // of 3 at index 0 gives 33.
        if (index < 0 || mDownloadData.getTotalSize() == 0) {
            progress = 0;
        } else if (index == 0) {
            progress = 100 / mDownloadData.getTotalSize();
        } else {
            progress = (index + 1) * 100 / mDownloadData.getTotalSize();
        }

        return progress;
    }

    public int getDownloadStatus() {
        return mDownloadData.getDownloadStatus();
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        mDownloadData.setDownloadListener(downloadListener);
    }

    public String getVideoId() {
        return mDownloadData.getVideoId();
    }

    public String getTitle() {
        return mDownloadData.getTitle();
    }

    public String getDefinition() {
        return mDownloadData.getDefinition();
    }

    public File getStorageDirectory() {
        return mDownloadData.getStorageDirectory();
    }

}
