package cn.syrerix.android.sdk.callback;

import cn.syrerix.android.sdk.util.Logger;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异步http请求的监听函数
 * 
 */
public abstract class ResponseListener implements Response.Listener<String>,
        Response.ErrorListener {

    private static final String LOG_TAG = ResponseListener.class
            .getSimpleName();

    /**
     * 请求成功的回调函数
     * 
     * @param response 返回的json字符串
     */
    public abstract void onSuccess(String response);

    /**
     * 请求失败时的回调函数
     * 
     * @param throwable 请求出现的错误信息
     */
    public abstract void onFailure(Throwable throwable);

    @Override
    public void onResponse(String response) {
        // A body starting with "{" is parsed as a JSON object, and any top-level "error" key sends
        // the raw body to onFailure, as does a body that does not parse. Any other body, such as a
        // JSON array or plain text, goes to onSuccess without being checked.
        try {
            if (response.startsWith("{")) {
                JSONObject json = new JSONObject(response);
                if (!json.has("error")) {
                    onSuccess(response);
                    return;
                }
                onFailure(new Throwable(response));
            } else {
                onSuccess(response);
            }
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "ResponseListener Exception:", e);
            onFailure(e);
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.e(LOG_TAG, "onErrorResponse ", error);
        onFailure(error);
    }

}
