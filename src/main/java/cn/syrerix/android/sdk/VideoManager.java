package cn.syrerix.android.sdk;

import android.content.Context;
import android.net.Uri;

import cn.syrerix.android.sdk.callback.ResponseListener;
import cn.syrerix.android.sdk.impl.NormalRequest;
import cn.syrerix.android.sdk.util.Logger;
import cn.syrerix.android.sdk.util.VideoData;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * This class contains the methods to handle the actions related with video operations.
 * 
 */
public class VideoManager {
	private SmvpClient mSmvpClient = null;
	private Context mContext;
	private RequestQueue mRequestQueue;
	private static final String LOG_TAG = VideoManager.class.getSimpleName();

	/**
	 * @param smvpClient The SmvpClient instance to which the VideoManager instance bound.
	 * @param context The context.
	 */
	public VideoManager(SmvpClient smvpClient, Context context) {
		mSmvpClient = smvpClient;
		mContext = context;
		// One Volley queue per manager. release() cancels only requests tagged with the context
		// given here, then stops the queue's threads.
		mRequestQueue = Volley.newRequestQueue(mContext);
	}

	/**
	 * This method will get video details
	 * 
	 * @param videoId The video Id
	 * @param responseListener The ResponseListener that is called when result coming.
	 */
	public void get(String videoId, ResponseListener responseListener) {
		Map<String, String> params = new HashMap<String, String>();
		// The token is read from the client on each call, so a renewed token applies to later
		// calls.
		params.put("token", mSmvpClient.getToken());
		params.put("id", videoId);
		doRequest(Request.Method.POST, getAbsoluteUrl("entries/get"), params, responseListener);
	}

