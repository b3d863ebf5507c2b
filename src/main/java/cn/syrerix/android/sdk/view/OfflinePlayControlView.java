/*
 * Control bar for playing a cached local video. It inflates the control layout and pads the bar.
 * It hides the screen button and wires only the two play buttons and the seek bar. A tap on either
 * play button toggles play and pause through doPlayOrPause, or replays once the player reports
 * playback completed. The player is the mVideoPlayer held by the base class.
 */
package cn.syrerix.android.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.syrerix.android.sdk.util.SmvpLogger;
import cn.syrerix.android.sdk.util.Utils;

/**
 * 缓存播放控制条View
 * <p>
 */
public class OfflinePlayControlView extends BaseMediaControllView {

	private static final String LOG_TAG = OfflinePlayControlView.class.getSimpleName();

	public OfflinePlayControlView(Context context) {
		this(context, null);
	}

	public OfflinePlayControlView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public OfflinePlayControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 初始化控制条上的相关控件
	 *
	 * @see android.view.View.OnClickListener
	 */
	@Override
	protected void initView() {
		// A missing view or other error while inflating is logged, leaving later views unset.
		try {
			SmvpLogger.w(LOG_TAG, "initView OfflinePlayControlView");
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(2130903041, this);
			LinearLayout controlBar = (LinearLayout) findViewById(2131230722);
			// Padding is given in dp and converted to pixels: none on the left, 5 dp top and
			// right, 10 dp bottom.
			controlBar.setPadding(0, Utils.dip2px(mContext, 5),
					Utils.dip2px(mContext, 5), Utils.dip2px(mContext, 10));
			mPlayBtn = (ImageView) findViewById(2131230724);
			mBigPlayBtn = (ImageView) findViewById(2131230723);
			mSeekbar = (SeekBar) findViewById(2131230726);
			mCurrentTime = (TextView) findViewById(2131230725);
			mTotalTime = (TextView) findViewById(2131230727);
			ImageView screenBtn = (ImageView) findViewById(2131230728);
			//隐藏全屏按钮
			screenBtn.setVisibility(GONE);
			mPlayBtn.setOnClickListener(mOnClickListener);
			mBigPlayBtn.setOnClickListener(mOnClickListener);
			mSeekbar.setOnSeekBarChangeListener(new SeekBarChangeListener());
			// The seek bar range is the fixed SEEKBAR_MAX_PROGRESS, whatever the video's length.
			mSeekbar.setMax(SEEKBAR_MAX_PROGRESS);
		} catch (Exception e) {
			SmvpLogger.i(LOG_TAG, "ERROR:", e);
		}
	}

	/**
	 * 控制条播放/暂停按钮点击监听
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		// Only the two play button ids act; other views are ignored. An exception from the player
		// is logged rather than thrown.
		public void onClick(View v) {
			try {
				switch (v.getId()) {
					case 2131230724:
					case 2131230723:
						// 播放完成(状态5)时重新播放
						if (mVideoPlayer.getCurrentStatus() != BaseVideoView.STATE_PLAYBACK_COMPLETED) {
							doPlayOrPause();
						} else {
							mVideoPlayer.replay();
						}
						break;
				}
			} catch (Exception e) {
				SmvpLogger.w(LOG_TAG, "on click exception: ", e);
			}
		}
	};

}
