/*
 * Callbacks for a download's success, percent progress, status changes and failure.
 */
package cn.syrerix.android.sdk.callback;

import java.io.Serializable;

public interface SmvpDownloadListener extends Serializable {
	void onSuccess();
	void onProgressChanged(int percent);
	void onStatusChanged(int status);
	void onFailure(Exception exception);
}
