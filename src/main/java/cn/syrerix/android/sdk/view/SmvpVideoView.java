/*
 * Plays a video fetched by id from the client and switches between an inline control view and a
 * full-screen control view. initView inflates the layout and attaches the small controls.
 * playVideo fetches the rendition list asynchronously, and its success callback fills
 * mDefinitionMap, which getDefinitionInfo and changeDefinition read later. toFullScreen records
 * the root size that toSmallScreen restores, so it must run first. mRotateFromBtn decides whether
 * either transition forces the screen orientation.
 */
package cn.syrerix.android.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.syrerix.android.sdk.R;
import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.callback.SmvpJsonHttpResponseHandler;
import cn.syrerix.android.sdk.util.DefinitionInfo;
import cn.syrerix.android.sdk.util.SmvpLogger;
import cn.syrerix.android.sdk.util.Utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmvpVideoView extends BaseVideoView implements SmvpMediaControllView.PlayerController,
		FullScreenControlView.FullScreenController{
	private final String LOG_TAG = SmvpVideoView.class.getSimpleName();

	private FrameLayout mRoot;
	/**
	 * Written into the base class's mCurrentState before changeDefinition reloads the stream.
	 */
	private static final int STATE_PLAYING = 3;

	/**
	 * Size of mRoot captured on entering full screen and written back on leaving it; both stay 0
	 * until toFullScreen has run.
	 */
	private int mOriginWidth;
	private int mOriginHeight;

	private boolean isFullScreen = false;
	/**
	 * Set through setRotateStatus or by the back key; only when true do toFullScreen and
	 * toSmallScreen request landscape or portrait.
	 */
	private boolean mRotateFromBtn = false;

	private RelativeLayout mViewContainer;

	/**
	 * Rendition map that changeDefinition reads by keys such as IOS_HD; it is null until a
	 * playVideo fetch succeeds.
	 */
	private Map<String, String> mDefinitionMap;
	
	public SmvpVideoView(Context context) {
		this(context, null);
	}

	public SmvpVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public SmvpVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Failures are logged and swallowed, so an error part way leaves later fields such as
	 * mViewContainer unset.
	 */
	@Override
	protected void initView() {
		SmvpLogger.i(LOG_TAG, "initView++++++++++++++");
		try {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.smvp_video_view, this);
			mRoot = (FrameLayout) findViewById(R.id.video_root);
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.videoview_surface);
			surfaceView.getHolder().addCallback(mHolderCallback);
			// Push-buffer surfaces are what older Android versions need for the media player to
			// draw; newer versions pick the type automatically.
			surfaceView.getHolder().setType(
					SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceView.setOnClickListener(mOnClickListener);
			mViewContainer = (RelativeLayout) findViewById(R.id.media_control_view_container);
			// Needs mViewContainer from the line above, since the control view is added to it.
			attachControlView(false);
		} catch (Exception e) {
			SmvpLogger.w(LOG_TAG, "init view: ", e);
		}
	}

	/**
	 * Records the id and starts progress reporting before the request; the result arrives later in
	 * the handler, and autoStart decides whether start() follows a successful load.
	 */
	public void playVideo(SmvpClient client, final String videoId,
			final String definition, final boolean autoStart) {
		this.mVideoId = videoId;
		reportProgress();
		SmvpJsonHttpResponseHandler jsonHttpResponseHandler = new SmvpJsonHttpResponseHandler() {
			@Override
			public void onFailure(Throwable throwable) {
				SmvpLogger.w(SmvpVideoView.this.LOG_TAG,
						"download the video in M3U8 format failed: ", throwable);
				// Only this failure message is shown to the user; any other failure is only
				// logged.
				if ("NO_RENDITION_AVAILABLE".equals(throwable.getMessage())) {
					SmvpLogger.w(SmvpVideoView.this.LOG_TAG, mContext.getResources().getString(R.string.no_video_file));
					Toast.makeText(mContext,
							R.string.no_video_file, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					JSONArray videoArray = response.getJSONArray("entries");
					// Only the first entry is used; an empty array throws, is logged below and
					// nothing is played.
					JSONObject jsonObject = (JSONObject) videoArray.get(0);
					setPublisherId(jsonObject.getJSONArray("thumbnails"));
					JSONArray definitions = jsonObject
							.getJSONArray("renditions");
					mDefinitionMap = Utils.getDefinitionMap(definitions);
					String playUrl = Utils.getPlayUrl(definition,
									mDefinitionMap);
					playUrl(playUrl);
					if (autoStart) {
						start();
					}
				} catch (Exception e) {
					SmvpLogger.w(SmvpVideoView.this.LOG_TAG,
							"error occured when download the video in M3U8 format: ",
							e);
				}
			}
		};
		client.getVideoManager().jsonM3U8(videoId, jsonHttpResponseHandler);
	}

	/**
	 * Takes publisher_id from the first thumbnail; on a JSON error the id keeps its previous
	 * value.
	 */
	private void setPublisherId(JSONArray jsonArray){
		try {
			setPublisherId(jsonArray.getJSONObject(0).getString("publisher_id"));
		} catch (JSONException e) {
			SmvpLogger.w(LOG_TAG, "JSONException occurred while setPublisherId", e);
		}
	}
	
	/**
	 * Finds the current definition by reverse lookup of the playing URI in the map, so call it
	 * only after playVideo has loaded a stream.
	 */
	@Override
	public DefinitionInfo getDefinitionInfo() {
		DefinitionInfo definitionInfo = new DefinitionInfo();
		definitionInfo.mCurDefinition = Utils.getKey(mDefinitionMap,
				mUri.toString());
		definitionInfo.mDefinitionMap = mDefinitionMap;
		return definitionInfo;
	}

	@Override
	public void toFullScreen() {
		SmvpLogger.w(LOG_TAG, "toFullScreen=========================");
		// Saved before the layout params change so toSmallScreen can restore the inline size.
		mOriginWidth = mRoot.getWidth();
		mOriginHeight = mRoot.getHeight();
		// mContext must be an Activity, because the window flags and orientation belong to it.
		Activity curActivity = (Activity) mContext;
		if (mRotateFromBtn) {
			curActivity
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		attachControlView(true);
		WindowManager.LayoutParams attr = curActivity.getWindow().getAttributes();
		// FLAG_FULLSCREEN hides the status bar, and FLAG_LAYOUT_NO_LIMITS below lets the window
		// extend past the screen decorations.
		attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		curActivity.getWindow().setAttributes(attr);
		curActivity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		DisplayMetrics dm = new DisplayMetrics();
		curActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams params = this.getLayoutParams();
		// Fill the whole display in raw pixels, e.g. 1920x1080 on a landscape 1080p screen. Landscape
		// just requested is not in the metrics yet, so the longer side is then the width.
		params.width = mRotateFromBtn ? Math.max(dm.widthPixels, dm.heightPixels) : dm.widthPixels;
		params.height = mRotateFromBtn ? Math.min(dm.widthPixels, dm.heightPixels) : dm.heightPixels;
		this.setLayoutParams(params);
		// Taking focus lets onKeyDown receive the back key while in full screen.
		setFocusableInTouchMode(true);
		setFocusable(true);
		requestFocus();
		isFullScreen = true;
		mControllView.updateRotateStatus(false, 2000);
	}

	@Override
	public void toSmallScreen() {
		Activity curActivity = (Activity) mContext;
		SmvpLogger.i(LOG_TAG, "mRotateFromBtn=" + mRotateFromBtn);
		// Leaving through the back key sets this flag first, so that path always restores
		// portrait.
		if (mRotateFromBtn) {
			SmvpLogger.i(LOG_TAG, "setRequestedOrientation SCREEN_ORIENTATION_PORTRAIT=");
			curActivity
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		attachControlView(false);
		WindowManager.LayoutParams attr = curActivity.getWindow().getAttributes();
		attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		curActivity.getWindow().setAttributes(attr);
		curActivity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		ViewGroup.LayoutParams params = this.getLayoutParams();
		// Restores the size recorded by toFullScreen; without a prior toFullScreen both values are
		// 0.
		params.width = mOriginWidth;
		params.height = mOriginHeight;
		this.setLayoutParams(params);
		isFullScreen = false;
		mControllView.updateRotateStatus(false, 2000);
	}

	@Override
	public void setRotateStatus(boolean isFromBtn) {
		this.mRotateFromBtn = isFromBtn;
	}

	/**
	 * Maps the localized label to a rendition key, so any label other than smooth or standard
	 * selects IOS_HD. If a player exists, its position is kept in mSeekWhenPrepared (e.g. 42000 ms
	 * at 42 s). The player is then stopped if playing, reset, released and nulled, and playUrl
	 * builds a new one for the chosen URL.
	 */
	@Override
	public void changeDefinition(String definition) {
		try {
			mControllView.hide();
			SmvpLogger.i(LOG_TAG, "changeDefinition++++++++++++++");
			String key;
			if (definition.equals(mContext.getResources().getString(R.string.smooth))) {
				key = "IOS_SMOOTH";
			} else if (definition.equals(mContext.getResources().getString(R.string.standard))) {
				key = "IOS_STANDARD";
			} else {
				key = "IOS_HD";
			}
			String playUrl = mDefinitionMap.get(key);
			SmvpLogger.w(LOG_TAG, "playUrl=" + playUrl);
			mCurrentState = STATE_PLAYING;
			if (null == mMediaPlayer) {
				playUrl(playUrl);
			} else {
				mUri = Uri.parse(playUrl);
				mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
				SmvpLogger.w(LOG_TAG, "mSeekWhenPrepared=" + mSeekWhenPrepared);
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
					SmvpLogger.w(LOG_TAG, "mMediaPlayer.stop()");
				}
				mMediaPlayer.reset();
				mMediaPlayer.release();
				// Cleared so the released player is never touched again and playUrl starts fresh.
				mMediaPlayer = null;
				playUrl(playUrl);
			}
		} catch (Exception e) {
			SmvpLogger.w(LOG_TAG, "changeUrl exception: ", e);
		}

	}

	/**
	 * Replaces the current control view with a new full-screen or small one and wires it back to
	 * this view as controller. When switching to small, an open popup of the current control is
	 * dismissed first. The cast assumes that control is the full-screen kind whenever this runs
	 * with false after initView.
	 */
	private void attachControlView(boolean fullScreen) {
		if (null != mControllView && !fullScreen) {
			PopupWindow popupWindow = ((FullScreenControlView) mControllView).getPopupWindow();
			if (null != popupWindow && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
		mViewContainer.removeView(mControllView);
		if (fullScreen) {
			SmvpLogger.i(LOG_TAG, "new FullScreenControlView");
			mControllView = new FullScreenControlView(mContext);
		} else {
			SmvpLogger.i(LOG_TAG, "new SmvpMediaControllView");
			mControllView = new SmvpMediaControllView(mContext);
		}
		// Each swap builds a fresh control, so its progress display is refreshed from this view
		// right away.
		mControllView.setMediaPlayerController(SmvpVideoView.this);
		mControllView.updateProgress();
		mControllView.setFocusable(true);
		mControllView.setFocusableInTouchMode(true);
		mControllView.requestFocus();
		mViewContainer.addView(mControllView);
		requestLayout();
		invalidate();
	}
	
	public boolean rotatedFromBtn() {
		return this.mRotateFromBtn;
	}
	
	public boolean isFullScreen(){
		return this.isFullScreen;
	}

	/**
	 * In full screen the back key is always consumed. The first press closes an open popup, and
	 * the next press returns to small screen with portrait forced. Other keys, or any key outside
	 * full screen, go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		SmvpLogger.w(LOG_TAG, "onKeyDown,keycode=" + keyCode);
		if(KeyEvent.KEYCODE_BACK == keyCode && isFullScreen){
			PopupWindow popupWindow = ((FullScreenControlView) mControllView).getPopupWindow();
			if(null != popupWindow && popupWindow.isShowing()){
				popupWindow.dismiss();
			} else {
				this.mRotateFromBtn = true;
				toSmallScreen();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void setPublisherId(String publisherId) {
		this.mPublisherId = publisherId;
	}
}
