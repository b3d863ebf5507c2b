/*
 * A FrameLayout base that plays one video through a MediaPlayer, routing the URL through a local
 * HTTP server started in init. Playback opens only once both a URL (from playUrl) and a surface
 * (from mHolderCallback.surfaceCreated) exist, so whichever arrives last actually opens the
 * player. mCurrentState tracks what the player has reached and mTargetState what the caller asked
 * for, so a start() before preparation is honored later in onPrepared or surfaceChanged. Progress
 * goes to SmvpVideoManager in steps of ten percent.
 */
package cn.syrerix.android.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.syrerix.android.sdk.entries.SmvpVideoManager;
import cn.syrerix.android.sdk.httpserver.LocalHttpServer;
import cn.syrerix.android.sdk.util.SmvpLogger;

import java.io.IOException;

public abstract class BaseVideoView extends FrameLayout implements
		BaseMediaControllView.BasePlayerController {

	private final String LOG_TAG = BaseVideoView.class.getSimpleName();
	protected Context mContext;
	protected BaseMediaControllView mControllView;
	protected Uri mUri;
	/**
	 * Completion has value 5, after the paused state's 4, and unlike the other state constants it
	 * is visible to subclasses.
	 */
	protected static final int STATE_PLAYBACK_COMPLETED = 5;

	/**
	 * The state the caller asked for; it survives release(false), so a start() issued before the
	 * player exists still takes effect once it is prepared.
	 */
	private int mTargetState;
	/**
	 * Video and surface sizes are compared in onPrepared and surfaceChanged; playback starts only
	 * once they match, or when the video reports no size.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	protected int mCurrentState;
	protected MediaPlayer mMediaPlayer = null;
	protected LocalHttpServer mLocalHttpServer;
	protected String mPublisherId;
	protected String mVideoId;

	private int mCurrentBufferPercent;
	/**
	 * Seek position in milliseconds kept when seekTo is called outside a playback state; 0 means
	 * no pending seek.
	 */
	protected int mSeekWhenPrepared = 0;
	/**
	 * Starts at -1 so the first report passes the ten-step check, since 0 - (-1) differs from 0.
	 */
	private int mLastReportProgress = -1;

	public BaseVideoView(Context context) {
		this(context, null);
	}

	public BaseVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public BaseVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		SmvpLogger.w(LOG_TAG, "onAttachedToWindow------------------");
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// init started the server; a surface created after a new attach starts it again.
		if (mLocalHttpServer != null) {
			mLocalHttpServer.stop();
		}
	}

	/**
	 * 初始化程序变量和控件
	 * 
	 * @param context
	 */
	private void init(Context context) {
		SmvpLogger.w(LOG_TAG, "init");
		// In the layout editor's preview no player or server is set up, and all fields keep their
		// defaults.
		if (isInEditMode()) {
			return;
		}
		this.mContext = context;
		this.mVideoWidth = 0;
		this.mVideoHeight = 0;
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
		// initView runs first because playUrl and the callbacks use mControllView, which the
		// subclass is expected to set there.
		initView();
		startLocalHttpServer();
	}

	/**
	 * 根据布局文件设置好控件,由子类实现
	 * 
	 */
	protected abstract void initView();

	/**
	 * 启动本地Http服务
	 * 
	 */
	private void startLocalHttpServer() {
		// If the constructor throws, mLocalHttpServer stays null; if only start throws, the object
		// exists but is not alive, and surfaceCreated tries to start it again.
		try {
			mLocalHttpServer = new LocalHttpServer(LocalHttpServer.LOCAL_IP_ADDRESS, LocalHttpServer.LOCAL_PORT);
			mLocalHttpServer.start();
		} catch (IOException e) {
			SmvpLogger.e(LOG_TAG, "NanoWebSocketServer exception:", e);
		}
	}

	/**
	 * 启动视频播放
	 * 
	 * @param playUrl
	 *            播放地址
	 */
	protected void playUrl(String playUrl) {
		try {
			// A null or empty URL shows a toast from a string resource and returns without
			// changing any state.
			if (playUrl == null || TextUtils.isEmpty(playUrl)) {
				Toast.makeText(mContext, 2131099654,
						Toast.LENGTH_SHORT).show();
				SmvpLogger.w(LOG_TAG, "video url can't be empty or null.");
				return;
			}
			// Exceptions here, including a null server, fall to the catch below and are only
			// logged.
			mUri = Uri.parse(mLocalHttpServer.getLocalUrl(playUrl));
			mControllView.setMediaPlayerController(this);
			// If no surface exists yet, openVideo returns at once and surfaceCreated opens the
			// video later.
			openVideo();

			requestLayout();
			invalidate();
		} catch (Exception ex) {
			SmvpLogger.w(LOG_TAG, "playurl:", ex);
		}
	}

	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed, and openVideo treats null as not
	 * ready.
	 */
	private SurfaceHolder mSurfaceHolder = null;

	/**
	 * SurfaceView的生命周期回调函数
	 */
	protected SurfaceHolder.Callback mHolderCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			SmvpLogger.w(LOG_TAG, "surfaceCreated");
			mSurfaceHolder = holder;
			// surfaceDestroyed stopped the server: start the same one again, which keeps the
			// remote address that getLocalUrl set.
			if (!mLocalHttpServer.isAlive()) {
				try {
					mLocalHttpServer.start();
				} catch (IOException e) {
					SmvpLogger.e(LOG_TAG, "NanoWebSocketServer exception:", e);
				}
			}
			openVideo();
			// After the open attempt, a broadcast with this action is sent whether or not opening
			// succeeded.
			Intent intent = new Intent();
			intent.setAction("cn.syrerix.start.video");
			mContext.sendBroadcast(intent);
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			try {
				SmvpLogger.w(LOG_TAG, "surfaceChanged," + "mSurfaceWidth=" + w
						+ ", mSurfaceHeight=" + h);

				mSurfaceWidth = w;
				mSurfaceHeight = h;
				// Playback starts here only if the caller wants it playing and the surface already
				// matches the video size; otherwise onPrepared decides.
				boolean isValidState = (mTargetState == STATE_PLAYING);
				boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
				if (mMediaPlayer != null && isValidState && hasValidSize) {
					if (mCurrentState == STATE_PREPARED) {
						if (mSeekWhenPrepared != 0) {
							seekTo(mSeekWhenPrepared);
						}
						start();
					}
				}
			} catch (Exception ex) {
				SmvpLogger.w(LOG_TAG, "surfaceChanged", ex);
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			SmvpLogger.w(LOG_TAG, "surfaceDestroyed");
			// The holder is cleared first so any later openVideo returns early, then release(true)
			// resets the target so a recreated surface does not start playing by itself.
			mSurfaceHolder = null;
			if (mControllView != null) {
				mControllView.hide();
			}
			release(true);
			// The server is stopped with the surface; surfaceCreated restarts it.
			mLocalHttpServer.stop();
		}
	};

	// start the playback
	private void openVideo() {
		if (mUri == null || mSurfaceHolder == null) {
			// not ready for playback just yet, will try again later
			return;
		}
		// we shouldn't clear the target state, because somebody might have
		// called start() previously
		Intent musicIntent = new Intent("com.android.music.musicservicecommand");
		// A stop command is broadcast on this action before a new player is created.
		musicIntent.putExtra("command", "stop");
		mContext.sendBroadcast(musicIntent);
		// release(false) drops any old player but keeps mTargetState, so a start() called earlier
		// still applies.
		release(false);
		try {
			mCurrentBufferPercent = 0;
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			mMediaPlayer.setDataSource(mContext, mUri);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// prepareAsync returns at once; until onPrepared runs, the state stays PREPARING, so
			// start and seekTo only record intent.
			mMediaPlayer.prepareAsync();
			mCurrentState = STATE_PREPARING;
		} catch (Exception ex) {
			SmvpLogger.w(LOG_TAG, "Unable to open content: " + mUri, ex);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			// The internal listener reports MEDIA_ERROR_UNKNOWN, which also reaches any listener
			// set through setOnErrorListener.
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}

	}

	/**
	 * 释放MediaPlayer
	 * 
	 * @param cleartargetstate
	 *            是否同时重置目标状态
	 */
	private void release(boolean cleartargetstate) {
		if (mMediaPlayer != null) {
			// Nulling the field makes isInPlaybackState false, so all controller queries return
			// their defaults until the next openVideo.
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mCurrentState = STATE_IDLE;
		if (cleartargetstate) {
			mTargetState = STATE_IDLE;
		}
	}

	/**
	 * 视频大小
	 */
	private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			SmvpLogger.w(LOG_TAG, "onVideoSizeChanged mp.getVideoWidth="
					+ mp.getVideoWidth() + ", getVideoHeight="
					+ mp.getVideoHeight());
			mVideoWidth = width;
			mVideoHeight = height;
			SmvpLogger.w(LOG_TAG, "mVideoWidth=" + mVideoWidth
					+ ", mVideoHeight=" + mVideoHeight);
			// Zero sizes are skipped; setFixedSize asks the surface to match the video, and once
			// it reports that size surfaceChanged can start playback.
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
			}
		}
	};

	/**
	 * MediaPlayer准备工作
	 */
	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			mCurrentState = STATE_PREPARED;
			SmvpLogger.w(LOG_TAG, "onPrepared");
			if (mControllView != null)
				mControllView.setEnabled(true);
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			SmvpLogger.w(LOG_TAG, "onPrepared--------------------width="
					+ mVideoWidth + ", height=" + mVideoHeight);
			// The state is already PREPARED here, so seekTo seeks at once and clears
			// mSeekWhenPrepared.
			int seekToPosition = mSeekWhenPrepared;
			if (seekToPosition != 0) {
				seekTo(seekToPosition);
				SmvpLogger.w(LOG_TAG, "seekToPosition=" + seekToPosition);
			}
			SmvpLogger.w(LOG_TAG, "onPrepared seekToPosition=" + seekToPosition);
			SmvpLogger.w(LOG_TAG, "onPrepared mVideoWidth=" + mVideoWidth
					+ "mVideoHeight=" + mVideoHeight);
			SmvpLogger.w(LOG_TAG, "onPrepared mSurfaceWidth=" + mSurfaceWidth
					+ "mSurfaceHeight=" + mSurfaceHeight);
			// Three cases follow: known size and a matching surface start now; known size but no
			// match waits for surfaceChanged; zero size starts at once, since no resize will come.
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
				if (mSurfaceWidth == mVideoWidth
						&& mSurfaceHeight == mVideoHeight) {
					SmvpLogger.w(LOG_TAG, "mTargetState=" + mTargetState);
					if (mTargetState == STATE_PLAYING) {
						SmvpLogger.w(LOG_TAG, "onPrepared,mTargetState2");
						start();
						if (mControllView != null) {
							mControllView.show();
						}
					} else if (!isPlaying()
							&& (seekToPosition != 0 || getCurrentPosition() > 0)) {
						if (mControllView != null) {
							mControllView.show(0);
						}
					}
				}
				SmvpLogger.w(LOG_TAG,
						"onPrepared3--------------------mSurfaceWidth="
								+ mSurfaceWidth + ", "
								+ "mSurfaceHeight=" + mSurfaceHeight);
			} else {
				SmvpLogger.w(LOG_TAG, "onPrepared,mTargetState3=");
				if (mTargetState == STATE_PLAYING) {
					start();
				}
			}
		}
	};

	/**
	 * 播放完成
	 */
	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaplayer) {
			// The player is released on completion, so getDuration and getCurrentPosition then
			// return 0 and only replay or playUrl reopen it.
			mCurrentState = STATE_PLAYBACK_COMPLETED;
			mTargetState = STATE_PLAYBACK_COMPLETED;
			if (mMediaPlayer != null) {
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			if (mControllView != null) {
				mControllView.show();
			}
			// Forces a final report; since the last report is a multiple of ten, 100 passes the
			// step check unless 100 was already sent.
			reportProgress(100);
			if (mControllView != null) {
				mControllView.onCompletion();
			}
		}
	};

	/**
	 * 缓冲百分比
	 */
	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			SmvpLogger.i(LOG_TAG, "percent=" + percent);
			// Returned by getBufferPercentage only while a player exists; openVideo resets it to
			// 0.
			mCurrentBufferPercent = percent;
		}
	};

	/**
	 * 发生错误后的处理
	 */
	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int frameworkErr, int implErr) {
			SmvpLogger.w(LOG_TAG, "OnErrorListener--->OnError: " + frameworkErr
					+ "," + implErr);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			if (mControllView != null) {
				mControllView.hide();
			}
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(mp, frameworkErr, implErr);
			}

			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			return true;
		}
	};
	/**
	 * An optional outside listener, called after the view's own state is set to error.
	 */
	private MediaPlayer.OnErrorListener mOnErrorListener = null;

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		this.mOnErrorListener = l;
	}

	/**
	 * 点击时,显示控制栏
	 */
	protected OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SmvpLogger.w(LOG_TAG, "surface onclick");
			if (mControllView == null) {
				SmvpLogger.w(LOG_TAG, "mControllView is null");
			}
			if (mUri == null) {
				SmvpLogger.w(LOG_TAG, "mUri is null");
			}
			// The controller is shown only once a URL has been set.
			if (mControllView != null && mUri != null) {
				mControllView.show();
			}
		}
	};

	// *********************************
	// PlayerController interface
	// *********************************

	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;

	/**
	 * True only for PREPARED, PLAYING and PAUSED with a live player; COMPLETED always has a null
	 * player, so it is excluded too.
	 */
	private boolean isInPlaybackState() {
		return (mMediaPlayer != null && mCurrentState != STATE_ERROR
				&& mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
	}

	/**
	 * 播放触发,继续播放
	 */
	@Override
	public void start() {
		if (isInPlaybackState()) {
			SmvpLogger.w(LOG_TAG,
					"start play,position=" + mMediaPlayer.getCurrentPosition());
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
			if (mControllView != null) {
				mControllView.onStart();
			}
		}
		// The target is set even when the player is not ready, so onPrepared or surfaceChanged can
		// start it later.
		mTargetState = STATE_PLAYING;
	}

	/**
	 * 暂停,停留在当前,可以继续启动
	 */
	@Override
	public void pause() {
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
		}
		// The controller is told about the pause even if nothing was playing.
		if (mControllView != null) {
			mControllView.onPause();
		}
		mTargetState = STATE_PAUSED;
	}

	/**
	 * 重放,从头重新播放
	 */
	@Override
	public void replay() {
		// Clears any pending seek so the reopened video starts from the beginning; openVideo
		// releases the old player first.
		mSeekWhenPrepared = 0;
		mTargetState = STATE_PLAYING;
		openVideo();
	}

	/**
	 * 影片总时长
	 */
	@Override
	public int getDuration() {
		if (isInPlaybackState()) {
			return mMediaPlayer.getDuration();
		}
		return 0;
	}

	/**
	 * 当前播放时间
	 */
	@Override
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void seekTo(int p) {
		if (isInPlaybackState()) {
			SmvpLogger.w(LOG_TAG, "seek to positon:----------------------"
					+ p);
			mMediaPlayer.seekTo(p);
			// A direct seek clears the pending one; otherwise the position waits for onPrepared or
			// surfaceChanged.
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = p;
		}
	}

	@Override
	public boolean isPlaying() {
		if (isInPlaybackState()) {
			return mMediaPlayer.isPlaying();
		}
		return false;
	}

	@Override
	public int getBufferPercentage() {
		// Reports the last buffer percent whenever a player exists, even while it is still
		// preparing.
		if (mMediaPlayer != null) {
			return mCurrentBufferPercent;
		}
		return 0;
	}

	@Override
	public int getCurrentStatus() {
		return mCurrentState;
	}

	/**
	 * Reports without a percentage, unlike the private overload, and skips its ten-step check.
	 */
	protected void reportProgress() {
		SmvpVideoManager.reportPlayProgress(mPublisherId, mVideoId);
	}

	private void reportProgress(int progress) {
		// Example: last = -1 and progress 25 gives a difference of 26, so 20 is sent; 29 is then
		// skipped (9 < 10), and 30 sends 30.
		if ((progress - mLastReportProgress >= 10 || progress == 0)
				&& mLastReportProgress != progress) {
			// Rounds down to a multiple of ten, so the next report needs at least ten more
			// percent.
			mLastReportProgress = (progress / 10) * 10;
			SmvpVideoManager.reportPlayProgress(mPublisherId, mVideoId,
					mLastReportProgress);
		}
	}

	@Override
	public void onProgressChanged() {
		int position = getCurrentPosition();
		int duration = getDuration();
		// getDuration returns 0 outside a playback state, so this check skips reporting then and
		// avoids dividing by zero.
		if (duration > 0) {
			// The widening to long keeps 100 * position from overflowing int on long videos. For
			// example, position = 30,000,000 ms would give 3,000,000,000. Example: position = 45,000
			// and duration = 180,000 give 25.
			int progress = (int) (100 * (long) position / duration);
			reportProgress(progress);
		}
	}

	@Override
	public void setRotateStatus(boolean isAutoRotateMode) {
	}

	public void setPublisherId(String publisherId) {
		this.mPublisherId = publisherId;
	}
}
