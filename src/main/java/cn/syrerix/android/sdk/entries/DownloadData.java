/*
 * Describes one download, identified by video id plus definition, and is stored as JSON with Gson
 * in an info file. Transient fields (token, cached files, listener) are not stored and must be set
 * again after loading. setStorageDirectory nests a per-video folder, and the info and m3u8 files
 * are derived from it lazily. equals and hashCode use only id and definition.
 */
package cn.syrerix.android.sdk.entries;

import cn.syrerix.android.sdk.callback.SmvpDownloadListener;

import com.google.gson.annotations.SerializedName;

import java.io.File;

public class DownloadData {

	@SerializedName("id")
	private String mVideoId;

	@SerializedName("publisherId")
	private String mPublisherId;

	@SerializedName("definition")
	private String mDefinition;

	@SerializedName("downloadUrl")
	private String mDownloadUrl;

	/**
	 * Index, total size and status all start at -1 until a download sets them; addIndex advances
	 * the index by one.
	 */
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
	 * Gson skips transient fields, so after loading from the info file these are null until set
	 * again, as readLastTasks does for the token.
	 */
	private transient String mToken;
	private transient File m3u8File;
	private transient File mInfoFile;
	private transient SmvpDownloadListener mDownloadListener;

	public DownloadData(String videoId, String definition) {
		mVideoId = videoId;
		mDefinition = definition;
	}

	public String getVideoId() {
		return mVideoId;
	}

	protected String getDefinition() {
		return mDefinition;
	}

	protected String getDownloadUrl() {
		return mDownloadUrl;
	}

	protected int getCurrentIndex() {
		return mCurrentIndex;
	}

	/**
	 * Takes the part after the last slash, e.g. ".../hls/index.m3u8" gives "index.m3u8"; with no
	 * slash, lastIndexOf is -1 and the whole URL is used. mDownloadUrl must be set first.
	 */
	private String getM3u8FileName() {
		return mDownloadUrl.substring(mDownloadUrl.lastIndexOf("/") + 1);
	}

	protected void setVideoId(String videoId) {
		mVideoId = videoId;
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

	protected void setPublisherId(String publisherId) {
		mPublisherId = publisherId;
	}

	protected File getStorageDirectory() {
		return mStorageDir;
	}

	protected void setStorageDirectory(File storageDir) {
		// Example: base "/data/dl", id "v1", definition "hd" gives folder "/data/dl/v1_hd" and
		// info file "/data/dl/v1_hd/info".
		mStorageDir = new File(storageDir, mVideoId + "_" + mDefinition);
		mInfoFile = new File(mStorageDir, DownloadManager.INFO_FILE_NAME);
	}

	protected File getInfoFile() {
		// After Gson loading this transient field is null, so it is rebuilt from the stored
		// directory.
		if (null == mInfoFile) {
			mInfoFile = new File(mStorageDir, DownloadManager.INFO_FILE_NAME);
		}

		return mInfoFile;
	}

	public File getM3u8File() {
		// Cached on first call, so it keeps the URL and directory in effect at that moment.
		if (null == m3u8File) {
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

	protected void setDownloadStatus(int currentStatus) {
		mDownloadStatus = currentStatus;
	}

	protected int getTotalSize() {
		return mTotalSize;
	}

	protected void setTotalSize(int totalSize) {
		mTotalSize = totalSize;
	}

	protected SmvpDownloadListener getDownloadListener() {
		return mDownloadListener;
	}

	public void setDownloadListener(SmvpDownloadListener downloadListener) {
		mDownloadListener = downloadListener;
	}

	protected String getToken() {
		return mToken;
	}

	protected void setToken(String token) {
		mToken = token;
	}

	public String getSmallThumbnail() {
		return mSmallThumbnail;
	}

	public void setSmallThumbnail(String smallThumbnail) {
		this.mSmallThumbnail = smallThumbnail;
	}

	public String getBigThumbnail() {
		return mBigThumbnail;
	}

	public void setBigThumbnail(String bigThumbnail) {
		this.mBigThumbnail = bigThumbnail;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DownloadData))
			return false;

		DownloadData that = (DownloadData) o;

		// Both the definition and the video id must be non-null here, since equals is called on
		// this object's values.
		if (!mDefinition.equals(that.mDefinition))
			return false;
		if (!mVideoId.equals(that.mVideoId))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal downloads hash alike.
		int result = mVideoId.hashCode();
		result = 31 * result + mDefinition.hashCode();
		return result;
	}

}
