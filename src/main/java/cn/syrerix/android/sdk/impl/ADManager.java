/*
 * Picks at most one own ad for each of the pre, pause and post positions, at random, from the ad
 * array. Picture ads are kept for an ImageADView, and video ads are requested through VideoManager
 * and collected into a list as each request answers. A counter of pending requests drives
 * whenVideoADsReady, so callers should read getVideoList only from that action. showAD sends a
 * position to the picture ad held for it, or calls the view's completion listener at once when
 * none is held.
 */
package cn.syrerix.android.sdk.impl;

import android.content.Context;

import cn.syrerix.android.sdk.VideoManager;
import cn.syrerix.android.sdk.callback.ResponseListener;
import cn.syrerix.android.sdk.util.Logger;
import cn.syrerix.android.sdk.util.Utils;
import cn.syrerix.android.sdk.util.Video;
import cn.syrerix.android.sdk.view.ImageADView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 导播单处理类
 * 自有广告
 */
public class ADManager {
    private final String LOG_TAG = ADManager.class.getSimpleName();

    /**
     * Position codes used by showAD, hasAD and Video; they match the "pre", "pause" and "post"
     * strings of the ad array.
     */
    public static final int POSITION_PRE = 0;//0表示片头广告
    public static final int POSITION_PAUSE = 1;//1表示暂停广告
    public static final int POSITION_POST = 2;//2表示片尾广告


    //导播单中广告位置的字符串
    private final String STRING_POSITION_PRE = "pre";//pre表示片头广告位置
    private final String STRING_POSITION_PAUSE = "pause";//pause强制暂停广告位置
    private final String STRING_POSITION_POST = "post";//post表示片尾广告位置

    //导播单中广告类型的字符串
    private final String TYPE_PIC = "pic";//pic表示图片广告
    private final String TYPE_VIDEO = "video";//video表示视频广告

    //图片广告是否已经播放
    private boolean mPicPreADPlayed = false;

    //存放图片广告
    private PlayerProperty.OwnAD mPicPreAD;
    /**
     * Only picture ads are stored in these three fields, so a null field means no picture ad was
     * chosen for that position.
     */
    private PlayerProperty.OwnAD mPicPauseAD;
    private PlayerProperty.OwnAD mPicPostAD;

    //存放视频广告的列表
    private List<Video> mVideoList = new ArrayList<>(3);

    //尚未应答的视频广告请求数, 及全部应答后要做的事
    private int mPendingVideoADs = 0;
    /**
     * Holds at most one action; a second whenVideoADsReady call while requests are pending
     * replaces the first.
     */
    private Runnable mOnVideoADsReady;


    /**
     * With a null or empty array every field stays empty, so hasAD returns false and showAD calls
     * the completion listener directly.
     */
    public ADManager(Context context, PlayerProperty.OwnAD[] adArray, VideoManager videoManager){
        if (adArray==null || adArray.length==0){
            return;
        }
        //三种类型的广告要分情况讨论
        ArrayList<PlayerProperty.OwnAD> ads = selectADs(adArray);
        // Empty when no ad has a known position string.
        if (ads.size()==0){
            return;
        }
        Iterator<PlayerProperty.OwnAD> iterator = ads.iterator();
        // Every ad must have a non-null type and position, since equals is called on both; an ad
        // of another type is dropped, and so is a video ad at the pause position.
        while(iterator.hasNext()){
            PlayerProperty.OwnAD ad = iterator.next();
            String position = ad.getPosition();//获取广告位置属性
            String type = ad.getType();//获取广告类型属性
            if (type.equals(TYPE_PIC)){
                if (position.equals(STRING_POSITION_PRE)){//pre表示片头广告
                    mPicPreAD = ad;
                }else if (position.equals(STRING_POSITION_PAUSE)){//pause表示强制暂停广告
                    mPicPauseAD = ad;
                }else if (position.equals(STRING_POSITION_POST)){//post表示片尾广告
                    mPicPostAD = ad;
                }
            }else if (type.equals(TYPE_VIDEO)){
                if (position.equals(STRING_POSITION_PRE)){
                    addVideoAD(videoManager,ad,POSITION_PRE);//0表示播放位置为广告头
                }else if (position.equals(STRING_POSITION_POST)){
                    addVideoAD(videoManager,ad,POSITION_POST);//2表示播放位置为广告尾
                }
            }
        }
    }