	/**
	 * This method will get video list details
	 * 
	 * @param start The start position
	 * @param max The maximum number of entries
	 * @param categoryId The category Id, optional
	 * @param responseListener The ResponseListener that is called when result coming.
	 */
	public void list(int start, int max, String categoryId, ResponseListener responseListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mSmvpClient.getToken());
		params.put("start", String.valueOf(start));
		params.put("max", String.valueOf(max));
		// A null or empty categoryId leaves the parameter out instead of sending an empty value.
		if (categoryId != null && !categoryId.isEmpty()) {
			params.put("category_id", categoryId);
		}
		doRequest(Request.Method.POST, getAbsoluteUrl("entries/list"), params, responseListener);
	}

	/**
	 * This method will get play info.
	 * 
	 * @param videoId The video Id
	 * @param responseListener The ResponseListener that is called when result coming.
	 */
	public void json(String videoId, ResponseListener responseListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mSmvpClient.getToken());
		params.put("entry_id", videoId);
		// "types" is sent as a JSON array literal in a plain form field, and use_segment as the
		// string "false".
		params.put("types", "[\"ANDROID\"]");
		params.put("use_segment", String.valueOf(false));
		doRequest(Request.Method.POST, getAbsoluteUrl("entries/json"), params, responseListener);
	}

	/**
	 * This method will update the details of a video.
	 * 
	 * @param videoId The video to update.
	 * @param title New title for this video
	 * @param description New description
	 * @param tags New tag array
	 * @param responseListener The ResponseListener that is called when result coming.
	 */
	public void update(String videoId, String title, String description, String[] tags, ResponseListener responseListener) {
		VideoData videoData = new VideoData();
		videoData.setId(videoId);
		videoData.setTitle(title);
		videoData.setDescription(description);
		videoData.setTags(tags);
		update(videoData, responseListener);
	}

	/**
	 * This method will update the details of a video.
	 * 
	 * @param videoData The metadata object containing updated video details.
	 * @param responseListener The ResponseListener that is called when result coming.
	 */
	public void update(VideoData videoData, ResponseListener responseListener) {
		String videoId = videoData.getId();
		// The id is the only required field. Without it nothing is sent and the listener is never
		// called.
		if (videoId == null) {
			Logger.w(LOG_TAG, "videoId must be specified for updating a video");
			return;
		}
		try {
			JSONStringer jsonStringer = new JSONStringer();
			jsonStringer.object();
			jsonStringer.key("id").value(videoId);
			// Null title or description are left out. A null tags array drops the key, while an
			// empty array sends "tags":[].
			if (videoData.getTitle() != null) {
				jsonStringer.key("title").value(videoData.getTitle());
			}
			if (videoData.getDescription() != null) {
				jsonStringer.key("description").value(videoData.getDescription());
			}
			String tags[] = videoData.getTags();
			if (tags != null) {
				jsonStringer.key("tags");
				jsonStringer.array();
				if (tags.length > 0) {
					for (int i = 0; i < tags.length; i++) {
						jsonStringer.value(tags[i]);
					}
				}
				jsonStringer.endArray();
			}
			jsonStringer.endObject();
			Map<String, String> params = new HashMap<String, String>();
			// The whole entry travels as one form field. For example, id "v1" and title "A" give
			// {"id":"v1","title":"A"}.
			params.put("entry", jsonStringer.toString());
			params.put("token", mSmvpClient.getToken());
			doRequest(Request.Method.POST, getAbsoluteUrl("entries/update"), params, responseListener);
		} catch (JSONException e) {
			Logger.w(LOG_TAG, "JSONException: ", e);
		}
	}

	/**
	 * This method will activate the video.
	 * 
	 * @param videoId The video to activate.
	 */
	public void activate(String videoId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mSmvpClient.getToken());
		params.put("id", videoId);
		// With no listener, both the response and any error are dropped.
		doRequest(Request.Method.POST, getAbsoluteUrl("entries/activate"), params, null);
	}

	/**
	 * This method will deactivate the video.
	 * 
	 * @param videoId
	 */
	public void deactivate(String videoId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mSmvpClient.getToken());
		params.put("id", videoId);
		Logger.i(LOG_TAG, "ENTRIES_DEACTIVATE: url=" + getAbsoluteUrl("entries/deactivate"));
		doRequest(Request.Method.POST, getAbsoluteUrl("entries/deactivate"), params, null);
	}

	public void getPlayer(String playerId, ResponseListener responseListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mSmvpClient.getToken());
		params.put("id", playerId);
		doRequest(Request.Method.POST, getAbsoluteUrl("players/getConfigurations"), params, responseListener);
	}

	public void getAllPlayers(ResponseListener responseListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mSmvpClient.getToken());
		doRequest(Request.Method.POST, getAbsoluteUrl("players/all"), params, responseListener);
	}

	public void reportPlayProgress(String publisherId, String videoId) {
		// A progress of -1 selects the "pl?" path, with no progress parameter.
		reportPlayProgress(publisherId, videoId, -1);
	}

	public void reportPlayProgress(String publisherId, String videoId, int progress) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("entry_id", videoId);
		params.put("publisher_id", publisherId);
		StringBuilder builder = new StringBuilder("http://analytics.videoservice.example/");
		// Example: publisher "p", video "v", progress 30 gives
		// vs?entry_id=v&publisher_id=p&progress=30. The key order follows HashMap iteration.
		if (progress != -1) {
			builder.append("vs?");
			params.put("progress", String.valueOf(progress));
		} else {
			builder.append("pl?");
		}
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Values are URL-encoded, so a value containing '&' or '=' keeps the query intact.
			builder.append(entry.getKey()).append('=').append(Uri.encode(entry.getValue())).append('&');
		}
		// Removes the trailing '&'. params always holds at least two entries, so there is one to
		// remove.
		builder.deleteCharAt(builder.length() - 1);
		doRequest(Request.Method.GET, builder.toString(), null, null);
	}

	/**
	 * This method will build the request and add it to the request queue. The same listener
	 * receives both the response and the error.
	 * 
	 * @param method The HTTP method.
	 * @param url The URL for the API call.
	 * @param params A map containing key value pairs to be added to the request.
	 * @param responseListener The listener that will handle the API response.
	 */
	void doRequest(int method, String url, Map<String, String> params, ResponseListener responseListener) {
		try {
			// The same listener serves as both response and error listener; it may be null. A
			// failure to build the request is logged and nothing is queued.
			mRequestQueue.add(new NormalRequest(method, url, params, responseListener, responseListener));
		} catch (Exception e) {
			Logger.w(LOG_TAG, "error occurred when do request", e);
		}
	}

	/**
	 * Utility function which gets the Absolute URL.
	 * 
	 * @param relativeUrl The relative url.
	 * @return The absolute url.
	 */
	private String getAbsoluteUrl(String relativeUrl) {
		// Every API path is joined to one fixed HTTPS base, so relativeUrl is given without a
		// leading slash.
		return "https://api.videoservice.example/" + relativeUrl;

	}

	public void release() {
		Logger.i(LOG_TAG, "VideoManager release");
		try {
			mRequestQueue.cancelAll(mContext);
			mRequestQueue.stop();
			mContext = null;
		} catch (Exception e) {
			Logger.e(LOG_TAG, "VideoManager Release Exception: ", e);
		}
	}

}
