/*
 * Downloads an M3U8 playlist video and its TS segments into a storage directory on a background
 * thread, with resume after a stop. All state lives in the shared DownloadData. Its status is
 * re-read between steps, so stop() or cancel() called on another thread ends the work at the next
 * check. Its current index and total size record how far the download got. saveDownloadInfo writes
 * that data to the info file after each step. doInBackground uses checkDownloadStatus to pick
 * where to start, and returns a small JSON result that onPostExecute turns into listener
 * callbacks.
 */
package cn.syrerix.android.sdk.entries;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.callback.SmvpDownloadListener;
import cn.syrerix.android.sdk.util.FileUtils;
import cn.syrerix.android.sdk.util.SmvpConstants;
import cn.syrerix.android.sdk.util.SmvpLogger;
import cn.syrerix.android.sdk.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask extends AsyncTask<Void, Integer, JSONObject> {

	private final String LOG_TAG = DownloadTask.class.getSimpleName();
	private DownloadData mDownloadData;
	private List<String> mUrlList;

	/**
	 * Modes returned by checkDownloadStatus: start from scratch with a URL lookup, fetch the
	 * playlist from an already known URL, or resume segment downloads.
	 */
	private static final int DOWNLOAD_ALL = 0; // Download the whole
	private static final int DOWNLOAD_M3U8_VIDEO = 1; // Download the M3U8
	private static final int DOWNLOAD_TS_FILES = 2; // Download TS files

	// The times of download TS file when failed
	private static final int REPEAT_COUNT = 3;

	/**
	 * The task keeps a reference to the caller's DownloadData rather than a copy; mUrlList stays
	 * empty until parseAddress fills it.
	 */
	public DownloadTask(DownloadData data) {
		mDownloadData = data;
		mUrlList = new ArrayList<String>();
	}

	@Override
	protected void onPreExecute() {
		// A status of -1 marks data that was never queued, and only that case moves to WAIT and
		// notifies. Data loaded with a stored status keeps it.
		final int status = mDownloadData.getDownloadStatus();
		if (status == -1) {
			mDownloadData.setDownloadStatus(SmvpConstants.STATUS_WAIT);
			onStatusChanged();
		}
	}

	@Override
	protected JSONObject doInBackground(Void... v) {
		try {
			// A task whose data is already stopped, cancelled or finished reports that status at
			// once, with no network work.
			int status = mDownloadData.getDownloadStatus();
			if (SmvpConstants.STATUS_STOP == status) {
				return createCompleteInfo(SmvpConstants.STATUS_STOP);
			} else if (SmvpConstants.STATUS_CANCELLED == status) {
				return createCompleteInfo(SmvpConstants.STATUS_CANCELLED);
			} else if (SmvpConstants.STATUS_SUCCESS == status) {
				return createCompleteInfo(SmvpConstants.STATUS_SUCCESS);
			}
			mDownloadData.setDownloadStatus(SmvpConstants.STATUS_RUNNING);
			// RUNNING is persisted before any work, so the info file shows the task as active
			// while it downloads.
			saveDownloadInfo();

			File path = mDownloadData.getStorageDirectory();
			if (path == null) {
				SmvpLogger.w(LOG_TAG, "Storage path can't be null or empty");
				return createFailureInfo("Storage path can't be null or empty");
			}

			boolean result = false;
			// When it returns DOWNLOAD_TS_FILES, checkDownloadStatus has already filled mUrlList
			// from the saved playlist, and that case relies on it.
			switch (checkDownloadStatus()) {
			case DOWNLOAD_ALL:
				// An index of -1 means the playlist is not saved yet; downloadM3U8Video raises it
				// to 0 once the playlist file is written.
				mDownloadData.setCurrentIndex(-1);
				try {
					File infoFile = mDownloadData.getInfoFile();
					if (infoFile.exists()) {
						infoFile.delete();
					}
					// The info file is recreated empty, so no state from an earlier attempt
					// survives a full restart.
					infoFile.createNewFile();
				} catch (IOException e) {
					SmvpLogger
							.w(LOG_TAG, "Error occurred while create info file");
					return createFailureInfo(e.getMessage());
				}
				result = download();
				break;
			case DOWNLOAD_M3U8_VIDEO:
				SmvpLogger.w(LOG_TAG, "DOWNLOAD_M3U8_VIDEO");
				mDownloadData.setCurrentIndex(-1);
				String downloadUrl = mDownloadData.getDownloadUrl();
				result = downloadM3U8Video(downloadUrl);
				break;
			case DOWNLOAD_TS_FILES:
				int currentIndex = mDownloadData.getCurrentIndex();
				result = downloadTSFiles(mUrlList, currentIndex);
				break;
			default:
				SmvpLogger.w(LOG_TAG, "default");
				result = false;
				break;
			}

			// The helpers also return true when they quit early because the status changed. So
			// only a real failure reaches this branch.
			if (!result) {
				return createFailureInfo("Download failed");
			}

			// The status is read again to tell a completed run (still RUNNING) from one stopped or
			// cancelled during the work. Any other status returns null, so onPostExecute does
			// nothing.
			status = mDownloadData.getDownloadStatus();
			if (SmvpConstants.STATUS_RUNNING == status) {
				return createCompleteInfo(SmvpConstants.STATUS_SUCCESS);
			} else if (SmvpConstants.STATUS_STOP == status) {
				return createCompleteInfo(SmvpConstants.STATUS_STOP);
			} else if (SmvpConstants.STATUS_CANCELLED == status) {
				return createCompleteInfo(SmvpConstants.STATUS_CANCELLED);
			} else {
				return null;
			}

		} catch (Exception e) {
			// Any unexpected exception becomes a failure result; null comes back only if building
			// that JSON also fails.
			SmvpLogger.w(LOG_TAG,
					"Error occurred while executing doInBackground()", e);
			try {
				return createFailureInfo(String.valueOf(e));
			} catch (JSONException je) {
				SmvpLogger.w(LOG_TAG, "Exception occurred while create failure info", je);
			}
		}
		return null;

	}

	/**
	 * onPostExecute reads the "result" and "value" keys back.
	 */
	private JSONObject createFailureInfo(String errorMsg) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("result", SmvpConstants.STATUS_FAILURE);
		jsonObject.put("value", errorMsg);
		return jsonObject;
	}

	private JSONObject createCompleteInfo(int status) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("result", status);
		return jsonObject;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// The published values are ignored and publishProgress is called with none. The percentage
		// is recomputed from DownloadData each time.
		final int percent = getProgress();
		onProgressChanged(percent);
	}

	@Override
	protected void onPostExecute(JSONObject jsonObject) {

		if (jsonObject == null) {
			return;
		}

		try {
			final int resultCode = jsonObject.getInt("result");
			if (SmvpConstants.STATUS_SUCCESS == resultCode) {
				SmvpLogger.i(LOG_TAG, "onPostExecute onSuccess");
				onSuccess();
			} else if (SmvpConstants.STATUS_FAILURE == resultCode) {
				SmvpLogger.i(LOG_TAG, "onPostExecute onFailure");
				onFailure(new Exception(jsonObject.getString("value")));
			} else if (SmvpConstants.STATUS_CANCELLED == resultCode) {
				SmvpLogger.i(LOG_TAG, "onPostExecute onCancelled");
				onCancelled();
			} else {
				// STOP lands here: the stopped state is persisted and reported through
				// onStatusChanged.
				onStatusChanged();
			}
		} catch (JSONException e) {
			SmvpLogger.w(LOG_TAG, "Exception occurred while do onPostExecute",
					e);
		}
	}

	private void saveDownloadInfo() {
		FileUtils.writeToFile(mDownloadData, mDownloadData.getInfoFile());
	}

	/**
	 * A missing DownloadData or URL means a full restart. An index of -1, or no saved playlist
	 * file, means the playlist is fetched again from the known URL. Otherwise the saved playlist
	 * is parsed and the segments resume.
	 */
	private int checkDownloadStatus() {

		if (mDownloadData == null) {
			return DOWNLOAD_ALL;
		}

		String url = mDownloadData.getDownloadUrl();
		if (url == null) {
			return DOWNLOAD_ALL;
		}

		int currentIndex = mDownloadData.getCurrentIndex();
		if (currentIndex == -1) {
			return DOWNLOAD_M3U8_VIDEO;
		}

		File m3u8File = mDownloadData.getM3u8File();
		if (!m3u8File.exists()) {
			return DOWNLOAD_M3U8_VIDEO;
		}

		String downloadUrl = mDownloadData.getDownloadUrl();
		final String urlPrefix = downloadUrl.substring(0,
				downloadUrl.lastIndexOf("/") + 1);

		// The returned text is ignored; this call is made for its side effects on mUrlList and the
		// total size.
		parseAddress(m3u8File, urlPrefix);
		return DOWNLOAD_TS_FILES;
	}

	private String parseAddress(File m3u8File, String urlPrefix) {
		try {
			// The stream opened here is closed by the overload's finally block through the reader.
			return parseAddress(new FileInputStream(m3u8File), urlPrefix);
		} catch (IOException e) {
			SmvpLogger.w(LOG_TAG, "Exception occurred while parse address:", e);
		}
		return null;
	}

	/**
	 * Rebuilds the segment URL list and returns the playlist text to save, with lines joined by
	 * CRLF; on a read error it returns null.
	 */
	private String parseAddress(InputStream inputStream, String urlPrefix) {

		// Clear if the url list contain Data
		if (mUrlList.size() > 0) {
			mUrlList.clear();
		}

		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(
					inputStream));
			String end = "\r\n";
			String temp = null;
			StringBuilder builder = new StringBuilder();
			while ((temp = bufferedReader.readLine()) != null) {
				// Lines starting with '#' are playlist tags and blank lines are skipped. An absolute
				// http(s) segment address is taken as is and kept in the saved playlist under the
				// file name it is stored as; every other line is taken as a segment path relative
				// to the playlist's directory.
				if (temp.startsWith("http://") || temp.startsWith("https://")) {
					mUrlList.add(temp);
					temp = temp.substring(temp.lastIndexOf("/") + 1);
				} else if (!temp.startsWith("#") && temp.trim().length() > 0) {
					mUrlList.add(urlPrefix + temp);
				}
				// Tag lines and blank lines are copied through unchanged, so the saved playlist
				// keeps its structure.
				builder.append(temp + end);
			}
			// The extra 1 counts the playlist as a unit of work, e.g. 10 segments give a total
			// size of 11, which getProgress divides by.
			final int totalSize = mUrlList.size() + 1;
			mDownloadData.setTotalSize(totalSize);
			return builder.toString();
		} catch (IOException e) {
			SmvpLogger.w(LOG_TAG, "Exception occurred while parse address:", e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					SmvpLogger.w(LOG_TAG, "Exception occurred while parse address:", e);
				}
			}
		}
		return null;
	}

	private boolean download() {

		final int downloadStatus = mDownloadData.getDownloadStatus();
		// A task that is no longer running reports true, so doInBackground re-reads the status and
		// reports stop or cancel rather than failure.
		if (SmvpConstants.STATUS_RUNNING != downloadStatus) {
			return true;
		}

		final String videoId = mDownloadData.getVideoId();
		final String definition = mDownloadData.getDefinition();
		final String downloadUrl = getDownloadUrl(videoId, definition);
		// The URL is stored even when null, but it is persisted only after the null check passes.
		mDownloadData.setDownloadUrl(downloadUrl);

		if (downloadUrl == null) {
			SmvpLogger.w(LOG_TAG, "Download url can't be null or empty");
			return false;
		}

		saveDownloadInfo();

		return downloadM3U8Video(downloadUrl);
	}

	private String getDownloadUrl(String videoId, String definition) {

		String downloadUrl = null;
		// try to obtain the download address corresponding to the definition
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Request parameters for the entries/json call. The token comes from the download data.
		nameValuePairs.add(new BasicNameValuePair("entry_id", videoId));
		nameValuePairs.add(new BasicNameValuePair("types", "[\"IOS\"]"));
		nameValuePairs.add(new BasicNameValuePair("use_segment", "0"));
		nameValuePairs.add(new BasicNameValuePair("token", mDownloadData
				.getToken()));

		try {
			JSONObject jsonObject = SmvpClient.doPostRequest("entries/json",
					nameValuePairs);
			if (jsonObject == null) {
				return null;
			}

			SmvpLogger.i(LOG_TAG, "jsonObject=" + jsonObject);

			JSONArray entries = jsonObject.getJSONArray("entries");
			// Only the first entry is used; an empty array throws JSONException, which is caught
			// below and yields null.
			JSONObject entry = entries.getJSONObject(0);

			final JSONArray thumbnails = entry.getJSONArray("thumbnails");
			// setThumbnails catches its own errors, so missing thumbnail data does not stop the
			// download.
			setThumbnails(thumbnails);

			JSONArray renditions = entry.getJSONArray("renditions");
			Map<String, String> map = Utils.getDefinitionMap(renditions);
			if (map == null) {
				return null;
			}
			// A definition absent from the rendition map gives null, which makes download() fail.
			downloadUrl = map.get(definition);

		} catch (JSONException e) {
			SmvpLogger.w(LOG_TAG,
					"exception occurred while get download url:", e);
		}
		return downloadUrl;
	}

	/**
	 * Needs at least two thumbnails. The one with the smaller file_size becomes the small
	 * thumbnail; with equal sizes the first becomes the big one.
	 */
	private void setThumbnails(JSONArray thumbnails) {
		try {
			JSONObject thumbnail1 = thumbnails.getJSONObject(0);
			JSONObject thumbnail2 = thumbnails.getJSONObject(1);

			String bigThumbnail = null;
			String smallThumbnail = null;
			String publisherId = thumbnail1.getString("publisher_id");
			long thumbnail1Size = thumbnail1.getLong("file_size");
			long thumbnail2Size = thumbnail2.getLong("file_size");

			if (thumbnail1Size < thumbnail2Size) {
				smallThumbnail = thumbnail1.getString("url");
				bigThumbnail = thumbnail2.getString("url");
			} else {
				bigThumbnail = thumbnail1.getString("url");
				smallThumbnail = thumbnail2.getString("url");
			}
			mDownloadData.setPublisherId(publisherId);
			mDownloadData.setSmallThumbnail(smallThumbnail);
			mDownloadData.setBigThumbnail(bigThumbnail);

		} catch (Exception e) {
			SmvpLogger.i(LOG_TAG, "Exception occurred while getThumbnails");
		}
	}

	private boolean downloadM3U8Video(String downloadUrl) {

		final int status = mDownloadData.getDownloadStatus();
		if (SmvpConstants.STATUS_RUNNING != status) {
			return true;
		}

		boolean result = false;
		AndroidHttpClient httpClient = null;
		HttpGet httpRequest = null;

		try {
			httpClient = AndroidHttpClient
					.newInstance("downloadM3U8Video");
			httpRequest = new HttpGet(downloadUrl);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			final int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {
				final String urlPrefix = downloadUrl.substring(0,
						downloadUrl.lastIndexOf("/") + 1);

				InputStream inputStream = httpResponse.getEntity().getContent();
				String m3u8Contents = parseAddress(inputStream, urlPrefix);
				String url = mDownloadData.getDownloadUrl();
				File m3u8File = new File(mDownloadData.getStorageDirectory(),
						url.substring(url.lastIndexOf("/") + 1));
				result = FileUtils.writeToFile(m3u8Contents, m3u8File);
				if (result) {
					// The index goes from -1 to 0 here, and segment downloads start at list
					// position 0.
					final int currentIndex = mDownloadData.getCurrentIndex() + 1;
					mDownloadData.setCurrentIndex(currentIndex);
					// when m3u8 file save success,update the progress bar
					publishProgress();
					saveDownloadInfo();
					/** download ts file */
					result = downloadTSFiles(mUrlList, currentIndex);
				}
			} else {
				result = false;
				SmvpLogger.w(LOG_TAG,
						"Failed to get the downloads,StatusCode="
								+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (IOException ex) {
			result = false;
			SmvpLogger
					.w(LOG_TAG, "exception occurred while download M3U8:", ex);
		} finally {
			// Cleanup runs on every outcome, and each call creates and closes its own client.
			if (httpRequest != null) {
				httpRequest.abort();
			}
			if (httpClient != null) {
				httpClient.close();
				httpClient = null;
			}
		}
		return result;
	}

	/**
	 * currentIndex is both the saved position and the list index of the next segment. A position
	 * at or past the end is clamped to the list size and counts as done.
	 */
	private boolean downloadTSFiles(List<String> urls, int currentIndex) {
		SmvpLogger.w(LOG_TAG, "downloadTSFiles");

		if (currentIndex >= urls.size()) {
			mDownloadData.setCurrentIndex(urls.size());
			return true;
		}

		int status = 0;
		boolean result = false;
		final int urlListSize = urls.size();
		for (int i = currentIndex; i < urlListSize; i++) {
			// The status is checked before each segment, so a stop or cancel takes effect between
			// files, not in the middle of one.
			status = mDownloadData.getDownloadStatus();
			if (SmvpConstants.STATUS_RUNNING != status) {
				return true;
			}
			String urlString = urls.get(i);
			String path = urlString
					.substring(urlString.lastIndexOf("/") + 1);
			File tsFile = new File(mDownloadData.getStorageDirectory(), path);

			// Each segment gets one attempt plus up to REPEAT_COUNT retries, four tries in all.
			// The file name is the last path part of its URL.
			result = download(urlString, tsFile);
			if (!result) {
				for (int j = 0; j < REPEAT_COUNT; j++) {
					result = download(urlString, tsFile);
					if (result) {
						break;
					}
				}
			}

			if (!result) {
				SmvpLogger.w(LOG_TAG, "download ts file failed");
				return false;
			}

			// Progress is recorded, shown and persisted after each finished segment, so a resumed
			// task starts from the position saved here.
			mDownloadData.addIndex();
			publishProgress();
			saveDownloadInfo();

		}
		return true;
	}

	/**
	 * One GET attempt. It returns true only for HTTP 200 with a successful write; other codes and
	 * IOExceptions return false, so the retry loop can try again.
	 */
	private boolean download(String urlString, File file) {

		AndroidHttpClient httpClient = null;
		HttpGet httpRequest = null;
		boolean result = false;
		try {
			httpClient = AndroidHttpClient.newInstance("download");
			httpRequest = new HttpGet(urlString);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			final int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {
				final InputStream inputStream = httpResponse.getEntity()
						.getContent();
				result = FileUtils.writeToFile(inputStream, file);
			} else {
				result = false;
				SmvpLogger
						.w(LOG_TAG,
								"Failed to get the downloads,StatusCode"
										+ httpResponse.getStatusLine()
												.getStatusCode());
			}
		} catch (IOException ex) {
			result = false;
			SmvpLogger.w(LOG_TAG, "Exception occurred while download:", ex);
		} finally {
			if (httpRequest != null) {
				httpRequest.abort();
			}
			if (httpClient != null) {
				httpClient.close();
				httpClient = null;
			}
		}
		return result;
	}

	/**
	 * The running task notices the new status at its next check. If the task is not waiting or
	 * running, onCancelled runs at once and deletes the storage directory.
	 */
	protected void cancel() {
		mDownloadData.setDownloadStatus(SmvpConstants.STATUS_CANCELLED);
		if (!isRunning()) {
			onCancelled();
		}
	}

	/**
	 * A finished download keeps SUCCESS. Any other task is marked STOP and ends at the next status
	 * check in the download loop.
	 */
	protected void stop() {
		final int status = mDownloadData.getDownloadStatus();
		if (SmvpConstants.STATUS_SUCCESS == status) {
			return;
		}

		mDownloadData.setDownloadStatus(SmvpConstants.STATUS_STOP);
	}

	private void onSuccess() {
		// The final state is persisted before the listener is told, so a listener reading the info
		// file sees SUCCESS.
		mDownloadData.setDownloadStatus(SmvpConstants.STATUS_SUCCESS);
		saveDownloadInfo();

		SmvpDownloadListener listener = mDownloadData.getDownloadListener();
		if (listener != null) {
			listener.onSuccess();
		}
	}

	private void onFailure(Exception e) {
		mDownloadData.setDownloadStatus(SmvpConstants.STATUS_FAILURE);
		saveDownloadInfo();

		SmvpDownloadListener listener = mDownloadData.getDownloadListener();
		if (listener != null) {
			listener.onFailure(e);
		}
	}

	private void onProgressChanged(int percent) {
		SmvpDownloadListener listener = mDownloadData.getDownloadListener();
		if (listener != null) {
			listener.onProgressChanged(percent);
		}
	}

	private void onStatusChanged() {
		// Errors from saving or from the listener are logged, not thrown, so callers such as
		// onPreExecute are not interrupted.
		try {
			saveDownloadInfo();
			SmvpDownloadListener listener = mDownloadData.getDownloadListener();
			if (listener != null) {
				listener.onStatusChanged(mDownloadData.getDownloadStatus());
			}
		} catch (Exception e) {
			SmvpLogger.i(LOG_TAG, "exception:", e);
		}
	}

	/**
	 * Overrides AsyncTask's no-argument hook, which the framework calls instead of onPostExecute
	 * after cancel(boolean). It removes the whole storage directory, playlist and segments
	 * included.
	 */
	protected void onCancelled() {
		mDownloadData.setDownloadStatus(SmvpConstants.STATUS_CANCELLED);
		FileUtils.deleteDirectory(mDownloadData.getStorageDirectory());

		SmvpDownloadListener listener = mDownloadData.getDownloadListener();
		if (listener != null) {
			listener.onStatusChanged(mDownloadData.getDownloadStatus());
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DownloadTask))
			return false;

		DownloadTask that = (DownloadTask) o;
		if (mDownloadData != null ? !mDownloadData.equals(that.mDownloadData)
				: that.mDownloadData != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return (mDownloadData != null ? mDownloadData.hashCode() : 0);
	}

	public DownloadData getDownloadData() {
		return mDownloadData;
	}

	public boolean isRunning() {
		final int status = mDownloadData.getDownloadStatus();
		// WAIT counts as running, so cancel() on a queued task only changes the status and leaves
		// the files alone.
		if (status == SmvpConstants.STATUS_WAIT || status == SmvpConstants.STATUS_RUNNING) {
			return true;
		}
		return false;
	}

	/**
	 * With 10 segments the total is 11. Index 0 gives 100/11 = 9, index 4 gives 5*100/11 = 45, and
	 * index 10 gives 100. Index -1 or a total of 0 gives 0.
	 */
	public int getProgress() {
		int progress = 0;
		final int currentIndex = mDownloadData.getCurrentIndex();
		final int totalSize = mDownloadData.getTotalSize();

		if (currentIndex >= 0 && totalSize != 0) {
			progress = currentIndex == 0 ? (100 / totalSize)
					: (currentIndex + 1) * 100 / totalSize;
		}

		return progress;
	}

	public int getDownloadStatus() {
		return mDownloadData.getDownloadStatus();
	}

	public void setDownloadListener(SmvpDownloadListener listener) {
		mDownloadData.setDownloadListener(listener);
	}

	public String getVideoId() {
		return mDownloadData.getVideoId();
	}

	public String getDefinition() {
		return mDownloadData.getDefinition();
	}

	public File getStorageDirectory() {
		return mDownloadData.getStorageDirectory();
	}

}
