/*
 * Drives a media control bar laid over a video: it mirrors a BasePlayerController's position,
 * duration and buffer onto a seek bar and two time labels, swaps the play button images by playing
 * state, and turns thumb drags into seeks. All timing goes through one Handler with three message
 * kinds: FADE_OUT hides the bar, UPDATE_PROGRESS refreshes it and reschedules itself, and
 * UPDATE_ROTATE_STATUS hands a boolean to the controller. Subclasses fill the button, seek bar and
 * label fields in initView, which runs on each attach. setMediaPlayerController must come before
 * anything that reaches the controller, and detaching drops every pending message.
 */
package cn.syrerix.android.sdk.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.syrerix.android.sdk.util.SmvpLogger;

import java.util.Formatter;

public abstract class BaseMediaControllView extends RelativeLayout {

    protected static final int FADE_OUT = 0;

    private static final int UPDATE_PROGRESS = 1;

    protected static final int UPDATE_ROTATE_STATUS = 2;

    protected static final int DEFAULT_TIME_OUT = 5000;

    protected static final int SEEKBAR_MAX_PROGRESS = 1000;

    private final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Starts true because the bar is visible when attached; show only sets VISIBLE again while
     * this is false.
     */
    private boolean mShowing = true;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch; while set, setProgress and
     * updateProgress leave the seek bar alone so the thumb is not pulled away from the finger.
     */
    private boolean mDragging = false;

    protected Context mContext;
    protected BasePlayerController mVideoPlayer;

    protected android.widget.ImageView mPlayBtn;
    protected android.widget.ImageView mBigPlayBtn;
    protected android.widget.SeekBar mSeekbar;

    protected android.widget.TextView mCurrentTime;
    protected android.widget.TextView mTotalTime;

    public BaseMediaControllView(Context context) {
        this(context, null);
    }

