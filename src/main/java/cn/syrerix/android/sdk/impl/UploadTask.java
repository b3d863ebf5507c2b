/*
 * Runs one video upload as an AsyncTask and reports its lifecycle through the UploadListener held
 * in UploadData. onPreExecute marks a fresh task pending. doInBackground builds the entry JSON and
 * parameters and hands the file to post(), which sends it through Multipart and wraps the outcome
 * in a small JSON object with a "result" status and an optional "value". onPostExecute reads that
 * object back on the main thread and routes it to onSuccess, onFailure or onCancelled. The status
 * stored in UploadData is shared state: cancel() may overwrite it while the upload runs, so
 * doInBackground and post() re-check it before doing work.
 */
package cn.syrerix.android.sdk.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.syrerix.android.sdk.UploadManager;
import cn.syrerix.android.sdk.callback.ProgressListener;
import cn.syrerix.android.sdk.callback.UploadListener;
import cn.syrerix.android.sdk.util.FileUtils;
import cn.syrerix.android.sdk.util.HttpUtils;
import cn.syrerix.android.sdk.util.Logger;
import cn.syrerix.android.sdk.util.Multipart;
import cn.syrerix.android.sdk.util.SDKConstants;
import cn.syrerix.android.sdk.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class UploadTask extends AsyncTask<Void, Long, JSONObject> {
	private Context mContext;
	private final String LOG_TAG = this.getClass().getSimpleName();
	private UploadData mUploadData;
	/**
	 * Optional second listener set through setSuccessListener; it is told only of a successful
	 * upload, after the UploadData listener.
	 */
	private UploadManager.UploadSuccessListener mSuccessListener;

	/**
	 * Kept so cancel() can stop a transfer in progress; it stays null until post() builds it.
	 */
	private Multipart mMultipart;

	public UploadTask(Context context, UploadData uploadData) {
		mContext = context;
		mUploadData = uploadData;
	}

	@Override
	protected void onPreExecute() {
		// a status of -1 means the task has not been queued yet
		if (mUploadData.getUploadStatus() == -1) {
			mUploadData.setUploadStatus(SDKConstants.STATUS_PENDING);
			onStatusChanged();
		}
	}

	@Override
	protected JSONObject doInBackground(Void... params) {

		try {

			int status = mUploadData.getUploadStatus();
			// A task cancelled before it reached the background thread finishes at once with only
			// a CANCELLED result and never touches the network.
			if (SDKConstants.STATUS_CANCELLED == status) {
				// cancelled
				return createCompleteInfo(SDKConstants.STATUS_CANCELLED);
			}

			mUploadData.setUploadStatus(SDKConstants.STATUS_RUNNING);

			// 视频上传资源
			// ?entry={"title":"","description":"","category":"","tags":["",""],"activated":true}

			JSONStringer json = new JSONStringer();
			// An empty or null title and description are stored back as "", so the entry always
			// carries both keys. Category is left out when empty, while tags always appear, as an
			// empty array when there are none. For example, a null title, no category and tags
			// {"a"} give {"title":"","description":"","tags":["a"],"activated":true}.
			json.object();
			if (TextUtils.isEmpty(mUploadData.getTitle())) {
				mUploadData.setTitle("");
			}
			json.key("title").value(mUploadData.getTitle());

			if (TextUtils.isEmpty(mUploadData.getDescription())) {
				mUploadData.setDescription("");
			}
			json.key("description").value(mUploadData.getDescription());

			// only append the categoryId to the request params if it has any text
			if (!TextUtils.isEmpty(mUploadData.getCategoryId())) {
				json.key("category").value(mUploadData.getCategoryId());
			}
			json.key("tags");
			json.array();
			String[] tags = mUploadData.getTags();
			if (tags != null && tags.length > 0) {
				for (int i = 0; i < tags.length; i++) {
					json.value(tags[i]);
				}
			}
			json.endArray();

			json.key("activated").value(mUploadData.isActivated());
			json.endObject();

			// The entry JSON goes as one string parameter beside the token, and both are passed to
			// Multipart together with the file.
			Map<String, String> parameters = new HashMap<>();
			parameters.put("entry", json.toString());
			parameters.put("token", mUploadData.getToken());

			/**
			 * check the video resource,if it not exist,not upload
			 */
			File file = mUploadData.getFile();
			// A missing file is reported as FAILURE with a message in "value", which onPostExecute
			// turns into an exception for the listener.
			if (!file.exists()) {
				Logger.w(LOG_TAG, "The upload file isn't exist,file=" + file);
				String errString = "The start file isn't exist,file=" + file;
				return createCompleteInfo(SDKConstants.STATUS_FAILURE, errString);
			}
			String postUrl = HttpUtils.getAbsoluteUrl("entries/upload");
			// Byte counts reported by Multipart are forwarded through publishProgress, so
			// onProgressUpdate applies them on the main thread.
			ProgressListener progressListener = new ProgressListener() {
				@Override
				public void transferred(long uploadSize) {
					publishProgress(uploadSize);
				}
			};
			return post(postUrl, parameters, file, progressListener);
		} catch (Exception e) {
			// Any other exception yields null, which onPostExecute treats as a plain failure.
			Logger.w(LOG_TAG, "Error occurred while executing doInBackground()", e);
		}
		return null;
	}

	public JSONObject post(String url, Map<String, String> parameters, File file, ProgressListener progressListener) {
		HttpURLConnection conn = null;
		try {

			// Status is checked again because cancel() may have run after doInBackground set
			// RUNNING.
			if (SDKConstants.STATUS_RUNNING != mUploadData.getUploadStatus()) {
				return createCompleteInfo(SDKConstants.STATUS_CANCELLED);
			}

			mMultipart = new Multipart(url, parameters, file, progressListener);
			// The total is recorded before sending so that getProgress() has a denominator once
			// progress arrives.
			mUploadData.setTotalBytes(mMultipart.getTotalBytes());

			conn = mMultipart.post();
			// A null connection from Multipart is read as a cancelled upload, not a failure.
			if (conn == null) {
				return createCompleteInfo(SDKConstants.STATUS_CANCELLED);
			}
			int responseCode = conn.getResponseCode();
			JSONObject info = null;
			// Only HTTP 200 counts as success. Its body is kept as a raw string in "value" and
			// parsed later in onPostExecute, where an "error" key still makes it a failure.
			if (HttpURLConnection.HTTP_OK == responseCode) {
				String result = FileUtils.read(conn.getInputStream());
				info = createCompleteInfo(SDKConstants.STATUS_SUCCESS, result);
			} else {
				String errString = "upload the video failed,responseCode" + responseCode;
				info = createCompleteInfo(SDKConstants.STATUS_FAILURE, errString);
			}
			return info;
		} catch (JSONException e) {
			Logger.w(LOG_TAG, "JSONException occurred while upload the file", e);
		} catch (IOException e) {
			Logger.w(LOG_TAG, "IOException occurred while upload the file", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Reached only after a JSONException or IOException above; it builds a generic FAILURE
		// result and returns null only if even that fails.
		try {
			String errString = "upload the video failed";
			return createCompleteInfo(SDKConstants.STATUS_FAILURE, errString);
		} catch (JSONException e) {
			Logger.w(LOG_TAG, "JSONException occurred ", e);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Long... progresses) {
		// Each publishProgress call passes one byte count, which is stored as the transferred
		// total before the percentage is recomputed from it.
		mUploadData.setTransferedBytes(progresses[0]);
		onProgressChanged(getProgress());
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// null comes from the catch in doInBackground or from the last fallback in post().
		if (result == null) {
			onFailure(new Exception("upload the video failed"));
			return;
		}

		try {
			// Dispatches on the "result" status written by createCompleteInfo. A missing key or an
			// unparsable server body ends in the catch and is reported as a failure.
			int status = result.getInt("result");

			if (SDKConstants.STATUS_SUCCESS == status) {
				String uploadResultInfo = result.getString("value");
				JSONObject jsonData = new JSONObject(uploadResultInfo);
				// A 200 response whose JSON holds an "error" key is still a failure, and the whole
				// body becomes the exception message.
				if (!jsonData.has("error")) {
					onSuccess(jsonData);
				} else {
					onFailure(new Exception(uploadResultInfo));
				}
			} else if (SDKConstants.STATUS_FAILURE == status) {
				String errString = result.getString("value");
				onFailure(new Exception(errString));
			} else if (SDKConstants.STATUS_CANCELLED == status) {
				onCancelled();
			} else {
				// Any other status is only reported as a status change.
				onStatusChanged();
			}
		} catch (JSONException e) {
			Logger.w(LOG_TAG, "Exception occurred while do onPostExecute", e);
			onFailure(e);
		}
	}

	/**
	 * Builds the objects passed from the background thread to onPostExecute: "result" holds an
	 * SDKConstants status, and "value" holds the server body or an error message.
	 */
	private JSONObject createCompleteInfo(int status) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("result", status);
		return info;
	}

	private JSONObject createCompleteInfo(int status, String value) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("result", status);
		info.put("value", value);
		return info;
	}

	private void onProgressChanged(int progress) {
		UploadListener uploadListener = mUploadData.getUploadListener();
		if (uploadListener != null) {
			uploadListener.onProgressChanged(progress);
		}
	}

	private void onSuccess(JSONObject result) {
		mUploadData.setUploadStatus(SDKConstants.STATUS_SUCCESS);

		UploadListener uploadListener = mUploadData.getUploadListener();
		if (uploadListener != null) {
			uploadListener.onSuccess(result);
		}
		// callback to upload manager
		if (mSuccessListener != null) {
			mSuccessListener.onSuccess();
		}
	}

	private void onFailure(Exception e) {
		// Connectivity at the moment of failure picks the status: WAIT_NETWORK when offline,
		// FAILURE otherwise. The status is set before the listener is called, so the listener
		// reads the new value.
		if (!Utils.isNetworkConnected(mContext)) {
			Logger.i(LOG_TAG, "set STATUS_WAIT_NETWORK");
			mUploadData.setUploadStatus(SDKConstants.STATUS_WAIT_NETWORK);
		} else {
			mUploadData.setUploadStatus(SDKConstants.STATUS_FAILURE);
		}

		UploadListener uploadListener = mUploadData.getUploadListener();
		if (uploadListener != null) {
			Logger.w(LOG_TAG, "Upload onFailure", e);
			uploadListener.onFailure(e);
		}
	}

	private void onStatusChanged() {
		UploadListener uploadListener = mUploadData.getUploadListener();
		if (uploadListener != null) {
			uploadListener.onStatusChanged(mUploadData.getUploadStatus());
		}
	}

	/**
	 * Overrides AsyncTask's onCancelled(), so besides being called from cancel() it also runs if
	 * the task is cancelled through AsyncTask.cancel(boolean).
	 */
	public void onCancelled() {
		mUploadData.setUploadStatus(SDKConstants.STATUS_CANCELLED);

		UploadListener uploadListener = mUploadData.getUploadListener();
		if (uploadListener != null) {
			uploadListener.onStatusChanged(mUploadData.getUploadStatus());
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UploadTask that = (UploadTask) o;
		return mUploadData.equals(that.mUploadData);
	}

	@Override
	public int hashCode() {
		return mUploadData.hashCode();
	}

	@Override
	public String toString() {
		return mUploadData.toString();
	}

	public void cancel() {
		// running is captured before the status is overwritten, because afterwards isRunning() is
		// false. A pending or running task learns of the cancel through the status checks in
		// doInBackground and post(), or through a null connection, and reports it from
		// onPostExecute; any other task is notified here directly.
		boolean running = isRunning();
		mUploadData.setUploadStatus(SDKConstants.STATUS_CANCELLED);
		if (mMultipart != null) {
			mMultipart.cancel();
		}
		if (!running) {
			onCancelled();
		}
	}

	public void setSuccessListener(UploadManager.UploadSuccessListener successListener) {
		mSuccessListener = successListener;
	}

	public void setUploadStatus(int uploadStatus) {
		mUploadData.setUploadStatus(uploadStatus);
	}

	public void setTotalBytes(long totalBytes) {
		mUploadData.setTotalBytes(totalBytes);
	}

	public void setTransferedBytes(long transferredBytes) {
		mUploadData.setTransferedBytes(transferredBytes);
	}

	public UploadData getUploadData() {
		return mUploadData;
	}

	public boolean isRunning() {
		int uploadStatus = mUploadData.getUploadStatus();
		// PENDING and RUNNING both count as running; every other status, including -1, does not.
		return uploadStatus == SDKConstants.STATUS_PENDING || uploadStatus == SDKConstants.STATUS_RUNNING;
	}

	public int getProgress() {
		long totalSize = mUploadData.getTotalBytes();
		long uploadedSize = mUploadData.getTransferedBytes();
		// Multiplying before dividing keeps integer precision: 500 of 2000 bytes gives
		// 100*500/2000 = 25, whereas 500/2000 alone would be 0. A zero total, as before post()
		// sets it, gives 0.
		if (totalSize != 0) {
			return (int) (100 * uploadedSize / totalSize);
		} else {
			return 0;
		}
	}

	public long getTransferedBytes() {
		return mUploadData.getTransferedBytes();
	}

	public long getTotalBytes() {
		return mUploadData.getTotalBytes();
	}

	public void setUploadListener(UploadListener uploadListener) {
		mUploadData.setUploadListener(uploadListener);
	}

	public int getUploadStatus() {
		return mUploadData.getUploadStatus();
	}
}
