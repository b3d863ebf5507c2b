/*
 * Full-screen control bar that inflates its layout and wires the play, screen-switch and
 * definition buttons to one click listener. It drives either mVideoPlayer, cast to
 * FullScreenController, or, after setMediaPlayer, a MediaPlayerControl wrapped in
 * MediaPlayerControlAdapter. The definition button toggles a PopupWindow listing definition
 * labels; picking a row hands the label to the controller and closes the popup. Each setter stores
 * a value and calls updateControls, which hides or shows the seek bar, definition button and
 * screen button and sets the button label from mDefinitionKey. updateControls does nothing until
 * those views exist. setMute and surfaceDestroyed together mute and unmute the music stream.
 */
package cn.syrerix.android.sdk.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.syrerix.android.sdk.R;
import cn.syrerix.android.sdk.impl.TransCodingInformation;
import cn.syrerix.android.sdk.util.DefinitionInfo;
import cn.syrerix.android.sdk.util.SmvpLogger;
import cn.syrerix.android.sdk.util.Utils;

import java.util.ArrayList;

/**
 * 全屏播放控制条View
 * <p>
 */
public class FullScreenControlView extends BaseMediaControllView {

	private static final String LOG_TAG = FullScreenControlView.class.getSimpleName();

	/**
	 * Built lazily by initPopupWindow. showPopupWindow sets it back to null when a
	 * MediaPlayerControl is set and the popup is not showing, so the next opening rebuilds it.
	 */
	private PopupWindow mPopupWindow;
	private Button mBtnDefinition;
	private DefinitionInfo mDefinitionInfo;
	/**
	 * Labels shown in the popup, indexed by list position in onItemClick; the adapter is built on
	 * this same list, so a new list needs a new popup.
	 */
	private ArrayList<String> mVideoDefinitionList;
	/**
	 * Null until setMediaPlayer; while null, every action goes through mVideoPlayer alone.
	 */
	private MediaPlayerControl mMediaPlayer;
	/**
	 * Only its suffix is read, by updateControls, to pick the button label; set by setDefinition
	 * or by the adapter's changeDefinition.
	 */
	private String mDefinitionKey;
	/**
	 * PLAY_MODE_OFFLINE hides the definition button, PLAY_MODE_ONLY_FULL hides the screen button,
	 * and PLAY_MODE_FULL makes the adapter's toSmallScreen go to mini screen.
	 */
	private int mPlayMode = VideoView.PLAY_MODE_MINI;
	private int mDisplayMode = 0;
	private boolean mShowProgressBar = true;
	// Whether setMute muted the media stream; surfaceDestroyed undoes it.
	private boolean mMuted;

	/**
	 * The click listener and initVideoQualityView cast mVideoPlayer to this type; a player without
	 * it makes the cast throw, and the surrounding catch only logs it.
	 */
	public interface FullScreenController {
		void toSmallScreen();

		void changeDefinition(String definition);

		DefinitionInfo getDefinitionInfo();
	}

	/**
	 * The player that the bar drives in the newer VideoView.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		boolean isPlaying();

		/**
		 * Durations and positions are long here; the adapter narrows them to int for the base
		 * class.
		 */
		long getDuration();

		long getCurrentPosition();

		void seekToPosition(long position);

		int getBufferPercentage();

		int getCurrentStatus();

		void onProgressChanged();

		void toFullScreen();

		void toMiniScreen();

		void setRotateStatus(boolean status);

		void changeDefinition(String definition);