    public BaseMediaControllView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BaseMediaControllView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SmvpLogger.w(LOG_TAG, "onAttachedToWindow********************");
        // initView must run before updatePlayBtnBg, which returns early while the button fields
        // are still null.
        initView();
        updatePlayBtnBg();
        mHandler.removeMessages(FADE_OUT);
        // The bar starts shown and hides after 5000 ms unless show is called first.
        mHandler.sendEmptyMessageDelayed(FADE_OUT, DEFAULT_TIME_OUT);
    }

    /**
     * 初始化view
     */
    protected abstract void initView();

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SmvpLogger.w(LOG_TAG, "onDetachedFromWindow********************");
        // A null token removes every callback and message, so no fade, progress or rotate message
        // runs after detach.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setMediaPlayerController(BasePlayerController videoPlayer) {
        mVideoPlayer = videoPlayer;
        // Has no effect before initView has run; onAttachedToWindow repeats it.
        updatePlayBtnBg();
    }

    /**
     * Needs a controller set; the button images are refreshed later by onStart, onPause or show,
     * not here.
     */
    protected void doPlayOrPause() {
        if (mVideoPlayer.isPlaying()) {
            mVideoPlayer.pause();
        } else {
            mVideoPlayer.start();
        }
    }

    // Drawable resource ids for the play/pause button states
    private void updatePlayBtnBg() {
        if (mVideoPlayer == null || mPlayBtn == null || mBigPlayBtn == null) {
            return;
        }
        if (mVideoPlayer.isPlaying()) {
            mPlayBtn.setImageResource(2130837517);
            mBigPlayBtn.setImageResource(2130837504);
        } else {
            mPlayBtn.setImageResource(2130837518);
            mBigPlayBtn.setImageResource(2130837505);
        }
    }

    /**
     * Player operations the bar calls; positions and durations are in milliseconds, as
     * stringForTime formats them.
     */
    public interface BasePlayerController {
        void start();

        void pause();

        void replay();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        int getCurrentStatus();

        //更新播放器信息
        void onProgressChanged();

        /**
         * 手机旋转
         *
         * @param isAutoRotateMode
         */
        void setRotateStatus(boolean isAutoRotateMode);
    }

    /**
     * 进度条拖动调用回调
     */
    protected class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * lastTime throttles seeks during a drag; mProgress holds the last progress that was
         * actually sought.
         */
        private long lastTime = 0;
        private int mProgress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser)
                return;
            long currentTime = System.currentTimeMillis();
            // Example: moves at 0, 400 and 1200 ms seek only at 0 and 1200.
            if (currentTime - lastTime < 1000) {
                // 1000ms改变一次播放进度
                return;
            }
            mProgress = progress;
            long duration = mVideoPlayer.getDuration();
            // Example: duration 600000 ms, progress 250, max 1000 gives 150000 ms, shown as 02:30.
            long newPosition = duration * mProgress / seekBar.getMax();
            mCurrentTime.setText(stringForTime((int) newPosition));
            mVideoPlayer.seekTo((int) newPosition);
            lastTime = System.currentTimeMillis();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            SmvpLogger.w(LOG_TAG, "onStartTrackingTouch");
            mDragging = true;
            // Keeps the bar up for 360000 ms while dragging; onStopTrackingTouch resets the fade
            // to 5000 ms.
            show(3600 * 100);
            // 这里很关键，暂停更新进度
            mHandler.removeMessages(UPDATE_PROGRESS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            SmvpLogger.w(LOG_TAG, "onStopTrackingTouch");
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendEmptyMessageDelayed(FADE_OUT, DEFAULT_TIME_OUT);
            // The last move may have fallen within the second and not been sought: seek to where
            // the thumb was let go.
            if (seekBar.getProgress() != mProgress) {
                // Clearing lastTime defeats the throttle so the call below really seeks.
                lastTime = 0;
                onProgressChanged(seekBar, seekBar.getProgress(), true);
            }

            mDragging = false;

            // 要保证走一下这个函数更新一下进度
            mHandler.removeMessages(UPDATE_PROGRESS);
            // The update loop resumes 3000 ms after release rather than at once.
            mHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 3000);
        }
    }

    /**
     * Example: 3725000 ms gives 3725 s, shown as 1:02:05; 65000 ms gives 01:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        Formatter formatter = new Formatter();
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter
                .format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * 设置播放进度
     *
     * @return current position
     */
    private int setProgress() {
        // Returning 0 when skipped makes updateProgress wait a full 1000 ms.
        if (mVideoPlayer == null || mDragging) {
            return 0;
        }

        int position = mVideoPlayer.getCurrentPosition();
        int duration = mVideoPlayer.getDuration();
        if (duration > 0) {
            // 1L forces long arithmetic so position times max cannot overflow int. Example:
            // position 90000, duration 600000, max 1000 gives 150.
            long pos = 1L * position * mSeekbar.getMax() / duration;
            mSeekbar.setProgress((int) pos);
        } else if (mVideoPlayer.getCurrentStatus() == BaseVideoView.STATE_PLAYBACK_COMPLETED) {
            mSeekbar.setProgress(mSeekbar.getMax());
        }
        int percent = mVideoPlayer.getBufferPercentage();

        // scale buffer percentage to the seek bar range
        percent *= 10;

        // Example: 45 percent buffered becomes 450 of 1000.
        mSeekbar.setSecondaryProgress(percent);

        mCurrentTime.setText(stringForTime(position));
        mTotalTime.setText(stringForTime(duration));

        return position;
    }

    public void show() {
        show(DEFAULT_TIME_OUT);
    }

    public void show(int timeout) {
        if (!mShowing) {
            setVisibility(View.VISIBLE);
            mShowing = true;
        }
        setProgress();
        updatePlayBtnBg();

        mHandler.removeMessages(FADE_OUT);
        mHandler.sendEmptyMessageDelayed(FADE_OUT, timeout);
    }

    public void hide() {
        try {
            // INVISIBLE, not GONE, so the bar keeps its layout space while hidden.
            setVisibility(View.INVISIBLE);
            mShowing = false;
        } catch (Exception e) {
            SmvpLogger.i(LOG_TAG, "hide ", e);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    public boolean isDragging() {
        return mDragging;
    }

    /**
     * Built with no looper argument, it runs messages on the thread that constructed the view.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case UPDATE_PROGRESS:
                    updateProgress();
                    break;
                case UPDATE_ROTATE_STATUS:
                    SmvpLogger.i(LOG_TAG, "update setRotateStatus=" + msg.obj);
                    // msg.obj is the Boolean boxed by updateRotateStatus; a controller must be set
                    // by then.
                    mVideoPlayer.setRotateStatus((Boolean) msg.obj);
                    break;
            }
        }
    };

    protected void updateProgress() {
        if (mVideoPlayer == null) {
            return;
        }
        // base播放器通知更新数据
        mVideoPlayer.onProgressChanged();

        int pos = 0;
        // Position is read only while visible, playing and not dragging; otherwise pos stays 0.
        if (!mDragging && isShown() && mVideoPlayer.isPlaying()) {
            pos = setProgress();
        }
        mHandler.removeMessages(UPDATE_PROGRESS);
        // 设置1s更新一次
        long delayTime = 1000 - pos % (1000);
        // Aligns the next tick to the next whole second of playback: pos 12300 gives a 700 ms
        // delay.
        mHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, delayTime);
    }

    public void onStart() {
        updatePlayBtnBg();
        // Starts the loop at once; updateProgress keeps rescheduling itself until onPause,
        // onCompletion or detach removes it.
        mHandler.sendEmptyMessage(UPDATE_PROGRESS);
    }

    public void onPause() {
        updatePlayBtnBg();
        mHandler.removeMessages(UPDATE_PROGRESS);
    }

    public void onCompletion() {
        mHandler.removeMessages(UPDATE_PROGRESS);
    }

    protected void updateRotateStatus(boolean isAutoRotateMode, int delayTime) {
        // Only the last call within the delay takes effect, since an earlier pending message is
        // dropped.
        mHandler.removeMessages(UPDATE_ROTATE_STATUS);
        Message msg = mHandler.obtainMessage(UPDATE_ROTATE_STATUS);
        msg.obj = isAutoRotateMode;
        mHandler.sendMessageDelayed(msg, delayTime);
    }
}
