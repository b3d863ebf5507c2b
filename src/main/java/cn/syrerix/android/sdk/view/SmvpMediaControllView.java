/*
 * Control bar for normal, non-full-screen playback. initView inflates the control layout and wires
 * the play buttons, screen button and seek bar to one click listener. The screen button casts
 * mVideoPlayer to the nested PlayerController and calls toFullScreen, so the player behind this
 * bar must implement it. Pending handler messages are dropped when the view leaves its window.
 */
package cn.syrerix.android.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.syrerix.android.sdk.util.SmvpLogger;

/**
 * 普通视频播放控制条View
 * <p>
 */
public class SmvpMediaControllView extends BaseMediaControllView {

	private static final String LOG_TAG = SmvpMediaControllView.class.getSimpleName();

	/**
	 * 播放器需实现的全屏切换接口。
	 */
	public interface PlayerController {

		/**
		 * When mVideoPlayer lacks this interface, the cast in onClick throws and the exception is
		 * only logged.
		 */
		void toFullScreen();

	}

	public SmvpMediaControllView(Context context) {
		this(context, null);
	}

	public SmvpMediaControllView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public SmvpMediaControllView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 初始化控制条上的相关控件
	 *
	 * @see android.view.View.OnClickListener
	 */
	@Override
	protected void initView() {
		// Unlike the offline bar, the screen button stays visible here and gets the click
		// listener.
		try {
			SmvpLogger.i(LOG_TAG, "initView SmvpMediaControllView");
			LayoutInflater inflater =
					(LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(2130903041, this);
			mPlayBtn = (ImageView) findViewById(2131230724);
			mBigPlayBtn = (ImageView) findViewById(2131230723);
			mSeekbar = (SeekBar) findViewById(2131230726);
			mCurrentTime = (TextView) findViewById(2131230725);
			mTotalTime = (TextView) findViewById(2131230727);
			ImageView screenBtn = (ImageView) findViewById(2131230728);
			screenBtn.setOnClickListener(mOnClickListener);
			mPlayBtn.setOnClickListener(mOnClickListener);
			mBigPlayBtn.setOnClickListener(mOnClickListener);
			mSeekbar.setOnSeekBarChangeListener(new SeekBarChangeListener());
			mSeekbar.setMax(SEEKBAR_MAX_PROGRESS);
		} catch (Exception e) {
			SmvpLogger.i(LOG_TAG, "ERROR:", e);
		}
	}

	/**
	 * 控制条按钮点击监听：播放/暂停、进入全屏
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		// The rotate status is set to true before the switch, the same order the full-screen bar
		// uses when leaving full screen.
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
					case 2131230728:
						mVideoPlayer.setRotateStatus(true);
						((PlayerController) mVideoPlayer).toFullScreen();
						break;
					default:
						break;
				}
			} catch (Exception e) {
				SmvpLogger.w(LOG_TAG, "on click exception: ", e);
			}
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		//释放所有的消息
		mHandler.removeCallbacksAndMessages(null);
	}
}