		/**
		 * Supplies both the popup's label list and the mapping from a chosen label back to a
		 * definition key.
		 */
		TransCodingInformation getDefinitionInfo();
	}

	public FullScreenControlView(Context context) {
		this(context, null);
	}

	public FullScreenControlView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	/**
	 * Both shorter constructors chain here with defStyle -1.
	 */
	public FullScreenControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Re-applies visibility settings once attached; a setter called while mSeekbar or
	 * mBtnDefinition was null only stored its value.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateControls();
	}

	/**
	 * 初始化控制条上的相关控件
	 *
	 * @see android.view.View.OnClickListener
	 */
	@Override
	protected void initView() {
		// Any failure while inflating or wiring, including a null view or the cast in
		// initVideoQualityView, is logged, and the views after the failing step stay unset.
		try {
			LayoutInflater inflater =
					(LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(2130903042, this);
			mPlayBtn = (ImageView) findViewById(2131230734);
			// Only logged; the setOnClickListener call on it below then throws and ends in the
			// catch.
			if (mPlayBtn == null) {
				SmvpLogger.i(LOG_TAG, "mPlayBtn is null");
			}
			mBigPlayBtn = (ImageView) findViewById(2131230730);
			mSeekbar = (SeekBar) findViewById(2131230732);
			mCurrentTime = (TextView) findViewById(2131230731);
			mTotalTime = (TextView) findViewById(2131230733);
			ImageView screenBtn = (ImageView) findViewById(2131230736);
			screenBtn.setOnClickListener(mOnClickListener);
			mPlayBtn.setOnClickListener(mOnClickListener);
			mBigPlayBtn.setOnClickListener(mOnClickListener);
			mSeekbar.setOnSeekBarChangeListener(new SeekBarChangeListener());
			mSeekbar.setMax(SEEKBAR_MAX_PROGRESS);
			//初始化视频画质
			initVideoQualityView();
		} catch (Exception e) {
			SmvpLogger.i(LOG_TAG, "ERROR:", e);
		}
	}

	/**
	 * 控制条按钮点击监听：播放/暂停、退出全屏、清晰度选择
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		// Any id other than these four does nothing. The screen button sets the rotate status to
		// true before asking the controller to switch size.
		public void onClick(View v) {
			try {
				switch (v.getId()) {
					case 2131230734:
					case 2131230730:
						// 播放完成(状态5)时重新播放
						if (mVideoPlayer.getCurrentStatus() != VideoView.STATE_PLAYBACK_COMPLETED) {
							doPlayOrPause();
						} else {
							mVideoPlayer.replay();
						}
						break;
					case 2131230736:
						mVideoPlayer.setRotateStatus(true);
						((FullScreenController) mVideoPlayer).toSmallScreen();
						break;
					case 2131230735:
						showPopupWindow();
						break;
				}
			} catch (Exception e) {
				SmvpLogger.w(LOG_TAG, "on click exception: ", e);
			}
		}
	};

	/**
	 * 控制视频画质
	 */
	private void initVideoQualityView() {
		// The button label is set only for the three listed keys; any other current definition
		// leaves the layout's own text.
		mDefinitionInfo = ((FullScreenController) mVideoPlayer).getDefinitionInfo();
		mVideoDefinitionList = Utils.createDefinitionList(mDefinitionInfo.mDefinitionMap, mContext);

		mBtnDefinition = (Button) findViewById(2131230735);
		mBtnDefinition.setOnClickListener(mOnClickListener);
		if ("IOS_SMOOTH".equals(mDefinitionInfo.mCurDefinition)) {
			mBtnDefinition.setText(mContext.getResources().getString(2131099649));
		} else if ("IOS_STANDARD".equals(mDefinitionInfo.mCurDefinition)) {
			mBtnDefinition.setText(mContext.getResources().getString(2131099650));
		} else if ("IOS_HD".equals(mDefinitionInfo.mCurDefinition)) {
			mBtnDefinition.setText(mContext.getResources().getString(2131099651));
		}
	}

	/**
	 * 显示视频清晰度选择弹窗
	 */
	private void showPopupWindow() {
		// The newer player's definitions are read each time the popup opens.
		if (null != mMediaPlayer && (null == mPopupWindow || !mPopupWindow.isShowing())) {
			// Reloading the list and clearing the popup makes initPopupWindow build a fresh
			// adapter on the new list.
			mVideoDefinitionList = mMediaPlayer.getDefinitionInfo().getDefinitionList(mContext);
			mPopupWindow = null;
		}
		// Works as a toggle: tapping while the popup is showing dismisses it and returns without
		// re-arming the fade-out timer.
		if (null == mPopupWindow) {
			initPopupWindow();
		} else if (mPopupWindow.isShowing()) {
			SmvpLogger.i(LOG_TAG, "dismiss");
			mPopupWindow.dismiss();
			return;
		}
		int xoff = mContext.getResources().getDimensionPixelOffset(2131034130);
		int yoff = mContext.getResources().getDimensionPixelOffset(2131034131);
		// Offsets count from the bottom-right of the window holding mBtnDefinition. If
		// initPopupWindow failed, mPopupWindow is still null and this throws, which onClick
		// catches.
		mPopupWindow.showAtLocation(mBtnDefinition, Gravity.BOTTOM | Gravity.RIGHT, xoff, yoff);
		// This restarts FADE_OUT so it fires DEFAULT_TIME_OUT ms after this showing, dropping any
		// earlier pending one.
		mHandler.removeMessages(FADE_OUT);
		mHandler.sendEmptyMessageDelayed(FADE_OUT, DEFAULT_TIME_OUT);
	}

	/**
	 * Errors are logged and leave mPopupWindow null. Being focusable and outside-touchable, and
	 * having a background drawable, lets a touch outside the popup dismiss it.
	 */
	private void initPopupWindow() {
		try {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View layout = inflater.inflate(2130903045, null);
			ListView lstDefinition = (ListView) layout.findViewById(2131230739);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, 2130903044, 2131230738, mVideoDefinitionList);
			lstDefinition.setAdapter(adapter);
			lstDefinition.setOnItemClickListener(mDefinitionClickListener);
			int width = mContext.getResources().getDimensionPixelOffset(2131034128);
			// Width comes from a dimension resource in pixels; height wraps the list.
			mPopupWindow = new PopupWindow(layout, width, ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setOnDismissListener(mOnDismissListener);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.update();
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources()));
		} catch (Exception e) {
			SmvpLogger.w(LOG_TAG, "popup window :", e);
		}
	}

	private PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			SmvpLogger.w(LOG_TAG, "mOnDismissListener");
		}
	};

	private DefinitionClickListener mDefinitionClickListener = new DefinitionClickListener();

	/**
	 * One instance is shared by every popup, so lastPosition outlives popup rebuilds. It starts at
	 * -1, so the first tap always changes the definition; tapping the row already chosen only
	 * dismisses.
	 */
	private class DefinitionClickListener implements AdapterView.OnItemClickListener {
		private int lastPosition = -1;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			SmvpLogger.w(LOG_TAG, "onItemSelected position=" + position);
			if (lastPosition != position) {
				lastPosition = position;
				// This clears every pending handler message, including the FADE_OUT posted
				// when the popup opened.
				mHandler.removeCallbacksAndMessages(null);
				String definition = mVideoDefinitionList.get(position);
				((FullScreenController) mVideoPlayer).changeDefinition(definition);
				// The label shows at once; a later updateControls call may replace it from
				// mDefinitionKey's suffix.
				mBtnDefinition.setText(definition);
			}
			mPopupWindow.dismiss();
		}
	}

	PopupWindow getPopupWindow() {
		return mPopupWindow;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		//释放所有的消息
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void hide() {
		// Hiding the bar also closes an open popup; a failure while dismissing is only logged.
		super.hide();
		try {
			if (null != mPopupWindow && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
		} catch (Exception e) {
			SmvpLogger.i(LOG_TAG, "hide ", e);
		}
	}

	/**
	 * From now on the bar works on the given player.
	 */
	public void setMediaPlayer(MediaPlayerControl player) {
		mMediaPlayer = player;
		// The adapter implements both BasePlayerController and FullScreenController, so the
		// inherited controls and this class's casts can both reach mMediaPlayer through it.
		setMediaPlayerController(new MediaPlayerControlAdapter());
	}

	@Override
	protected void doPlayOrPause() {
		super.doPlayOrPause();
		// VideoView does not tell the bar of a pause.
		if (null != mMediaPlayer && !mMediaPlayer.isPlaying()) {
			onPause();
		}
	}

	/**
	 * Takes the same replay-or-toggle branch as the play buttons; onPauseBtnClick only forwards
	 * here.
	 */
	public void doPauseResume() {
		// 播放完成(状态5)时重新播放
		if (mVideoPlayer.getCurrentStatus() != VideoView.STATE_PLAYBACK_COMPLETED) {
			doPlayOrPause();
		} else {
			mVideoPlayer.replay();
		}
	}

	public void onPauseBtnClick() {
		doPauseResume();
	}

	public void setDefinition(String definition) {
		mDefinitionKey = definition;
		updateControls();
	}

	public void setMute() {
		// Mutes the device's whole music stream, not only this player, until surfaceDestroyed
		// unmutes it.
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		mMuted = true;
	}

	public void showLoadingView() {
		setLoadingVisibility(VISIBLE);
	}

	public void hideLoadingView() {
		setLoadingVisibility(GONE);
	}

	private void setLoadingVisibility(int visibility) {
		// Looked up on each call; when the layout has no such view, showing and hiding do nothing.
		View loadingView = findViewById(R.id.loading_view);
		if (null != loadingView) {
			loadingView.setVisibility(visibility);
		}
	}

	public void showProgressBar(boolean show) {
		mShowProgressBar = show;
		updateControls();
	}

	public void setPlayMode(int playMode) {
		mPlayMode = playMode;
		updateControls();
	}

	/**
	 * 0: the main video, 1: a video AD (no definition button), 2: a picture AD (the bar hidden).
	 */
	public void setDisplayMode(int displayMode) {
		// Mode 2 hides the bar first. Modes 1 and 2 both hide the definition button through
		// updateControls.
		mDisplayMode = displayMode;
		if (2 == displayMode) {
			hide();
		}
		updateControls();
	}

	/**
	 * Shows the controls that the play mode, display mode and progress bar setting allow, once
	 * the bar is built.
	 */
	private void updateControls() {
		// Before inflation this returns, keeping the stored settings for the call in
		// onAttachedToWindow.
		if (null == mSeekbar || null == mBtnDefinition) {
			return;
		}
		mSeekbar.setVisibility(mShowProgressBar ? VISIBLE : GONE);
		// Example: display mode 0 in any play mode but offline shows the button; display mode 1,
		// or PLAY_MODE_OFFLINE, hides it.
		boolean showDefinition = 0 == mDisplayMode && VideoView.PLAY_MODE_OFFLINE != mPlayMode;
		mBtnDefinition.setVisibility(showDefinition ? VISIBLE : GONE);
		findViewById(2131230736).setVisibility(VideoView.PLAY_MODE_ONLY_FULL == mPlayMode ? GONE : VISIBLE);
		// Without a key, the label from initVideoQualityView or from a popup choice stays.
		if (null == mDefinitionKey) {
			return;
		}
		// Tested in this order, so IOS_STANDARD gets the second label and never reaches the HD
		// test. A key with none of these endings keeps the current text.
		if (mDefinitionKey.endsWith("SMOOTH")) {
			mBtnDefinition.setText(2131099649);
		} else if (mDefinitionKey.endsWith("STANDARD")) {
			mBtnDefinition.setText(2131099650);
		} else if (mDefinitionKey.endsWith("HD")) {
			mBtnDefinition.setText(2131099651);
		}
	}

	@Override
	public void onStart() {
		// Playback start drops the loading view and shows the duration again after hideDuration.
		super.onStart();
		hideLoadingView();
		if (null != mTotalTime) {
			mTotalTime.setVisibility(VISIBLE);
		}
	}

	public void surfaceDestroyed() {
		// The bar is reset through onCompletion. It unmutes only if this bar muted, so a mute made
		// elsewhere is left alone.
		onCompletion();
		if (mMuted) {
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			mMuted = false;
		}
	}

	/**
	 * The duration text stays hidden until the next start.
	 */
	public void hideDuration() {
		if (null != mTotalTime) {
			mTotalTime.setVisibility(INVISIBLE);
		}
	}

	public void onError() {
		// An error shows the paused state without the loading view; onError1 does the same.
		hideLoadingView();
		onPause();
	}

	public void onError1() {
		onError();
	}

	public void onChangeVideo() {
		onChangeVideo(false);
	}

	public void onChangeVideo(boolean lastIsAD) {
		// Progress, buffer and both time labels go back to 00:00. The loading view then shows
		// until onStart hides it.
		onCompletion();
		if (null != mSeekbar) {
			mSeekbar.setProgress(0);
			mSeekbar.setSecondaryProgress(0);
			mCurrentTime.setText("00:00");
			mTotalTime.setText("00:00");
		}
		showLoadingView();
	}

	/**
	 * Lets the bar's buttons, seek bar, progress loop and definition popup drive a
	 * MediaPlayerControl.
	 */
	private class MediaPlayerControlAdapter implements BasePlayerController, FullScreenController {

		public void start() {
			mMediaPlayer.start();
		}

		public void pause() {
			mMediaPlayer.pause();
		}

		/**
		 * Replay is a plain start on this player.
		 */
		public void replay() {
			mMediaPlayer.start();
		}

		public int getDuration() {
			// A long beyond Integer.MAX_VALUE wraps when cast to int.
			return (int) mMediaPlayer.getDuration();
		}

		public int getCurrentPosition() {
			return (int) mMediaPlayer.getCurrentPosition();
		}

		public void seekTo(int pos) {
			mMediaPlayer.seekToPosition(pos);
		}

		public boolean isPlaying() {
			return mMediaPlayer.isPlaying();
		}

		public int getBufferPercentage() {
			return mMediaPlayer.getBufferPercentage();
		}

		public int getCurrentStatus() {
			return mMediaPlayer.getCurrentStatus();
		}

		public void onProgressChanged() {
			mMediaPlayer.onProgressChanged();
		}

		public void setRotateStatus(boolean isAutoRotateMode) {
			mMediaPlayer.setRotateStatus(isAutoRotateMode);
		}

		public void toSmallScreen() {
			// Works as a toggle: in PLAY_MODE_FULL it goes to mini screen, in any other mode to
			// full screen.
			if (VideoView.PLAY_MODE_FULL == mPlayMode) {
				mMediaPlayer.toMiniScreen();
			} else {
				mMediaPlayer.toFullScreen();
			}
		}

		public void changeDefinition(String definition) {
			// The popup label is turned back into the key the player takes and kept in
			// mDefinitionKey for updateControls.
			mDefinitionKey = mMediaPlayer.getDefinitionInfo().getDefinitionEN(mContext, definition);
			mMediaPlayer.changeDefinition(mDefinitionKey);
		}

		/**
		 * Empty: the newer player's definitions come from MediaPlayerControl.getDefinitionInfo()
		 * when the popup opens.
		 */
		public DefinitionInfo getDefinitionInfo() {
			// Returns a fresh DefinitionInfo on every call.
			return new DefinitionInfo();
		}
	}
}
