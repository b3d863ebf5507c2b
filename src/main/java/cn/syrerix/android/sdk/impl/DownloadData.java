/*
 * Holds the state of one video download task. Fields with serialized names are written by Gson,
 * while transient ones (the info and m3u8 file handles, listener and token) are skipped and must
 * be rebuilt or set again after loading. The storage directory is named from the video id and
 * definition, and the info and m3u8 files are placed inside it. Two tasks are equal when their
 * video id and definition match.
 */
package cn.syrerix.android.sdk.impl;

import cn.syrerix.android.sdk.callback.DownloadListener;
import cn.syrerix.android.sdk.util.Logger;

import com.google.gson.annotations.SerializedName;

import java.io.File;

/**
 * 存放一个下载任务所包含的信息
 * 
 */
public class DownloadData {

    @SerializedName("id")
    private String mVideoId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("definition")
    private String mDefinition;
    @SerializedName("downloadUrl")
    private String mDownloadUrl;
    @SerializedName("publisherId")
    private String mPublisherId;
    @SerializedName("renditionId")
    private String mRenditionId;
    @SerializedName("currentIndex")
    private int mCurrentIndex = -1;
    @SerializedName("totalSize")
    private int mTotalSize = -1;
    @SerializedName("directory")
    private File mStorageDir;
    @SerializedName("currentStatus")
    private int mDownloadStatus = -1;
    @SerializedName("smallThumbnail")
    private String mSmallThumbnail;
    @SerializedName("bigThumbnail")
    private String mBigThumbnail;

    /**
     * Transient and so null after deserialization; getInfoFile and getM3u8File build them again
     * from the saved directory.
     */
    private transient File mInfoFile;
    private transient File m3u8File;
    private transient DownloadListener mDownloadListener;
    private transient String mToken;

    /**
     * Both arguments must be non-null, because equals, hashCode and the directory name all use
     * them.
     */
    public DownloadData(String videoId, String definition) {
        mVideoId = videoId;
        mDefinition = definition;
        Logger.i("DownloadData", "definition=" + definition);
    }

    public String getVideoId() {
        return mVideoId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDefinition() {
        return mDefinition;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    protected int getCurrentIndex() {
        return mCurrentIndex;
    }

    // 把传入的下载地址url分割一下，获取m3u8文件名
    private String getM3u8FileName() {
        // Keeps the text after the last "/": "a/b/index.m3u8" gives "index.m3u8". A URL without
        // "/" is returned whole, since lastIndexOf gives -1; the URL must be non-null.
        return mDownloadUrl.substring(mDownloadUrl.lastIndexOf("/") + 1);
    }

    protected void setVideoId(String videoId) {
        mVideoId = videoId;
    }

    protected void setTitle(String title) {
        mTitle = title;
    }

    protected void setDefinition(String definition) {
        mDefinition = definition;
    }

    protected void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    protected void setCurrentIndex(int currentIndex) {
        mCurrentIndex = currentIndex;
    }

    public String getPublisherId() {
        return mPublisherId;
    }

    protected void setPublisherId(String mPublisherId) {
        this.mPublisherId = mPublisherId;
    }

    protected File getStorageDirectory() {
        return mStorageDir;
    }

    // info是DownloadData的实例化，用于存放简单的下载信息,如视频ID,视频标题,下载链接等等合并成的文件
    public void setStorageDirectory(File dir) {
        // Example: dir "downloads", id "v1" and definition "hd" give "downloads/v1_hd", with the
        // info file at "downloads/v1_hd/info". A cached m3u8 file is not reset here, so one built
        // earlier keeps its old directory.
        mStorageDir = new File(dir, mVideoId + "_" + mDefinition);//存放文件的目录
        mInfoFile = new File(mStorageDir, "info");
    }

    protected File getInfoFile() {
        // Built lazily because the field is not serialized; if no storage directory is set, the
        // File constructor with a null parent gives a relative path of "info".
        if (mInfoFile == null) {
            mInfoFile = new File(mStorageDir, "info");
        }
        return mInfoFile;
    }

    public File getM3u8File() {
        // Cached on the first call, so the download URL must be set before then; later URL changes
        // do not update it.
        if (m3u8File == null) {
            m3u8File = new File(mStorageDir, getM3u8FileName());
        }
        return m3u8File;
    }

    protected int getDownloadStatus() {
        return mDownloadStatus;
    }

    protected void addIndex() {
        mCurrentIndex++;
    }

    public void setDownloadStatus(int status) {
        mDownloadStatus = status;
    }

    protected int getTotalSize() {
        return mTotalSize;
    }

    protected void setTotalSize(int totalSize) {
        mTotalSize = totalSize;
    }

    public DownloadListener getDownloadListener() {
        return this.mDownloadListener;
    }

    public void setDownloadListener(DownloadListener dl) {
        mDownloadListener = dl;
    }

    protected String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getSmallThumbnail() {
        return mSmallThumbnail;
    }

    public void setSmallThumbnail(String mSmallThumbnail) {
        this.mSmallThumbnail = mSmallThumbnail;
    }

    public String getBigThumbnail() {
        return mBigThumbnail;
    }

    public void setBigThumbnail(String mBigThumbnail) {
        this.mBigThumbnail = mBigThumbnail;
    }

    public String getRenditionId() {
        return mRenditionId;
    }

    public void setRenditionId(String renditionId) {
        mRenditionId = renditionId;
    }

    /**
     * Title, URL, status and progress are ignored, so two tasks for the same video at the same
     * definition count as one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadData)) return false;

        DownloadData that = (DownloadData) o;

        if (!mDefinition.equals(that.mDefinition)) return false;
        if (!mVideoId.equals(that.mVideoId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = mVideoId.hashCode();
        result = 31 * result + mDefinition.hashCode();
        return result;
    }
}