    /**
     * Groups indices by position, then picks one index per group, so the result holds at most
     * three ads in pre, pause, post order. Type is not considered: if the picked pre ad is a
     * video, a picture pre ad in the same array is never used. Example: positions [pre, post, pre]
     * give preADs [0, 2] and postADs [1]; a random value of 0.7 gives (int)(0.7*2) = 1, so ads[2]
     * and ads[1] are chosen.
     */
    private ArrayList<PlayerProperty.OwnAD> selectADs(PlayerProperty.OwnAD[] ads) {
        ArrayList<Integer> preADs = new ArrayList<>();
        ArrayList<Integer> pauseADs = new ArrayList<>();
        ArrayList<Integer> postADs = new ArrayList<>();
        for (int i=0;i<ads.length;i++){
            String position = ads[i].getPosition();
            if (position.equals(STRING_POSITION_PRE)){
                preADs.add(i);
            }else if (position.equals(STRING_POSITION_PAUSE)){
                pauseADs.add(i);
            }else if (position.equals(STRING_POSITION_POST)){
                postADs.add(i);
            }
        }
        ArrayList<PlayerProperty.OwnAD> chooseADs  = new ArrayList<>(3);
        if (preADs.size()>0){
            int randomNum = generateRandomNum(preADs.size());
            chooseADs.add(ads[preADs.get(randomNum)]);
        }
        if (pauseADs.size()>0){
            int randomNum = generateRandomNum(pauseADs.size());
            chooseADs.add(ads[pauseADs.get(randomNum)]);
        }
        if (postADs.size()>0){
            int randomNum = generateRandomNum(postADs.size());
            chooseADs.add(ads[postADs.get(randomNum)]);
        }
        return chooseADs;
    }

    /**
     * Math.random() lies in [0, 1), so the result is 0 to size-1; for size 3 a value of 0.99 gives
     * 2.
     */
    private int generateRandomNum(int size){
        return (int)(Math.random() * size);
    }

