package cn.syrerix.android.sdk.impl;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A string request that sends its params as the form body. A null listener drops the response.
 */
public class NormalRequest extends StringRequest {

    private Map<String, String> mParams;
    private Response.Listener<String> mListener;

    public NormalRequest(int method, String url, Map<String, String> params,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mParams = params;
        mListener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            super.deliverResponse(response);
        }
    }
}
