/*
 * Holds one video's metadata as a plain bean that Gson can fill from JSON, with each field tied to
 * a snake_case key by @SerializedName, and that Android can pass between components as a
 * Parcelable. writeToParcel and the Parcel constructor walk the same twenty-six fields in the same
 * order and with matching types, and CREATOR connects that constructor to the framework. The
 * getters and setters only read and write fields. Parceling is where values change form: a boolean
 * travels as an int, and the tag array travels with its own length written in front of it.
 */
package cn.syrerix.android.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * 封装的视频数据
 */
public class VideoData implements Parcelable {

    /**
     * 视频音频单元数
     */
    @SerializedName("audio_channels")
    private int mAudiochannels;
    /**
     * 视频播放密码
     */
    @SerializedName("password")
    private String mPassword;
    /**
     * 视频ID（平台生成）
     */
    @SerializedName("id")
    private String mId;
    /**
     * 缩略图的URL
     */
    @SerializedName("thumbnail_url")
    private String mThumbnailUrl;
    /**
     * 视频标题
     */
    @SerializedName("title")
    private String mTitle;
    /**
     * 视频音频比特率
     */
    @SerializedName("audio_kbps")
    private int mAudioKbps;
    /**
     * 视频分辨率高度
     */
    @SerializedName("height")
    private int mHeight;
    /**
     * 视频描述信息
     */
    @SerializedName("description")
    private String mDescription;
    /**
     * 是否激活
     */
    @SerializedName("activated")
    private boolean mActivated = true;

    /**
     * 所属用户ID
     */
    @SerializedName("user_id")
    private String mUserId;
    /**
     * 视频比特率
     */
    @SerializedName("video_kbps")
    private int mVideoKbps;
    /**
     * 视频帧率
     */
    @SerializedName("framerate")
    private int mFramerate;
    /**
     * 视频标签
     */
    @SerializedName("tags")
    private String[] mTags;
    /**
     * 文件大小 bytes
     */
    @SerializedName("file_size")
    private long mFileSize;
    /**
     * 视频状态
     */
    @SerializedName("status")
    private String mStatus;
    /**
     * 视频分辨率宽度
     */
    @SerializedName("width")
    private int mWidth;
    /**
     * 修改时间
     */
    @SerializedName("modified_time")
    private String mModifiedTime;
    /**
     * 错误代码
     */
    @SerializedName("error_code")
    private String mErrorCode;
    /**
     * 分类ID
     */
    @SerializedName("category_id")
    private String mCategoryId;
    /**
     * 音频采样率
     */
    @SerializedName("audio_sample_rate")
    private int mAudioSampleRate;
    /**
     * 视频扩展
     */
    @SerializedName("extension")
    private String mExtension;
    /**
     * 视频截图
     */
    @SerializedName("snapshot_url")
    private String mSnapshotUrl;
    /**
     * 视频分类
     */
    @SerializedName("category")
    private String mCategory;
    /**
     * 视频时长
     */
    @SerializedName("duration")
    private int mDuration;
    /**
     * 视频分类
     */
    @SerializedName("categories")
    private String mCategories;
    /**
     * 视频创建时间
     */
    @SerializedName("created_time")
    private String mCreatedTime;

    /**
     * No-argument constructor. Gson uses it when it is present, so initialisers such as mActivated
     * = true still hold for JSON that omits the activated key. Every other field starts as null, 0
     * or false.
     */
    public VideoData() {
    }

    /**
     * These accessors copy values in and out unchanged, with no checks. Gson maps the JSON keys
     * onto the annotated fields, not onto these methods, so renaming an accessor leaves the wire
     * format as it is.
     */
    public int getAudio_channels() {
        return mAudiochannels;
    }

