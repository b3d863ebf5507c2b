/*
 * Describes one video upload: the metadata sent with it (title, description, tags, category,
 * activation flag, file) and its progress counters, each under the JSON key named in its
 * SerializedName. The token and the listener are transient, so Gson leaves them out of the
 * serialised form and a deserialised instance has neither until they are set again. Equality and
 * hashing cover only the metadata, so two instances with the same file and details match whatever
 * their progress.
 */
package cn.syrerix.android.sdk.impl;

import cn.syrerix.android.sdk.callback.UploadListener;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Arrays;

/**
 * upload data item
 */
public class UploadData {

    @SerializedName("title")
    private String mTitle;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("tags")
    private String[] mTags;

    @SerializedName("categoryId")
    private String mCategoryId;

    @SerializedName("activated")
    private boolean mActivated;

    @SerializedName("file")
    private File mFile;

    /**
     * Starts at -1 and holds whatever setUploadStatus last stored; the class itself assigns no
     * other value.
     */
    @SerializedName("uploadStatus")
    private int mUploadStatus = -1;

    /**
     * Byte counters for progress, stored as given and both zero until set.
     */
    @SerializedName("totalBytes")
    private long mTotalBytes = 0;

    @SerializedName("transferedBytes")
    private long mTransferredBytes = 0;

    /**
     * Transient: Gson neither writes nor reads it, so it lives only in memory, as does the
     * listener below.
     */
    private transient String mToken;

    private transient UploadListener mUploadListener;

    /**
     * create a {@link UploadData} instance
     *
     * @param title       video title
     * @param description video description
     * @param video       video file
     */
    public UploadData(String title, String description, File video) {
        // Uses no tags, no category and an activated entry.
        this(title, description, null, null, true, video);
    }

    /**
     * create a {@link UploadData} instance
     *
     * @param title       video title
     * @param description video description
     * @param tags        video tags
     * @param categoryId  video category
     * @param activated   whether create activated entry immdiately
     * @param video       video file
     */
    public UploadData(String title, String description, String[] tags, String categoryId, boolean activated, File video) {
        // Arguments are stored without checks; the file must be non-null because equals, hashCode
        // and toString dereference it.
        this.mTitle = title;
        this.mDescription = description;
        this.mTags = tags;
        this.mCategoryId = categoryId;
        this.mActivated = activated;
        this.mFile = video;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String[] getTags() {
        return mTags;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public File getFile() {
        return mFile;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setTags(String[] tags) {
        this.mTags = tags;
    }

    public void setCategoryId(String categoryId) {
        this.mCategoryId = categoryId;
    }

    public void setActivated(boolean activated) {
        this.mActivated = activated;
    }

    public void setFile(File file) {
        this.mFile = file;
    }

    public long getTotalBytes() {
        return mTotalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.mTotalBytes = totalBytes;
    }

    public long getTransferedBytes() {
        return mTransferredBytes;
    }

    public void setTransferedBytes(long transferredBytes) {
        this.mTransferredBytes = transferredBytes;
    }

    public int getUploadStatus() {
        return mUploadStatus;
    }

    public void setUploadStatus(int currentStatus) {
        this.mUploadStatus = currentStatus;
    }

    public UploadListener getUploadListener() {
        return mUploadListener;
    }

    protected String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.mUploadListener = uploadListener;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UploadData)) return false;

        UploadData that = (UploadData) o;

        // Compares title, description, tags, category, activation flag and file; status, byte
        // counters, token and listener are ignored, so progress updates never change equality.
        if (mActivated != that.mActivated) return false;
        if (mCategoryId != null ? !mCategoryId.equals(that.mCategoryId) : that.mCategoryId != null)
            return false;
        if (mDescription != null ? !mDescription.equals(that.mDescription) : that.mDescription != null)
            return false;
        if (!mFile.equals(that.mFile)) return false;
        // Arrays.equals compares tags element by element and treats two null arrays as equal.
        if (!Arrays.equals(mTags, that.mTags)) return false;
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals, each null field counting as 0.
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mTags != null ? Arrays.hashCode(mTags) : 0);
        result = 31 * result + (mCategoryId != null ? mCategoryId.hashCode() : 0);
        result = 31 * result + (mActivated ? 1 : 0);
        result = 31 * result + mFile.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints only title, description and the file's absolute path.
        final StringBuilder sb = new StringBuilder("[");

        sb.append("title:").append(mTitle);
        sb.append(", description:").append(mDescription);
        sb.append(", file:").append(mFile.getAbsolutePath());
        sb.append(']');
        return sb.toString();
    }
}
