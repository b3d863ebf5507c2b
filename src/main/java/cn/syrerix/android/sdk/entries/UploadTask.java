/*
 * Runs one file upload on a background thread. onPreExecute marks a fresh task (status -1) as
 * waiting. doInBackground then builds an entry JSON from UploadData and posts it, with the file,
 * through Multipart, while publishing transferred byte counts that onProgressUpdate turns into a
 * percentage. Each outcome travels as a small JSON object with a "result" status and an optional
 * "value", and onPostExecute maps it to a success, failure, cancellation or status callback.
 * UploadData holds all shared state (status, byte counts, listener), and cancel() and post()
 * coordinate only through that status.
 */
package cn.syrerix.android.sdk.entries;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.callback.ProgressListener;
import cn.syrerix.android.sdk.callback.SmvpUploadListener;
import cn.syrerix.android.sdk.util.FileUtils;
import cn.syrerix.android.sdk.util.Multipart;
import cn.syrerix.android.sdk.util.SmvpConstants;
import cn.syrerix.android.sdk.util.SmvpLogger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Upload task
 * 
 */
public class UploadTask extends AsyncTask<Void, Long, JSONObject> {

	private final String LOG_TAG = getClass().getSimpleName();

	private static String BOUNDARY = "--smvp-java-sdk";
	private static String TWO_HYPHENS = "--";
	private static String LINE_END = "\r\n";

	private static String BOUNDARY_LINE = TWO_HYPHENS + BOUNDARY + LINE_END;
	private static String END_LINE = LINE_END + TWO_HYPHENS + BOUNDARY
			+ TWO_HYPHENS;

	private UploadData mUploadData;// Store all upload information
	/**
	 * Set only through setSuccessListener; onSuccess calls it after the UploadData listener, and
	 * only when the server response carries no "error" key.
	 */
	private UploadManager.UploadSuccessListener mSuccessListener;
	/**
	 * Stays null until post() builds it on the background thread; cancel() may read it from
	 * another thread to stop a transfer in progress.
	 */
	private Multipart mMultipart;

	/**
	 * UploadTask Construct Method.
	 * 
	 * @param uploadData
	 *            {@link UploadData}
	 */
	public UploadTask(UploadData uploadData) {
		mUploadData = uploadData;
	}

	/**
	 * This method will executed before doInBackground(),set status and callback
	 * status changed.
	 */
	@Override
	protected void onPreExecute() {
		// Only the initial -1 counts as a fresh task, so a status given before execution, such as
		// cancelled, is kept for doInBackground to see.
		if (mUploadData.getUploadStatus() == -1) {
			mUploadData.setUploadStatus(SmvpConstants.STATUS_WAIT);
			onStatusChanged();
		}
	}

	/**
	 * Builds the entry data and uploads the file.
	 */
	@Override
	protected JSONObject doInBackground(Void... params) {
		try {
			int status = mUploadData.getUploadStatus();

			// Status 4: cancelled
			if (SmvpConstants.STATUS_CANCELLED == status) {
				// A task cancelled before it starts makes no request; onPostExecute routes this
				// result to onCancelled().
				return createCompleteInfo(SmvpConstants.STATUS_CANCELLED);
			}

			// Update upload status
			mUploadData.setUploadStatus(SmvpConstants.STATUS_RUNNING);

			// Build start json data
			JSONStringer json = new JSONStringer();
			json.object();

			// A null or empty title is written back to UploadData as "", so the "title" key is
			// always present.
			if (TextUtils.isEmpty(mUploadData.getTitle())) {
				mUploadData.setTitle("");
			}
			json.key("title").value(mUploadData.getTitle());

			if (TextUtils.isEmpty(mUploadData.getDescription())) {
				mUploadData.setDescription("");
			}
			json.key("description").value(mUploadData.getDescription());

			// Unlike title and description, the category key is left out entirely when empty.
			if (!TextUtils.isEmpty(mUploadData.getCategoryId())) {
				json.key("category").value(mUploadData.getCategoryId());
			}

			// The tags array is always emitted: null or no tags gives "tags":[], and tags
			// {"a","b"} give "tags":["a","b"].
			json.key("tags");
			json.array();
			if (mUploadData.getTags() != null && mUploadData.getTags().length > 0) {
				for (int i = 0; i < mUploadData.getTags().length; i++) {
					json.value(mUploadData.getTags()[i]);
				}
			}
			json.endArray();

			json.key("activated").value(mUploadData.isActivated());
			json.endObject();

			// Post start request.
			Map<String,String> postParams = new HashMap<String, String>();
			// The entry JSON and the token travel as form fields beside the file in the multipart
			// body.
			postParams.put("entry", json.toString());
			postParams.put("token", mUploadData.getToken());
			File uploadFile = mUploadData.getFile();

			// Start upload file
			if (!uploadFile.exists()) {
				// A missing file yields a failure result carrying this message, without any
				// network call.
				SmvpLogger.w(LOG_TAG, "The upload file isn't exist,file=" + uploadFile);
				return createCompleteInfo(SmvpConstants.STATUS_FAILURE,
						"The start file isn't exist,file=" + uploadFile);
			}

			String url = SmvpClient.getAbsoluteUrl("entries/upload");
			// transferred() runs on the upload thread; publishProgress hands each count to
			// onProgressUpdate on the main thread.
			ProgressListener listener = new ProgressListener() {
				@Override
				public void transferred(long transferredBytes) {
					publishProgress(transferredBytes);
				}
			};
			return post(url, postParams, uploadFile, listener);
		} catch (Exception e) {
			SmvpLogger
					.w(LOG_TAG,
							"Error occurred while executing doInBackground()",
							e);
		}
		// Any exception yields null, and onPostExecute then reports it as a failure.
		return null;
	}