    /**
     * 增加广告
     * @param ad
     */
    private void addVideoAD(final VideoManager videoManager, final PlayerProperty.OwnAD ad, final int position){
        // Raised before the request is made, so the pending count covers this ad until its
        // callback runs.
        mPendingVideoADs++;
        videoManager.json(ad.getEntryId(), new ResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Only an ad with a non-null URL is added, but the request counts as answered
                // either way; list order follows the order of answers, not of positions.
                TransCodingInformation information = Utils.parseTIFromJson(response);
                String videoURL = information.getUrl();
                if (videoURL!=null){
                    Video video = new Video(information,position);
                    video.setLink(ad.getLink());
                    mVideoList.add(video);
                }
                onVideoADAnswered();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Logger.w(LOG_TAG, "onFailure", throwable);
                onVideoADAnswered();
            }
        });
    }

    /**
     * Each answer, success or failure, lowers the count by one. At zero the stored action is
     * cleared before it runs, so it runs once even if it registers another action.
     */
    private void onVideoADAnswered() {
        mPendingVideoADs--;
        if (mPendingVideoADs == 0 && mOnVideoADsReady != null) {
            Runnable action = mOnVideoADsReady;
            mOnVideoADsReady = null;
            action.run();
        }
    }

    /**
     * Runs the action once every video AD request has been answered, at once when none is pending,
     * so that the video ADs are in getVideoList by then.
     */
    public void whenVideoADsReady(Runnable action) {
        if (mPendingVideoADs == 0) {
            action.run();
        } else {
            mOnVideoADsReady = action;
        }
    }

    /**
     * 展示广告
     * 相应的广告不为空，才需要加载广告
     * @param position
     */
    public void showAD(int position,ImageADView adView) {
        // Any other position does nothing and does not call the completion listener.
        if (POSITION_PRE == position){//0表示片头广告
            showPreAD(adView);
        }else if (POSITION_PAUSE == position){//1表示强制暂停广告
            showPauseAD(adView);
        }else if (POSITION_POST == position){//2表示片尾广告
            showPostAD(adView);
        }
    }

    /**
     * 显示片头广告
     * @param adView
     */
    private void showPreAD(ImageADView adView) {
        ImageADView.ADCompletionListener listener = adView.getCompletionListener();
        if (mPicPreAD != null) {
            if (mPicPreAD.getType().equals(TYPE_PIC)){//type=pic为图片广告
                // Nothing here sets the played flag; callers do so through setPicPreADPlayed. With
                // no listener set, an ad already played is shown again.
                if (mPicPreADPlayed && listener!=null){//图片片头广告只播放一次
                        listener.onADCompletion();//播放过直接调用广告完毕后的处理函数
                        return;
                }
                adView.setMode(ImageADView.MODE_PRE);
                adView.showAD(mPicPreAD);
            }
        }else {
            if (listener!=null){
                listener.onADCompletion();//没有广告时直接调用广告完毕后的处理函数
            }
        }
    }

    /**
     * 显示暂停广告
     * @param adView
     */
    private void showPauseAD(ImageADView adView) {
        ImageADView.ADCompletionListener listener = adView.getCompletionListener();
        if (mPicPauseAD!=null){
            if (mPicPauseAD.getType().equals(TYPE_PIC)){
                adView.setMode(ImageADView.MODE_PAUSE);
                adView.showAD(mPicPauseAD);
            }
        }else {
            if (listener!=null){
                listener.onADCompletion();
            }
        }
    }

    /**
     * 显示片尾广告
     * @param adView
     */
    private void showPostAD(ImageADView adView) {
        ImageADView.ADCompletionListener listener = adView.getCompletionListener();
        if (mPicPostAD!=null){
            if (mPicPostAD.getType().equals(TYPE_PIC)){
                adView.setMode(ImageADView.MODE_PRE);//这里可以使用广告位置属性，也可以使用播放位置属性
                adView.showAD(mPicPostAD);
            }
        }else {
            if (listener!=null){
                listener.onADCompletion();
            }
        }
    }

    /**
     * 片头广告是否已经播放
     * @return
     */
    public boolean isPreADPlayed(){
        // False when there is no pre picture ad, even if the flag was set.
        if (mPicPreAD!=null && mPicPreADPlayed){
            return true;
        }
        return false;
    }

    /**
     * 设置广告播放状态
     * @param isPlayed
     */
    public void setPicPreADPlayed(boolean isPlayed){
        mPicPreADPlayed = isPlayed;
    }

    /**
     * 指定广告是否存在
     * @param position
     * @return
     */
    public boolean hasAD(int position){
        // Only picture ads count here; a chosen pre or post video ad gives false.
        if (POSITION_PRE == position){//position=0表示要查询的广告为片头广告
            return mPicPreAD!=null;
        }else if (POSITION_PAUSE == position){//position=1表示要查询的广告为暂停广告
            return mPicPauseAD!=null;
        }else if (POSITION_POST == position){//position=2表示要查询的广告为片尾广告
            return mPicPostAD!=null;
        }
        return false;
    }


    /**
     * 获取视频广告列表
     * @return
     */
    public List<Video> getVideoList() {
        // The list itself is returned, and it keeps growing as video ad requests answer.
        return mVideoList;
    }

    /**
     * 广告清除操作
     */
    public void clear(){
        // Only the video list is emptied; picture ads, the played flag and the pending count are
        // kept, so answers still due after this can add videos again.
        mVideoList.clear();
    }


}
