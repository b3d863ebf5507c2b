package cn.syrerix.android.sdk.entries;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;

import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.callback.SmvpJsonHttpResponseHandler;
import cn.syrerix.android.sdk.util.SmvpLogger;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class SmvpVideoManager {
	private UploadManager mUploadManager = null;
	private DownloadManager mDownloadManager = null;

	/**
	 * API to query video meta data:
	 * <ul>
	 * <li>list
	 * <li>get
	 * </ul>
	 */
	private static String ENTRIES_GET = "entries/get";
	private static String ENTRIES_LIST = "entries/list";
	private static String ENTRIES_UPDATE = "entries/update";
	private static String REPORT_TO_SERVER_URL = "http://analytics.alpha.example/";

	private SmvpClient mSmvpClient = null;
	private static final String LOG_TAG = "SMVPVideoManager";

	public SmvpVideoManager(SmvpClient client) {
		this.mSmvpClient = client;
	}

	/**
	 * To Get the video's data by id
	 * 
	 * @param videoId
	 * @param responseHandler
	 */
	public void get(String videoId, SmvpJsonHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// The id is wrapped in literal double quotes so the server gets a JSON string, e.g. abc is
		// sent as "abc" with the quotes.
		params.put("id", "\"" + videoId + "\"");
		mSmvpClient.doPostRequest(ENTRIES_GET, params, responseHandler);
	}

	/**
	 * To List videos data
	 * 
	 * @param start
	 *            - the start entry number
	 * @param max
	 *            - the max number of entries to retrieve
	 * @param categoryId
	 *            - the category identifier
	 * @param responseHandler
	 */
	public void list(int start, int max, String categoryId,
			SmvpJsonHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// start and max go as bare decimal text, i.e. JSON numbers, with no quotes.
		params.put("start", String.valueOf(start));
		params.put("max", String.valueOf(max));
		// category_id is left out entirely when null or empty, never sent as an empty string.
		if (categoryId != null && !categoryId.isEmpty()) {
			params.put("category_id", "\"" + categoryId + "\"");
		}

		mSmvpClient.doPostRequest(ENTRIES_LIST, params, responseHandler);
	}

	/**
	 * To Get the M3U8 json of a video
	 * 
	 * @param videoId
	 * @param responseHandler
	 */
	public void jsonM3U8(String videoId,
			SmvpJsonHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("entry_id", "\"" + videoId + "\"");
		// types is a JSON array literal; this is the only difference from jsonMP4, which asks for
		// ANDROID.
		params.put("types", "[\"IOS\"]");
		params.put("use_segment", false);
		mSmvpClient.doPostRequest("entries/json", params, responseHandler);
	}

	/**
	 * To Get the MP4 json of a video
	 * 
	 * @param videoId
	 * @param jsonHttpResponseHandler
	 */
	public void jsonMP4(String videoId,
			SmvpJsonHttpResponseHandler jsonHttpResponseHandler) {
		RequestParams params = new RequestParams();
		params.put("entry_id", "\"" + videoId + "\"");
		params.put("types", "[\"ANDROID\"]");
		params.put("use_segment", false);
		mSmvpClient.doPostRequest("entries/json", params,
				jsonHttpResponseHandler);
	}

	/**
	 * To Update entry meta
	 * 
	 * @param videoId
	 *            - the video id, required
	 * @param title
	 *            (String) - entry title
	 * @param description
	 *            - entry description
	 * @param tags
	 *            - entry tags
	 * @param activated
	 *            - entry activation status
	 * @param responseHandler
	 */
	public void update(String videoId, String title, String description,
			String[] tags, Boolean activated,
			SmvpJsonHttpResponseHandler responseHandler) {
		// A null id is only logged: no request is made and responseHandler is never called.
		if (videoId == null) {
			SmvpLogger.w(LOG_TAG,
					"videoId must be specified for updating a video");
			return;
		}
		StringBuilder jsonSb = new StringBuilder();
		// JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes inside
		// the value.
		jsonSb.append("{\"id\":" + JSONObject.quote(videoId));
		// Null fields are left out, so only the fields given are sent, e.g. id v1, title A,
		// activated false gives {"id":"v1", "title":"A", "activated":false}.
		if (title != null) {
			jsonSb.append(", \"title\":"
					+ JSONObject.quote((title == null) ? "" : title));
		}
		if (description != null) {
			jsonSb.append(", \"description\":"
					+ JSONObject.quote((description == null) ? "" : description));
		}
		if (activated != null) {
			jsonSb.append(", \"activated\":" + activated);
		}
		// Null tags leave the key out, but an empty array sends "tags":[] explicitly.
		if (tags != null) {
			if (tags.length > 0) {
				jsonSb.append(", \"tags\":[" + JSONObject.quote(tags[0]));
				for (int i = 1; i < tags.length; i++) {
					jsonSb.append(", " + JSONObject.quote(tags[i]));
				}
				jsonSb.append("]");
			} else {
				jsonSb.append(", \"tags\":[]");
			}
		}
		jsonSb.append("}");
		RequestParams params = new RequestParams();
		// The whole hand-built JSON object travels as the single "entry" parameter.
		params.put("entry", jsonSb.toString());
		mSmvpClient.doPostRequest(ENTRIES_UPDATE, params, responseHandler);
	}

	/**
	 * To Add app's analytics statistics
	 * 
	 * @param publisherId
	 *            the publisher id
	 * @param videoId
	 *            the video id
	 */
	public static void reportPlayProgress(String publisherId, String videoId) {
		// Static and fire-and-forget: no client or token is used and the caller gets no result.
		Map<String, String> parametersMap = new HashMap<String, String>();
		parametersMap.put("entry_id", videoId);
		parametersMap.put("publisher_id", publisherId);
		String url = REPORT_TO_SERVER_URL + "pl";
		doGetRequest(url, parametersMap);
	}

	/**
	 * To Report the progress of video's play to the server
	 * 
	 * @param publisherId
	 *            the publisher id
	 * @param videoId
	 *            the video id
	 * @param progress
	 *            the current play progress
	 */
	public static void reportPlayProgress(String publisherId, String videoId,
			int progress) {
		Map<String, String> parametersMap = new HashMap<String, String>();
		parametersMap.put("progress", String.valueOf(progress));
		parametersMap.put("entry_id", videoId);
		parametersMap.put("publisher_id", publisherId);
		String url = REPORT_TO_SERVER_URL + "vs";
		doGetRequest(url, parametersMap);
	}

	/**
	 * Sends the GET on a new thread per call so the caller is never blocked, and it only logs the
	 * outcome.
	 */
	private static void doGetRequest(final String url,
			final Map<String, String> params) {

		Thread thread = new Thread(new Runnable() {
			public void run() {
				AndroidHttpClient httpClient = null;
				HttpGet httpGet = null;
				try {
					StringBuilder urlSb = new StringBuilder(url);
					urlSb.append("?");
					// HashMap iteration order is not fixed, so parameter order in the URL can
					// differ between calls.
					for (Map.Entry<String, String> entry : params.entrySet()) {
						urlSb.append(entry.getKey()).append('=')
								.append(Uri.encode(entry.getValue())).append('&');
					}
					// Drops the trailing '&', e.g. ...vs?progress=5&entry_id=x&; with an empty map
					// it drops the '?' instead.
					urlSb.deleteCharAt(urlSb.length() - 1);
					SmvpLogger.w(
							LOG_TAG,
							" report the progress,url=" + urlSb.toString());
					httpClient = AndroidHttpClient.newInstance("doGetRequest");
					httpGet = new HttpGet(urlSb.toString());
					HttpResponse resp = httpClient.execute(httpGet);
					// A non-200 reply is only logged; there is no retry.
					if (HttpStatus.SC_OK != resp.getStatusLine().getStatusCode()) {
						SmvpLogger
								.i(LOG_TAG, "Report failed,StatusCode="
										+ resp.getStatusLine().getStatusCode());
					}
				} catch (IOException e) {
					SmvpLogger.w(LOG_TAG, "Do get request failed", e);
				} finally {
					if (httpGet != null) {
						httpGet.abort();
					}
					if (httpClient != null) {
						httpClient.close();
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * To get a upload manager instance
	 * 
	 * @param context
	 * @return the upload manager
	 */
	public UploadManager getUploadManager(Context context) {
		// Created on first call only; later calls return the same manager whatever context is
		// passed.
		if (mUploadManager == null) {
			initUploadManager(context);
		}
		return mUploadManager;
	}

	/**
	 * The repeated null check under the lock keeps two racing callers from creating two managers.
	 */
	private synchronized void initUploadManager(Context context) {
		if (mUploadManager == null) {
			// The token is captured once here; a later token change on the client does not reach
			// this manager.
			mUploadManager = new UploadManager(context,
					mSmvpClient.getToken());
		}
	}

	/**
	 * To get a download manager instance
	 * 
	 * @param context
	 * @param storagePath
	 * @return the download manager
	 */
	public DownloadManager getDownloaderManager(Context context,
			File storagePath) {
		// storagePath is used only when the manager is first created; later values are ignored.
		if (mDownloadManager == null) {
			initDownloadManager(context, storagePath);
		}
		return mDownloadManager;
	}

	private synchronized void initDownloadManager(Context context,
			File storagePath) {
		if (mDownloadManager == null) {
			mDownloadManager = new DownloadManager(context, mSmvpClient.getToken(),
					storagePath);
		}
	}

	/**
	 * Call it when your app is going to exit
	 */
	public void release() {
		// After release the getters build fresh managers on their next call.
		if (mUploadManager != null) {
			mUploadManager.onAppExit();
			mUploadManager = null;
		}
		if (mDownloadManager != null) {
			mDownloadManager.onAppExit();
			mDownloadManager = null;
		}
	}

}