	/**
	 * sent upload post.
	 * 
	 * @return
	 */
	public JSONObject post(String url, Map<String, String> params, File file,
			ProgressListener listener) {
		HttpURLConnection conn = null;
		try {
			// Checked again because cancel() may set the cancelled status after doInBackground set
			// running but before the connection opens.
			if (SmvpConstants.STATUS_RUNNING != mUploadData.getUploadStatus()) {
				return createCompleteInfo(SmvpConstants.STATUS_CANCELLED);
			}

			mMultipart = new Multipart(url, params, file, listener);
			// The total is stored before posting so that getProgress has a nonzero denominator
			// while bytes flow.
			mUploadData.setTotalBytes(mMultipart.getTotalBytes());

			conn = mMultipart.post();
			// A null connection is reported as a cancellation rather than a failure.
			if (conn == null) {
				return createCompleteInfo(SmvpConstants.STATUS_CANCELLED);
			}

			int responseCode = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) {
				// The 200 body is kept as a raw string; onPostExecute parses it and still treats
				// an "error" key as failure.
				return createCompleteInfo(SmvpConstants.STATUS_SUCCESS, FileUtils.read(conn.getInputStream()));
			} else {
				return createCompleteInfo(SmvpConstants.STATUS_FAILURE,
						"upload the video failed,responseCode" + responseCode);
			}
		} catch (JSONException e) {
			SmvpLogger.w(LOG_TAG, "JSONException occurred while upload the file",
					e);
		} catch (IOException e) {
			SmvpLogger.w(LOG_TAG, "IOException occurred while upload the file",
					e);
		} finally {
			if (conn != null) {
				// Runs on every exit from the try, including the early returns, so an opened
				// connection is always released.
				conn.disconnect();
			}
		}

