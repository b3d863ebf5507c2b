/*
 * Narrows the async HTTP library's JSON handler to two abstract callbacks. A successful
 * JSON-object response without an "error" key goes to onSuccess(JSONObject). A response carrying
 * "error", and both library failure overloads, are logged and passed to onFailure(Throwable); for
 * "error" the value is wrapped in a new Exception.
 */
package cn.syrerix.android.sdk.callback;

import cn.syrerix.android.sdk.util.SmvpLogger;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class SmvpJsonHttpResponseHandler extends JsonHttpResponseHandler {

	private static final String LOG_TAG = "SmvpJsonHttpResponseHandler";

	public abstract void onSuccess(JSONObject response);
	
	public abstract void onFailure(Throwable error);

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		if (response.has("error")) {
			try {
				SmvpLogger.w(LOG_TAG, "response=" + response);
				onFailure(new Exception(response.getString("error")));
			} catch (Exception e) {
				SmvpLogger.w(LOG_TAG, "error occured when parsing jsonMP4 data");
			}
		} else {
			onSuccess(response);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		SmvpLogger.w(LOG_TAG, "onFailure: statusCode=" + statusCode + ", response=" + errorResponse, throwable);
		onFailure(throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		SmvpLogger.w(LOG_TAG, "onFailure: statusCode=" + statusCode + ", responseString=" + responseString, throwable);
		onFailure(throwable);
	}
}
