package cn.syrerix.android.sdk.callback;

import java.io.Serializable;

/**
 * 下载的回调函数
 *
 */
public interface DownloadListener extends Serializable {

    /**
     * 下载成功
     */
    public void onSuccess();

    /**
     * 下载进度发生改变的回调
     *
     * @param progress 进度
     */
    public void onProgressChanged(int progress);

    /**
     * 下载状态发生改变的回调
     *
     * @param status 下载状态
     */
    public void onStatusChanged(int status);

    /**
     * 下载失败的回调
     *
     * @param exception 失败的错误栈
     */
    public void onFailure(Exception exception);
}
