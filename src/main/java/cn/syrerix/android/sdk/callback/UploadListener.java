package cn.syrerix.android.sdk.callback;

import org.json.JSONObject;

/**
 * 单个文件上传的回调接口
 *
 */
public interface UploadListener {

    /**
     * 上传成功的回调函数,会把服务器返回的json信息作为参数传入
     *
     * @param response
     */
    public void onSuccess(JSONObject response);

    /**
     * 上传进度发生改变时的回调函数
     *
     * @param progress
     */
    public void onProgressChanged(int progress);

    /**
     * 上传状态改变时的回调函数
     *
     * @param status
     */
    public void onStatusChanged(int status);

    /**
     * 上传失败时的回调函数
     *
     * @param exception
     */
    public void onFailure(Exception exception);
}
