/*
 * Keeps an ordered playlist of Video items, with ads mixed in beside the main video, plus a cursor
 * mCurPosition that starts at -1, one before the first item. addAll merges and sorts by Video's
 * natural ordering. preparePlayVideo places the cursor so that the next call to next() returns the
 * last non-AD item, and hasNext, next and getCurrentVideo walk forward from there.
 */
package cn.syrerix.android.sdk.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoList {

    private final String LOG_TAG = this.getClass().getSimpleName();
    /**
     * Only the initial capacity of the list; addAll does not cap its size.
     */
    public static final int MAX_SIZE = 3;
    private List<Video> mVideoList;
    private int mCurPosition = -1;

    public VideoList() {
        mVideoList = new ArrayList<>(MAX_SIZE);
    }

    public int getCurPosition() {
        return mCurPosition;
    }

    public void setCurPosition(int mCurPosition) {
        this.mCurPosition = mCurPosition;
    }

    public List<Video> getVideoList() {
        return mVideoList;
    }

    public void setVideoList(List<Video> videoList) {
        this.mVideoList = videoList;
    }

    public void addAll(List<Video> adList, Video video) {
        if (adList != null && adList.size() > 0) {
            mVideoList.addAll(adList);
        }
        if (video != null) {
            mVideoList.add(video);
        }
        Collections.sort(mVideoList);
    }

    /**
     * A one-item list always gives false, whatever the cursor. Otherwise the result is true while
     * the cursor is short of the last index; with three items, cursor -1 or 1 gives true and
     * cursor 2 gives false.
     */
    public boolean hasNext() {
        if (mVideoList.size() == 1) {
            return false;
        } else if (mCurPosition < mVideoList.size() - 1) {
            return true;
        }
        return false;
    }

    public Video next() {
        return mVideoList.get(++mCurPosition);
    }

    public Video getCurrentVideo() {
        return mVideoList.get(mCurPosition);
    }

    public boolean isPlayingAD() {
        if (mVideoList.size() == 1) {
            return false;
        } else if (mVideoList.size() == 0) {
            return false;
        }
        if (-1 == mCurPosition) {
            return true;
        }
        return (mVideoList.get(mCurPosition)).isAD();
    }

    public void reset() {
        mCurPosition = -1;
    }

    public int size() {
        return mVideoList.size();
    }

    /**
     * Example: [ad, ad, main] sets the cursor to 1, so next() returns the main video. With no
     * non-AD item the cursor is left unchanged.
     */
    public void preparePlayVideo() {
        if (mVideoList.size() == 1) {
            mCurPosition = -1;
            return;
        }
        for (Video video : mVideoList) {
            if (!video.isAD()) {
                mCurPosition = mVideoList.indexOf(video) - 1;
            }
        }
    }

    public void clear() {
        if (mVideoList != null) {
            mVideoList.clear();
        }
        reset();
    }
}