    public void setAudio_channels(int audio_channels) {
        this.mAudiochannels = audio_channels;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getThumbnail_url() {
        return mThumbnailUrl;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.mThumbnailUrl = thumbnail_url;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public int getAudioKbps() {
        return mAudioKbps;
    }

    public void setAudioKbps(int mAudioKbps) {
        this.mAudioKbps = mAudioKbps;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    /**
     * True for a new object until something sets it otherwise; in a parcel it is written as 1 or
     * 0.
     */
    public boolean isActivated() {
        return mActivated;
    }

    public void setActivated(boolean mActivated) {
        this.mActivated = mActivated;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public int getVideoKbps() {
        return mVideoKbps;
    }

    public void setVideoKbps(int mVideoKbps) {
        this.mVideoKbps = mVideoKbps;
    }

    public int getFramerate() {
        return mFramerate;
    }

    public void setFramerate(int mFramerate) {
        this.mFramerate = mFramerate;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's changes show up in this object.
     * It may be null until set, but once writeToParcel has run it is left non-null.
     */
    public String[] getTags() {
        return mTags;
    }

    /**
     * Keeps the caller's array reference as given, and null is accepted.
     */
    public void setTags(String[] mTags) {
        this.mTags = mTags;
    }

    /**
     * Size in bytes, held as a long so that files of 2^31 bytes or more still fit.
     */
    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public String getModified_time() {
        return mModifiedTime;
    }

    public void setModified_time(String modified_time) {
        this.mModifiedTime = modified_time;
    }

    public String getError_code() {
        return mErrorCode;
    }

    public void setError_code(String error_code) {
        this.mErrorCode = error_code;
    }

    public String getCategory_id() {
        return mCategoryId;
    }

    public void setCategory_id(String category_id) {
        this.mCategoryId = category_id;
    }

    public int getAudio_sample_rate() {
        return mAudioSampleRate;
    }

    public void setAudio_sample_rate(int audio_sample_rate) {
        this.mAudioSampleRate = audio_sample_rate;
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        this.mExtension = extension;
    }

    public String getSnapshot_url() {
        return mSnapshotUrl;
    }

    public void setSnapshot_url(String snapshot_url) {
        this.mSnapshotUrl = snapshot_url;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public String getCategories() {
        return mCategories;
    }

    public void setCategories(String categories) {
        this.mCategories = categories;
    }

    public String getCreated_time() {
        return mCreatedTime;
    }

    public void setCreated_time(String created_time) {
        this.mCreatedTime = created_time;
    }

    /**
     * Returns 0 because no field is a file descriptor, which is the only special content this
     * bitmask reports.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in a fixed order that the Parcel constructor reads back one for one.
     * Adding, removing or reordering a write without the same change there shifts every later read
     * onto the wrong bytes. The flags argument is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        /**
         * 视频音频单元数
         */
        dest.writeInt(this.mAudiochannels);
        /**
         * 视频播放密码
         */
        dest.writeString(this.mPassword);
        /**
         * 视频ID（平台生成）
         */
        dest.writeString(this.mId);
        /**
         * 缩略图的URL
         */
        dest.writeString(this.mThumbnailUrl);
        /**
         * 视频标题
         */
        dest.writeString(this.mTitle);
        /**
         * 视频音频比特率
         */
        dest.writeInt(this.mAudioKbps);
        /**
         * 视频分辨率高度
         */
        dest.writeInt(this.mHeight);
        /**
         * 视频描述信息
         */
        dest.writeString(this.mDescription);
        /**
         * 是否激活
         */
        dest.writeInt(this.mActivated ? 1 : 0);

        /**
         * 所属用户ID
         */
        dest.writeString(this.mUserId);
        /**
         * 视频比特率
         */
        dest.writeInt(this.mVideoKbps);
        /**
         * 视频帧率
         */
        dest.writeInt(this.mFramerate);
        /**
         * 视频标签
         */
        int tagsLen = (this.mTags == null) ? (this.mTags = new String[0]).length : this.mTags.length;
        // The count goes in ahead of writeStringArray so that the reader can allocate an array of
        // the right size before filling it. A null mTags is replaced by an empty array in the
        // object itself. For example, null tags give a count of 0, and afterwards getTags returns
        // a zero-length array.
        dest.writeInt(tagsLen);
        // By this point mTags is non-null, whatever it held before the line above ran.
        dest.writeStringArray(mTags);
        /**
         * 文件大小 bytes
         */
        dest.writeLong(this.mFileSize);
        /**
         * 视频状态
         */
        dest.writeString(this.mStatus);
        /**
         * 视频分辨率宽度
         */
        dest.writeInt(this.mWidth);
        /**
         * 修改时间
         */
        dest.writeString(this.mModifiedTime);
        /**
         * 错误代码
         */
        dest.writeString(this.mErrorCode);
        /**
         * 分类ID
         */
        dest.writeString(this.mCategoryId);
        /**
         * 音频采样率
         */
        dest.writeInt(this.mAudioSampleRate);
        /**
         * 视频扩展
         */
        dest.writeString(this.mExtension);
        /**
         * 视频截图
         */
        dest.writeString(this.mSnapshotUrl);
        /**
         * 视频分类
         */
        dest.writeString(this.mCategory);
        /**
         * 视频时长
         */
        dest.writeInt(this.mDuration);
        /**
         * 视频分类
         */
        dest.writeString(this.mCategories);
        /**
         * 视频创建时间
         */
        dest.writeString(this.mCreatedTime);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild VideoData objects from a parcel
     * and to allocate typed arrays of them.
     */
    public static final Creator<VideoData> CREATOR = new Creator<VideoData>() {
        @Override
        public VideoData createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which must consume exactly what writeToParcel
            // produced, in the same order.
            return new VideoData(source);
        }

        @Override
        public VideoData[] newArray(int size) {
            // The array's slots start out null.
            return new VideoData[size];
        }
    };

    /**
     *  Receive the data from the parcel
     */
    public VideoData(Parcel source) {
        /**
         * 视频音频单元数
         */
        this.mAudiochannels = source.readInt();
        /**
         * 视频播放密码
         */
        this.mPassword = source.readString();
        /**
         * 视频ID（平台生成）
         */
        this.mId = source.readString();
        /**
         * 缩略图的URL
         */
        this.mThumbnailUrl = source.readString();
        /**
         * 视频标题
         */
        this.mTitle = source.readString();
        /**
         * 视频音频比特率
         */
        this.mAudioKbps = source.readInt();
        /**
         * 视频分辨率高度
         */
        this.mHeight = source.readInt();
        /**
         * 视频描述信息
         */
        this.mDescription = source.readString();
        /**
         * 是否激活
         */
        this.mActivated = source.readInt() == 1;

        /**
         * 所属用户ID
         */
        this.mUserId = source.readString();
        /**
         * 视频比特率
         */
        this.mVideoKbps = source.readInt();
        /**
         * 视频帧率
         */
        this.mFramerate = source.readInt();
        /**
         * 视频标签
         */
        int tagsLen = source.readInt();
        // Uses the count that writeToParcel wrote ahead of the strings to size the array.
        // readStringArray fills a supplied array, and its length must match the stored one.
        mTags = new String[tagsLen];
        // A rebuilt object never has null tags, even when the sender's were null, because the
        // writer turned null into an empty array.
        source.readStringArray(mTags);
        /**
         * 文件大小 bytes
         */
        this.mFileSize = source.readLong();
        /**
         * 视频状态
         */
        this.mStatus = source.readString();
        /**
         * 视频分辨率宽度
         */
        this.mWidth = source.readInt();
        /**
         * 修改时间
         */
        this.mModifiedTime = source.readString();
        /**
         * 错误代码
         */
        this.mErrorCode = source.readString();
        /**
         * 分类ID
         */
        this.mCategoryId = source.readString();
        /**
         * 音频采样率
         */
        this.mAudioSampleRate = source.readInt();
        /**
         * 视频扩展
         */
        this.mExtension = source.readString();
        /**
         * 视频截图
         */
        this.mSnapshotUrl = source.readString();
        /**
         * 视频分类
         */
        this.mCategory = source.readString();
        /**
         * 视频时长
         */
        this.mDuration = source.readInt();
        /**
         * 视频分类
         */
        this.mCategories = source.readString();
        /**
         * 视频创建时间
         */
        this.mCreatedTime = source.readString();
    }

    /**
     * Builds a debug string of every field, in the same order as the parcel. Tags are printed
     * element by element through Arrays.toString, and unset strings appear as 'null'.
     */
    @Override
    public String toString() {
        return "VideoData{" +
                "mAudiochannels=" + mAudiochannels +
                ", mPassword='" + mPassword + '\'' +
                ", mId='" + mId + '\'' +
                ", mThumbnailUrl='" + mThumbnailUrl + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mAudioKbps=" + mAudioKbps +
                ", mHeight=" + mHeight +
                ", mDescription='" + mDescription + '\'' +
                ", mActivated=" + mActivated +
                ", mUserId='" + mUserId + '\'' +
                ", mVideoKbps=" + mVideoKbps +
                ", mFramerate=" + mFramerate +
                ", mTags=" + Arrays.toString(mTags) +
                ", mFileSize=" + mFileSize +
                ", mStatus='" + mStatus + '\'' +
                ", mWidth=" + mWidth +
                ", mModifiedTime='" + mModifiedTime + '\'' +
                ", mErrorCode='" + mErrorCode + '\'' +
                ", mCategoryId='" + mCategoryId + '\'' +
                ", mAudioSampleRate=" + mAudioSampleRate +
                ", mExtension='" + mExtension + '\'' +
                ", mSnapshotUrl='" + mSnapshotUrl + '\'' +
                ", mCategory='" + mCategory + '\'' +
                ", mDuration=" + mDuration +
                ", mCategories='" + mCategories + '\'' +
                ", mCreatedTime='" + mCreatedTime + '\'' +
                '}';
    }
}
