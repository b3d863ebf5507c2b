/*
 * Wraps a TransCodingInformation as one playable item, either the main video or an ad, and keeps
 * playback state beside it. Most getters forward to the information object. The playing URL is
 * resolved lazily, and the rendition id is kept in step with it. mPosition orders items so that
 * sorting puts a pre-roll ad before the main video and a post-roll ad after it.
 */
package cn.syrerix.android.sdk.util;

import cn.syrerix.android.sdk.impl.ADManager;
import cn.syrerix.android.sdk.impl.TransCodingInformation;

public class Video implements Comparable{

    public boolean isAD() {
        return isAD;
    }

    private boolean isAD;

    public String getPublisherId(){
        return mInformation.getPublisherId();
    }

    /**
     * to get the rendition id used the playing url,
     * @param playingUrl
     */
    public String getRenditionIdFromUrl(String playingUrl){
        return mInformation.getRenditionIdFromUrl(playingUrl);
    }

    /**
     *
     * @return  the rendition id used the playing url or the offline url
     */
    public String getRenditionId() {
        return mRenditionId;
    }

    /**
     * set the rendition id for offline playing,
     * then call the {@link #getRenditionId()} the method will return it.
     * @param renditionId
     */
    public void setRenditionIdForOffLine(String renditionId){
        this.mRenditionId = renditionId;
    }
    public String getEntryId() {
        return mInformation.getEntryId();
    }
    public String getTitle(){
        return mInformation.getTitle();
    }

    /**
     * Null until getPlayingUrl() or setPlayingUrl() sets it. equals and hashCode include it, so a
     * Video's hash changes once the URL is resolved.
     */
    private String mPlayingUrl;

    /**
     * Sort key: 0 for a pre-roll ad, 1 for the main video, 2 for a post-roll ad. An ad whose
     * position matches neither constant keeps -1 and sorts first.
     */
    private int mPosition=-1;

    private TransCodingInformation mInformation;

    private String mRenditionId;

    public Video(TransCodingInformation mInformation) {
        this.mInformation = mInformation;
        this.isAD=false;
        this.mPosition=1;
    }
    public Video(TransCodingInformation information, int position){
        mInformation = information;
        this.isAD=true;
        if(ADManager.POSITION_PRE == position){
            this.mPosition=0;
        }else if(ADManager.POSITION_POST == position){
            this.mPosition=2;
        }
    }

    public TransCodingInformation getTransCodingInformation() {
        return mInformation;
    }

    public String getUrl() {
        return getUrl(SDKConstants.DEFINITION_ANDROID_HD);
    }

    public String getUrl(String reqDefinition) {
        return mInformation.getUrl(reqDefinition);
    }

    public String getPlayingUrl(){
        // The first call fetches the default URL and derives the rendition id from it. Later calls
        // return the cached URL even if setRenditionIdForOffLine has changed the id since.
        if(mPlayingUrl == null){
            mPlayingUrl = mInformation.getUrl();
            mRenditionId = getRenditionIdFromUrl(mPlayingUrl);
        }
        return mPlayingUrl;
    }

    public void setPlayingUrl(String playingUrl) {
        this.mPlayingUrl = playingUrl;
        // Recomputes the rendition id from the new URL, replacing any id set for offline play.
        mRenditionId = getRenditionIdFromUrl(mPlayingUrl);
    }

    private String mLink=null;
    public String getLink(){
        return mLink;
    }

    public void setLink(String link){
        mLink = link;
    }

    @Override
    public int compareTo(Object another) {
        // The cast is unchecked, so comparing with a non-Video throws ClassCastException. Ordering
        // uses only mPosition, so two items at the same position compare equal.
        Video other=(Video) another;
        if(this.mPosition>other.mPosition){
            return 1;
        }else if(this.mPosition<other.mPosition){
            return -1;
        }else{
            return 0;
        }
    }

    @Override
    public String toString() {
        return "Video{" +
                "isAD=" + isAD +
                ", mPlayingUrl='" + mPlayingUrl + '\'' +
                ", mPosition=" + mPosition +
                ", mInformation=" + mInformation +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Video)) return false;

        Video video = (Video) o;

        // Compares the ad flag, position, information and playing URL, but not the rendition id or
        // the link.
        if (isAD != video.isAD) return false;
        if (mPosition != video.mPosition) return false;
        if (mInformation != null ? !mInformation.equals(video.mInformation) : video.mInformation != null)
            return false;
        return (mPlayingUrl != null ? mPlayingUrl.equals(video.mPlayingUrl) : video.mPlayingUrl == null);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal videos hash alike.
        int result = isAD ? 1 : 0;
        result = 31 * result + (mPlayingUrl != null ? mPlayingUrl.hashCode() : 0);
        result = 31 * result + mPosition;
        result = 31 * result + (mInformation != null ? mInformation.hashCode() : 0);
        return result;
    }
}
