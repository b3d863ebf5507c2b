/*
 * Video view for local files. initView inflates a layout holding a SurfaceView and registers the
 * base class's holder callback and click listener on it. It then puts a new OfflinePlayControlView
 * into the container, with this view as its controller. playOfflineVideo checks the file, passes
 * its absolute path to playUrl and starts playback when asked. Progress reporting starts once the
 * view is attached to a window.
 */
package cn.syrerix.android.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import cn.syrerix.android.sdk.util.SmvpLogger;

import java.io.File;

/**
 * 本地视频播放View
 * <p>
 */
public class OfflinePlayVideoView extends BaseVideoView {
	private final String LOG_TAG = OfflinePlayVideoView.class.getSimpleName();

	private RelativeLayout mViewContainer;

	public OfflinePlayVideoView(Context context) {
		this(context, null);
	}

	public OfflinePlayVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public OfflinePlayVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		reportProgress();
	}


	@Override
	protected void initView() {
		// Errors while inflating are logged, leaving the view without a surface callback or
		// control bar.
		try {
			LayoutInflater inflater =
					(LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(2130903046, this);
			SurfaceView surfaceView =
					(SurfaceView) findViewById(2131230741);
			surfaceView.getHolder().addCallback(mHolderCallback);
			// Older Android releases need the push-buffers surface type for MediaPlayer video;
			// newer ones ignore it.
			surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			surfaceView.setOnClickListener(mOnClickListener);

			mViewContainer = (RelativeLayout) findViewById(2131230742);
			attachControlView();
		} catch (Exception ex) {
			SmvpLogger.w(LOG_TAG, "init view: ", ex);
		}
	}

	/**
	 * Focus is requested for the bar so it receives key events. removeAllViews keeps the container
	 * down to this single bar even if called again.
	 */
	private void attachControlView() {
		mControllView = new OfflinePlayControlView(mContext);
		mControllView.setFocusable(true);
		mControllView.setFocusableInTouchMode(true);
		mControllView.requestFocus();
		mControllView.setMediaPlayerController(this);
		mViewContainer.removeAllViews();
		mViewContainer.addView(mControllView);
		requestLayout();
		invalidate();
	}

	/**
	 * 播放本地视频
	 *
	 * @param autoPlay 是否立即开始播放
	 */
	public void playOfflineVideo(File videoFile, boolean autoPlay) {
		// A missing path or a directory is rejected with only a log entry; nothing plays.
		if (!videoFile.exists() || !videoFile.isFile()) {
			SmvpLogger.w(LOG_TAG, "Offline video storage path error");
			return;
		}
		SmvpLogger.w(LOG_TAG, "fileDirectory.getAbsolutePath()=" + videoFile);
		playUrl(videoFile.getAbsolutePath());
		if (autoPlay) {
			start();
		}
		requestFocus();
	}

	public void setVideoId(String videoId) {
		this.mVideoId = videoId;
	}

}
