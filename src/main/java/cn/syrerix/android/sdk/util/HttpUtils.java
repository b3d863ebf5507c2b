/*
 * Sends URL-encoded form POSTs to the SDK's API and parses the reply as JSON. doPostRequest
 * resolves a relative path through getAbsoluteUrl, posts the parameters as UTF-8 and returns the
 * parsed JSONObject. It returns null on a non-200 status, a missing or unreadable body, or any
 * JSON or I/O error. A new client is opened and closed on each call.
 */
package cn.syrerix.android.sdk.util;

import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	private static final String LOG_TAG = HttpUtils.class.getSimpleName();

	public static JSONObject doPostRequest(String relativeUrl, List<NameValuePair> parameters) {
		AndroidHttpClient client = null;
		HttpPost post = null;
		try {
			// The string passed here is the client's user agent.
			client = AndroidHttpClient.newInstance("getDownloadUrl");
			String absoluteUrl = getAbsoluteUrl(relativeUrl);
			post = new HttpPost(absoluteUrl);

			// A null list sends an empty form instead of failing.
			if (parameters == null) {
				parameters = new ArrayList<NameValuePair>();
			}
			HttpEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK != statusCode) {
				return null;
			}

			HttpEntity result = response.getEntity();
			if (result == null) {
				return null;
			}
			try {
				InputStream inputStream = result.getContent();
				String jsonResult = FileUtils.read(inputStream);
				// FileUtils.read gives null when reading the body failed.
				return jsonResult == null ? null : new JSONObject(jsonResult);
			} finally {
				// The entity is consumed even when parsing throws, before the outer finally aborts
				// the request and closes the client.
				result.consumeContent();
			}
		} catch (JSONException e) {
			Logger.w(LOG_TAG, "JSONException occurred while do post request:", e);
		} catch (IOException e) {
			Logger.w(LOG_TAG, "IOException occurred while do post request:", e);
		} finally {
			if (post != null) {
				post.abort();
			}
			if (client != null) {
				client.close();
			}
		}
		return null;
	}

	/**
	 * Joins the relative path onto one fixed base URL by plain concatenation, so a leading slash
	 * in relativeUrl would give a double slash.
	 */
	public static String getAbsoluteUrl(String relativeUrl) {
		return "https://api.alpha.video-platform.example/" + relativeUrl;
	}
}