		// Reached only after a caught JSON or IO exception; the null result makes onPostExecute
		// report a failure.
		return null;
	}

	/**
	 * Update upload progress value and callback listener progress changed.
	 * 
	 * @param transferred
	 */
	@Override
	protected void onProgressUpdate(Long... transferred) {
		// Update upload progress
		mUploadData.setTransferedBytes(transferred[0]);
		// The percentage is recomputed from the stored counts on each update, so listeners get 0
		// to 100 rather than bytes.
		onProgressChanged(getProgress());
	}

	/**
	 * Upload Task finish.
	 * 
	 * @param result
	 */
	@Override
	protected void onPostExecute(JSONObject result) {
		if (result == null) {
			onFailure(new Exception("upload the video failed"));
			return;
		}
		try {
			// A missing or non-integer "result" throws JSONException, which the catch below
			// reports as a failure.
			int status = result.getInt("result");
			if (SmvpConstants.STATUS_SUCCESS == status) {
				String info = result.getString("value");
				JSONObject response = new JSONObject(info);
				// An HTTP 200 whose body has an "error" key is still a failure, with the whole
				// body as the message.
				if (!response.has("error")) {
					onSuccess(response);
				} else {
					onFailure(new Exception(info));
				}
			} else if (SmvpConstants.STATUS_FAILURE == status) {
				onFailure(new Exception(result.getString("value")));
			} else if (SmvpConstants.STATUS_CANCELLED == status) {
				onCancelled();
			} else {
				// Any other status only reports the current UploadData status and leaves it
				// unchanged.
				onStatusChanged();
			}
		} catch (JSONException e) {
			SmvpLogger.w(LOG_TAG, "Exception occurred while do onPostExecute", e);
			onFailure(e);
		}
	}

	/**
	 * Builds the result object that onPostExecute reads; this form has no "value", so it suits
	 * only cancellation.
	 */
	private JSONObject createCompleteInfo(int status) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("result", status);
		return obj;
	}

	/**
	 * The "value" holds either the response body on success or a message that becomes the failure
	 * exception text.
	 */
	private JSONObject createCompleteInfo(int status, String value)
			throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("result", status);
		obj.put("value", value);
		return obj;
	}

	/**
	 * Callback upload progress changed
	 * 
	 * @param progress
	 */
	private void onProgressChanged(int progress) {
		SmvpUploadListener uploadListener = mUploadData.getUploadListener();
		if (uploadListener != null) {
			uploadListener.onProgressChanged(progress);
		}
	}

	/**
	 * This method will be invoked after upload success.if you set callback
	 * {@link UploadManager.UploadSuccessListener},when this excute,will be callback it.
	 */
	private void onSuccess(JSONObject response) {
		// Status is set before the callbacks so a listener that queries the task already sees
		// success.
		mUploadData.setUploadStatus(SmvpConstants.STATUS_SUCCESS);
		SmvpUploadListener uploadListener = mUploadData.getUploadListener();
		if (uploadListener != null) {
			uploadListener.onSuccess(response);
		}
		if (mSuccessListener != null) {
			mSuccessListener.onSuccess();
		}
	}

	/**
	 * set status failed and callback failure.
	 */
	private void onFailure(Exception e) {
		mUploadData.setUploadStatus(SmvpConstants.STATUS_FAILURE);
		SmvpUploadListener uploadListener = mUploadData.getUploadListener();
		if (uploadListener != null) {
			uploadListener.onFailure(e);
		}
	}

	/**
	 * callback status changed.
	 */
	private void onStatusChanged() {
		SmvpUploadListener uploadListener = mUploadData.getUploadListener();
		if (uploadListener != null) {
			uploadListener.onStatusChanged(mUploadData.getUploadStatus());
		}
	}

	/**
	 * set status cancelled and callback status changed.
	 */
	public void onCancelled() {
		mUploadData.setUploadStatus(SmvpConstants.STATUS_CANCELLED);
		SmvpUploadListener uploadListener = mUploadData.getUploadListener();
		if (uploadListener != null) {
			uploadListener.onStatusChanged(mUploadData.getUploadStatus());
		}
	}

	/**
	 * Two tasks are equal exactly when their UploadData objects are equal, which matches hashCode
	 * below for use in collections.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		UploadTask uploadTask = (UploadTask) o;
		if (!mUploadData.equals(uploadTask.mUploadData))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return mUploadData.hashCode();
	}

	@Override
	public String toString() {
		return mUploadData.toString();
	}

	// ///////////////////////////
	// getter and setter start //
	// ///////////////////////////

	protected void cancel() {
		// Status 4 is set before the multipart is cancelled, so the status check in post() stops a
		// task that has not yet opened its connection. A running task reports its own end.
		boolean running = isRunning();
		// isRunning() is read before this line because afterwards it would always return false.
		mUploadData.setUploadStatus(SmvpConstants.STATUS_CANCELLED);
		if (mMultipart != null) {
			mMultipart.cancel();
		}

		if (!running) {
			onCancelled();
		}
	}

	protected void setSuccessListener(UploadManager.UploadSuccessListener successListener) {
		mSuccessListener = successListener;
	}

	/**
	 * set upload Status.
	 * 
	 * @param uploadStatus
	 *            upload status
	 */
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

	/**
	 * judge this task is running.when status is initial or started,will return
	 * true,or return false.
	 * 
	 * @return true or false.
	 */
	public boolean isRunning() {
		int currentStatus = mUploadData.getUploadStatus();

		// A waiting task counts as running, so cancel() leaves reporting to the task's own end
		// even before any byte is sent.
		if (currentStatus == SmvpConstants.STATUS_WAIT
				|| currentStatus == SmvpConstants.STATUS_RUNNING) {
			return true;
		}

		return false;
	}

	/**
	 * invoke this method return current upload value.
	 * 
	 * @return upload value.
	 */
	public int getProgress() {
		long totalBytes = mUploadData.getTotalBytes();
		long transferredBytes = mUploadData.getTransferedBytes();

		int progress = 0;
		if (totalBytes != 0) {
			// Multiplying before dividing keeps precision: 500 of 2000 bytes gives 50000 / 2000 =
			// 25, while 500 / 2000 * 100 would give 0; a zero total returns 0 instead of dividing
			// by zero.
			progress = (int) ((transferredBytes * 100) / totalBytes);
		}
		return progress;
	}

	public long getTransferedBytes() {
		return mUploadData.getTransferedBytes();
	}

	public long getTotalBytes() {
		return mUploadData.getTotalBytes();
	}

	public void setUploadListener(SmvpUploadListener uploadListener) {
		mUploadData.setUploadListener(uploadListener);
	}

	public int getUploadStatus() {
		return mUploadData.getUploadStatus();
	}
	// /////////////////////////
	// getter and setter end //
	// /////////////////////////

}
