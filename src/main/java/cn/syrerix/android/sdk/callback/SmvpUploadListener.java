/*
 * Callbacks for an upload: the resulting video JSON on success, progress, status changes and
 * failure.
 */
package cn.syrerix.android.sdk.callback;

import org.json.JSONObject;

public interface SmvpUploadListener {
	void onSuccess(JSONObject videoObj);
	void onProgressChanged(int progress);
	void onStatusChanged(int status);
	void onFailure(Exception exception);
}
