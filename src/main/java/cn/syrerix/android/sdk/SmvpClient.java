/*
 * Holds the SDK client as a lazily created singleton. It carries the access token, one shared
 * async HTTP client and one shared local HTTP server. Requests go to paths resolved by
 * getAbsoluteUrl, either asynchronously with the token added, or synchronously through a static
 * overload that returns the parsed JSON body. The video manager is built on demand from this
 * client and dropped by release.
 */
package cn.syrerix.android.sdk;

import android.net.http.AndroidHttpClient;

import cn.syrerix.android.sdk.entries.SmvpVideoManager;
import cn.syrerix.android.sdk.httpserver.LocalHttpServer;
import cn.syrerix.android.sdk.util.FileUtils;
import cn.syrerix.android.sdk.util.SmvpLogger;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class SmvpClient {

	private String mToken;
	private SmvpVideoManager mSmvpVideoManager = null;

	/**
	 * Volatile so that the unsynchronized null check in getInstance sees an instance fully built
	 * by the synchronized init.
	 */
	private static volatile SmvpClient smvpClient = null;
	private static AsyncHttpClient mAsyncHttpClient = null;
	private static LocalHttpServer mLocalHttpServer = null;

	private final static String LOG_TAG = SmvpClient.class.getSimpleName();
	
	private SmvpClient(String token) {
		mToken = token;
	}

	/**
	 * Checks again under the class lock, so concurrent first calls build only one client; the
	 * shared async HTTP client is created together with it.
	 */
	private static synchronized void init(String token) {
		if (null == smvpClient) {
			mAsyncHttpClient = new AsyncHttpClient();
			smvpClient = new SmvpClient(token);
		}
	}

	/**
	 * Only the token of the first call is kept; later calls return the existing instance whatever
	 * token they pass.
	 */
	public static SmvpClient getInstance(String token) {
		if (null == smvpClient) {
			init(token);
		}

		return smvpClient;
	}
	
	/**
	 * The one local HTTP server the players share, made on first call.
	 */
	public static synchronized LocalHttpServer getLocalHttpServer() {
		if (null == mLocalHttpServer) {
			mLocalHttpServer = new LocalHttpServer(LocalHttpServer.LOCAL_IP_ADDRESS,
					LocalHttpServer.LOCAL_PORT);
		}
		return mLocalHttpServer;
	}

	public static String getAbsoluteUrl(String relativeUrl) {
		return "https://api.alpha.example/" + relativeUrl;
	}
	
	/**
	 * A null params is replaced by an empty one, and the token is always added under "token".
	 * Exceptions thrown while building or sending are logged and not rethrown.
	 */
	public void doPostRequest(String url, RequestParams params,
			final AsyncHttpResponseHandler responseHandler) {
		try {
			if (null == params) {
				params = new RequestParams();
			}

			params.put("token", mToken);
			mAsyncHttpClient.post(SmvpClient.getAbsoluteUrl(url), params,
					responseHandler);
		} catch (Exception e) {
            SmvpLogger.w(LOG_TAG, "error occured when do post request", e);
        }
	}

	/**
	 * Blocking request that uses a new client on each call, and unlike the instance overload it
	 * adds no token. Returns null on a non-200 status, an unreadable body, invalid JSON or an
	 * IOException.
	 */
	public static JSONObject doPostRequest(String url, List<NameValuePair> parameters) {
		HttpPost httpPost = null;
		AndroidHttpClient androidHttpClient = null;

		try {
			androidHttpClient = AndroidHttpClient
					.newInstance("getDownloadUrl");
			httpPost = new HttpPost(getAbsoluteUrl(url));
			
			if(null == parameters) {
				parameters = new ArrayList<NameValuePair>();
			}

			httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

			HttpResponse response = androidHttpClient.execute(httpPost);

			if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
				return null;
			}

			// FileUtils.read gives null when reading the body failed.
			String jsonStr = FileUtils.read(response.getEntity().getContent());
			return null == jsonStr ? null : new JSONObject(jsonStr);
		} catch (JSONException je) {
			SmvpLogger.w(LOG_TAG, "JSONException occurred while do post request:", je);
			return null;
		} catch (IOException ioe) {
			SmvpLogger.w(LOG_TAG, "IOException occurred while do post request:", ioe);
			return null;
		} finally {
			// Runs on every path, including the early null returns, so the request is aborted and
			// the client closed before returning.
			if (null != httpPost) {
				httpPost.abort();
			}

			if (null != androidHttpClient) {
				androidHttpClient.close();
			}
		}
	}
	
	public String getToken() {
		return mToken;
	}

	public SmvpVideoManager getVideoManager() {
		// The null check is repeated inside the synchronized initVideoManager so that concurrent
		// callers create only one manager.
		if (null == mSmvpVideoManager) {
			initVideoManager(this);
		}

		return mSmvpVideoManager;
	}

	private synchronized void initVideoManager(SmvpClient smvpClient) {
		if (null == mSmvpVideoManager) {
			mSmvpVideoManager = new SmvpVideoManager(smvpClient);
		}
	}

	/**
	 * Setting the field to null after release lets a later getVideoManager build a new manager.
	 */
	public void release() {
		if (null != mSmvpVideoManager) {
			mSmvpVideoManager.release();
			mSmvpVideoManager = null;
		}
	}

}
