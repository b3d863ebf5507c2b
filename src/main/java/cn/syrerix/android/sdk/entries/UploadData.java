package cn.syrerix.android.sdk.entries;

import cn.syrerix.android.sdk.callback.SmvpUploadListener;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Arrays;

/**
 * Upload data object used to send data to the cloud.
 *
 */
public class UploadData {
    /**
     * These names are the keys in the Gson form; renaming one stops earlier serialized values from
     * mapping back to the field.
     */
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
     * -1 is the initial status; UploadManager treats 3 as already uploaded.
     */
    @SerializedName("uploadStatus")
    private int mUploadStatus = -1;

    @SerializedName("totalBytes")
    private long mTotalBytes = 0;

    /**
     * Progress fields are serialized too, so a restored task keeps its byte counts.
     */
    @SerializedName("transferedBytes")
    private long mTransferredBytes = 0;

    /**
     * Only used internally
     */
    private transient String mToken;

    /**
     * Only used internally
     */
    private transient SmvpUploadListener mUploadListener;


    /**
     *
     * @param title Required, The title of VOD
     * @param description, Required to describe video
     * @param file, Required, Media file for upload
     */
    public UploadData(String title, String description, File file) {
        // Defaults: no tags, no category, activated true.
        this(title, description, null, null, true, file);
    }

    /**
     *
     * @param title Required, The title of VOD
     * @param description The description of video
     * @param tags The tags of video, can be null
     * @param categoryId The categoryID of video, can be null
     * @param activated A flag indicate if video can be played
     * @param file Required, Media file for upload
     */
    public UploadData(String title, String description, String[] tags, String categoryId,
                      boolean activated, File file) {
        mTitle = title;
        mDescription = description;
        mTags = tags;
        mCategoryId = categoryId;
        mFile = file;
        mActivated = activated;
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
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setTags(String[] tags) {
        mTags = tags;
    }

    public void setCategoryId(String categoryId) {
        mCategoryId = categoryId;
    }

    public void setActivated(boolean activated) {
        mActivated = activated;
    }

    public void setFile(File file) {
        mFile = file;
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

    public SmvpUploadListener getUploadListener() {
        return mUploadListener;
    }

    protected String getToken() {
        return mToken;
    }

    protected void setToken(String token) {
        this.mToken = token;
    }

    public void setUploadListener(SmvpUploadListener listener) {
        mUploadListener = listener;
    }

    /**
     * Only the descriptive fields are compared; status, byte counts, token and listener are
     * ignored, so the same upload at different progress is equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UploadData)) return false;

        UploadData that = (UploadData) o;

        if (mActivated != that.mActivated) return false;
        if (mCategoryId != null ? !mCategoryId.equals(that.mCategoryId) : that.mCategoryId != null)
            return false;
        // file is dereferenced directly and must be non-null; the other fields may be null.
        if (mDescription != null ? !mDescription.equals(that.mDescription) : that.mDescription != null)
            return false;
        if (!mFile.equals(that.mFile)) return false;
        if (!Arrays.equals(mTags, that.mTags)) return false;
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        // Arrays.hashCode matches the content comparison of Arrays.equals in equals().
        result = 31 * result + (mTags != null ? Arrays.hashCode(mTags) : 0);
        result = 31 * result + (mCategoryId != null ? mCategoryId.hashCode() : 0);
        result = 31 * result + (mActivated ? 1 : 0);
        result = 31 * result + mFile.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // 91 is only an initial capacity hint; the output holds just title, description and file
        // path.
        StringBuilder sb = new StringBuilder(91);
        sb.append("title:").append(mTitle);
        sb.append(", description:").append(mDescription);
        sb.append(", file:").append(mFile.getAbsolutePath());
        sb.append(']');
        return sb.toString();
    }

}
