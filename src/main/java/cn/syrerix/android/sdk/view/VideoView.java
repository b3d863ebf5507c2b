/*
 * Plays a list of videos, first any AD clips and then the main video, through an IjkMediaPlayer
 * drawn on a SurfaceView, with a control overlay and picture ADs shown over it. For online play,
 * playVideo asks the VideoManager for the player settings, builds an ADManager, waits for the
 * video ADs and then asks for the play info, which fills mVideoList and mPlayingUrl. start then
 * shows any pre-roll picture AD and goes on to startVideo and playUrl, which routes the URL
 * through the local HTTP server, and to openVideo, which makes the player once a surface exists.
 * Player callbacks and surface callbacks move mCurrentState toward mTargetState, and
 * mSeekWhenPrepared carries a pending position across reopenings. At each completion the next list
 * entry plays, or the list rewinds and an optional post-roll picture AD shows.
 */
package cn.syrerix.android.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.syrerix.android.sdk.R;
import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.VideoManager;
import cn.syrerix.android.sdk.callback.ResponseListener;
import cn.syrerix.android.sdk.httpserver.LocalHttpServer;
import cn.syrerix.android.sdk.impl.ADManager;
import cn.syrerix.android.sdk.impl.DownloadData;
import cn.syrerix.android.sdk.impl.PlayerProperty;
import cn.syrerix.android.sdk.impl.TransCodingInformation;
import cn.syrerix.android.sdk.impl.WebViewActivity;
import cn.syrerix.android.sdk.util.Logger;
import cn.syrerix.android.sdk.util.Utils;
import cn.syrerix.android.sdk.util.Video;
import cn.syrerix.android.sdk.util.VideoList;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.option.AvFourCC;
import tv.danmaku.ijk.media.player.option.format.AvFormatOption_HttpDetectRangeSupport;

/**
 * Playing video.
 */
public class VideoView extends FrameLayout implements FullScreenControlView.MediaPlayerControl {

    private final String LOG_TAG = VideoView.class.getSimpleName();
    /**
     * mCurrentState holds one of these codes for where the player is now, and mTargetState holds
     * the one asked for. Callbacks that arrive later, such as onPrepared and surfaceChanged, read
     * the target to finish a start that was asked for earlier.
     */
    protected final static int STATE_ERROR = -1;
    private final static int STATE_IDLE = 0;
    private final static int STATE_PREPARING = 1;
    private final static int STATE_PREPARED = 2;
    private final static int STATE_PLAYING = 3;
    // Normal pause
    protected final static int STATE_PAUSED = 4;
    protected final static int STATE_PLAYBACK_COMPLETED = 5;
    // UI too long and to pause("hold state")
    private final static int STATE_SUSPEND = 6;
    // To continue from hold state
    private final static int STATE_RESUME = 7;
    private final static int STATE_SUSPEND_UNSUPPORTED = 8;

    /**
     * Cached duration in milliseconds, or -1 when not yet known. getDuration fills it on first
     * use, and openVideo and handleCompletion set it back to -1 so a new source gets its own
     * value.
     */
    private long mDuration = -1;
    /**
     * Last percent from the buffering callback. openVideo sets it back to 0 for each new player.
     */
    private int mCurrentBufferPercentage;
    /**
     * Set when openVideo runs before a surface exists. surfaceCreated checks it and opens the
     * video once the holder arrives.
     */
    private boolean isNeedOpenVideo = false;

    /**
     * Optional view from setMediaBufferingIndicator. When set, the info listener shows and hides
     * it in place of the control view's loading view.
     */
    private View mMediaBufferingIndicator;

    /**
     * Stays null until the online playVideo sets it, so the progress reports check it first. init
     * builds its placeholder ADManager while it is still null, and initPlayer builds a new one
     * after it is set.
     */
    private VideoManager mVideoManager;

    private int mCurrentState;
    /**
     * Position in milliseconds to seek to once the player reaches a playback state. seekTo stores
     * it there when the player is not ready, surfaceDestroyed saves the current position into it,
     * and a seek made on a ready player clears it to 0.
     */
    private long mSeekWhenPrepared = 0;
    private Context mContext;
    private FullScreenControlView mControlView;

    /**
     * Only one player exists at a time. openVideo releases the old one before it makes a new one,
     * and release sets this field to null.
     */
    private IjkMediaPlayer mMediaPlayer = null;
    /**
     * Shared server from SmvpClient. playUrl maps each playing URL to its local form through it,
     * and openVideo hands it the current Video before the player asks for data.
     */
    private LocalHttpServer mLocalHttpServer;
    private FrameLayout mRoot;

    /**
     * When true, toFullScreen and toMiniScreen also force the screen orientation. The back key in
     * full screen sets it, and setRotateStatus sets it from outside.
     */
    private boolean mRotateFromBtn = false;
    private PlayerProperty mPlayerProperty;
    /**
     * Only toFullScreen and toMiniScreen change this field. setPlayMode passes a mode to the
     * control view but leaves this field as it is.
     */
    private int mPlayMode = PLAY_MODE_MINI;
    public static final int PLAY_MODE_FULL = 0;
    public static final int PLAY_MODE_MINI = 1;
    public static final int PLAY_MODE_OFFLINE = 2;
    public static final int PLAY_MODE_ONLY_FULL = 3;
    /**
     * Size of the root frame saved by toFullScreen so that toMiniScreen can restore it. If
     * toMiniScreen runs first, it applies 0 for both.
     */
    private int mOriginWidth;
    private int mOriginHeight;
    private int mTargetState;

    /**
     * Video size reported by the player, 0 until known. It is compared with the surface size to
     * decide when playback may start.
     */
    protected int mVideoWidth;
    protected int mVideoHeight;
    /**
     * Surface size from the last surfaceChanged, compared with the video size in onPrepared and
     * surfaceChanged.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Starts at -10 so that a first report at 0% passes the step-of-10 check in
     * reportProgress(int). handleCompletion and changeVideo set it back to this value.
     */
    private int mLastReportProgress = -10;

    private AutoSurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * URL of the current list entry. playUrl replaces it with the local-server form, and
     * startVideo sends URLs that already start with the loopback address straight to openVideo.
     */
    private String mPlayingUrl;
    private ADManager mADManager;
    /**
     * Ordered list of AD clips followed by the main video. next() moves to the next entry and
     * returns it, and isPlayingAD tells whether the current entry is an AD.
     */
    private VideoList mVideoList;
    /**
     * Listeners supplied through the setters below. The internal listeners update this view's
     * state first and then forward to these.
     */
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    /**
     * Overlay for picture ADs before, during a pause of, and after the video. It stays hidden
     * until an AD is shown.
     */
    private ImageADView mADView;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        // Passes -1 as defStyle, so the three-argument constructor does all the set-up.
        this(context, attrs, -1);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor preview, init is skipped because it starts a server, inflates views
        // and casts the context.
        if (isInEditMode()) {
            return;
        }
        init(context);
    }

    /**
     * Order matters here. The layout must be inflated by initSurfaceView before the control view
     * and AD view can be found by id. The list and a placeholder ADManager are created first so
     * that start and hasAD work before initPlayer replaces the manager.
     */
    private void init(Context context) {
        mContext = context;
        mVideoWidth = 0;
        mVideoHeight = 0;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
        mVideoList = new VideoList();
        mADManager = new ADManager(context, null, mVideoManager);
        startLocalServer();
        initSurfaceView();
        initControlView();
        initADView();
        // When the view sits in an Activity, the hardware volume keys adjust the music stream that
        // the video plays on.
        if (mContext instanceof Activity) {
            ((Activity) mContext).setVolumeControlStream(
                    AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Reuses the shared local server and starts it only if it is not already running. Any
     * exception is only logged, so the view is still built.
     */
    private void startLocalServer() {
        try {
            mLocalHttpServer = SmvpClient.getLocalHttpServer();
            if (!mLocalHttpServer.isAlive()) {
                mLocalHttpServer.start();
            }
        } catch (Exception e) {
            Logger.i(LOG_TAG, "Start LocalHttpServer Exception:", e);
        }
    }

    /**
     * Inflates the video_view layout into this frame. That layout must provide the root,
     * surface_view, control_view and ad_view ids that are looked up here and in the next methods.
     */
    private void initSurfaceView() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.video_view, this);
            mRoot = (FrameLayout) findViewById(R.id.root);
            mSurfaceView = (AutoSurfaceView) findViewById(R.id.surface_view);

            mSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
            // This callback drives opening, resuming and releasing the player as the surface comes
            // and goes.
            mSurfaceView.getHolder().addCallback(mHolderCallback);
            mSurfaceView.setVideoView(this);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "init view: ", e);
        }
    }

    /**
     * The control view gets this view as its MediaPlayerControl, so its buttons call start, pause
     * and seekTo here.
     */
    private void initControlView() {
        mControlView = (FullScreenControlView) findViewById(R.id.control_view);
        mControlView.setMediaPlayer(this);
        mControlView.setFocusable(true);
        mControlView.setFocusableInTouchMode(true);
        mControlView.requestFocus();
        // Only tells the control view to use mini mode. mPlayMode already starts as
        // PLAY_MODE_MINI.
        setPlayMode(PLAY_MODE_MINI);
    }

    private void initADView() {
        mADView = (ImageADView) findViewById(R.id.ad_view);
        mADView.setVisibility(View.INVISIBLE);
    }

    /**
     * Play video by information
     *
     * @param videoManager VideoManager instance
     * @param videoId      Id of the video to be played
     * @param playerId     Id of the player use for playing video
     * @param definition   Video definition
     */
    public void playVideo(VideoManager videoManager, String videoId,
            String playerId, String definition) {
        // Does not play anything at once. It starts the asynchronous chain of initPlayer, then the
        // AD wait, then getPlayUrl, and playback begins only if the player settings ask for
        // autoplay or the user presses play. Exceptions are logged.
        try {
            mVideoManager = videoManager;
            mControlView.setDefinition(definition);
            initPlayer(playerId, videoId, definition);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception occurred while playing video", e);
        }
    }

    /**
     * Play video by the information stored in SDcard
     *
     * @param downloadData the data of the video to be played
     * @param autoStart    true: start playing video immediately. otherwize false
     */
    public void playVideo(DownloadData downloadData, boolean autoStart) {
        // Offline play builds a TransCodingInformation holding one definition taken from the
        // download record. The list then holds just the local m3u8 file and no AD clips.
        File m3u8File = downloadData.getM3u8File();
        if (m3u8File.exists() && m3u8File.isFile()) {
            TransCodingInformation ti = new TransCodingInformation();
            ti.setTitle(downloadData.getTitle());
            TransCodingInformation.DefinitionUtil item = new TransCodingInformation.DefinitionUtil(
                    downloadData.getDefinition(),
                    downloadData.getDownloadUrl(), downloadData.getRenditionId());
            ArrayList<TransCodingInformation.DefinitionUtil> list = new ArrayList<TransCodingInformation.DefinitionUtil>(1);
            list.add(item);
            ti.setDefinitionList(list);
            ti.setCurrentDefinition(downloadData.getDefinition());
            ti.setPublisherId(downloadData.getPublisherId());
            ti.setEntryId(downloadData.getVideoId());
            Video video = new Video(ti);
            video.setPlayingUrl(m3u8File.getAbsolutePath());
            video.setRenditionIdForOffLine(downloadData.getRenditionId());
            initVideoList(video, false);
            // next() selects the only entry. Its path does not start with the loopback address, so
            // startVideo passes it through playUrl to be served locally.
            mPlayingUrl = mVideoList.next().getPlayingUrl();
            // Reports that the video is being played. Offline, mVideoManager is only set if an
            // online playVideo ran earlier, and otherwise the report is skipped.
            reportProgress();
            if (null != mControlView) {
                mControlView.setDefinition(ti.getCurrentDefinition());
                mControlView.setEnabled(true);
                if (autoStart) {
                    // autoStart goes through the control view's pause and resume handler, so its
                    // buttons match the state, instead of calling start directly.
                    mControlView.doPauseResume();
                }
            }
        } else {
            // A missing path, or a path that is not a regular file, is only logged and nothing is
            // set up.
            Logger.w(LOG_TAG, "The video path error");
            return;
        }
    }

    /**
     * Fetches the player settings JSON and parses it into a PlayerProperty. It then applies mute,
     * builds the ADManager with the player's own ADs, and asks for the play URL only after the
     * video ADs are ready.
     */
    private void initPlayer(String playerId, final String videoId, final String definition) {
        mVideoManager.getPlayer(playerId, new ResponseListener() {
            @Override
            public void onSuccess(String content) {
                try {
                    // Turns an empty logo_overlay string into an empty JSON object before Gson
                    // parses the text, so that Gson meets an object there and not an empty string.
                    content = checkPlayerProperty(content);
                    Gson gson = new Gson();
                    mPlayerProperty = gson
                            .fromJson(content, PlayerProperty.class);
                    if (mPlayerProperty.isMuted()) {
                        mControlView.setMute();
                    }
                    // Replaces the placeholder ADManager made in init, which had no ADs and no
                    // VideoManager.
                    mADManager = new ADManager(mContext,
                            mPlayerProperty.getOwnADs(), mVideoManager);
                    // The play info is asked for once the video ADs have answered, so that the
                    // list the video is played with holds them.
                    mADManager.whenVideoADsReady(new Runnable() {
                        @Override
                        public void run() {
                            getPlayUrl(videoId, definition, mPlayerProperty.isAutoPlay());
                        }
                    });
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "InitPlayer Exception", e);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // On failure the error is only logged. No URL is set, so start later finds an
                // empty URL.
                Logger.e(LOG_TAG, "Failed to initialize the player", error);
            }
        });
    }

    /**
     * Make sure the 'logo_overlay' is not empty
     */
    private String checkPlayerProperty(String content) throws JSONException {
        // Example: {"logo_overlay":""} becomes {"logo_overlay":{}}. A missing key or a non-empty
        // value is left as it is. The text is rebuilt through JSONObject, so key order may change.
        JSONObject jsonObj = new JSONObject(content);
        if (jsonObj.has("logo_overlay")) {
            if (TextUtils.isEmpty(jsonObj.getString("logo_overlay"))) {
                jsonObj.put("logo_overlay", new JSONObject());
            }
        }
        return jsonObj.toString();
    }

    /**
     * Asks the VideoManager for the video's JSON. On success it builds a Video with the URL for
     * the chosen definition, rebuilds the list with the AD clips ahead of it, selects the first
     * entry, enables the controls and reports the play. If autoPlay is true it also starts through
     * the control view.
     */
    private void getPlayUrl(String videoId, final String definition,
                            final boolean autoPlay) {
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onSuccess(String content) {
                try {
                    // A response that arrives while this view is not shown is dropped, and the
                    // list keeps its previous entries.
                    if (!VideoView.this.isShown()) {
                        return;
                    }
                    TransCodingInformation ti = Utils
                            .parseTIFromJson(content);

                    Video video = new Video(ti);
                    video.setPlayingUrl(ti.getUrl(definition));
                    initVideoList(video, true);
                    // Selects the first list entry. When AD clips were added, this is an AD URL,
                    // so the ADs play before the main video.
                    mPlayingUrl = mVideoList.next().getPlayingUrl();
                    if (mControlView != null) {
                        mControlView.setEnabled(true);
                    }
                    reportProgress();
                    if (autoPlay && mControlView != null) {
                        mControlView.doPauseResume();
                    }
                } catch (Exception e) {
                    Logger.w(LOG_TAG, "error occurred when play the video: ", e);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Errors from the server go to onError, which reads the message as JSON to pick a
                // prompt.
                VideoView.this.onError(error);
            }
        };
        mVideoManager.json(videoId, listener);

    }

    /**
     * Rewrites the current URL into its local-server form, stores the result back into
     * mPlayingUrl, then opens the player and asks for a new layout. Any exception is logged.
     */
    private void playUrl() {
        try {
            mCurrentState = STATE_PREPARING;
            if (mPlayingUrl == null || TextUtils.isEmpty(mPlayingUrl)) {
                Toast.makeText(mContext, R.string.no_available_url,
                        Toast.LENGTH_SHORT).show();
                Logger.w(LOG_TAG, "video url can't be empty or null.");
                return;
            }
            mPlayingUrl = mLocalHttpServer.getLocalUrl(mPlayingUrl);
            // Binds the control view to this view again before the new player opens.
            mControlView.setMediaPlayer(this);
            openVideo();
            requestLayout();
            invalidate();
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Exception occurred while play the video:", e);
        }

    }

    /**
     * Defers when there is no surface yet, because setDisplay needs a holder. Otherwise it asks
     * other music to pause, releases the old player, then builds, configures and wires a new
     * IjkMediaPlayer and prepares it asynchronously. mPreparedListener continues the work.
     */
    private void openVideo() {
        if (mSurfaceHolder == null) {
            isNeedOpenVideo = true;
            return;
        } else {
            isNeedOpenVideo = false;
        }

        if (mPlayingUrl == null) {
            Logger.i(LOG_TAG, "mPlayingUrl == null");
            return;
        }

        // Sends the stock music service command broadcast to pause, so other audio does not play
        // over the video.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        mContext.sendBroadcast(i);

        // release(false) keeps mTargetState, so a start asked for before this reopening still runs
        // in onPrepared.
        release(false);
        try {
            mDuration = -1;
            mCurrentBufferPercentage = 0;
            // The local server must know the current Video before the player starts requesting the
            // URL from it.
            mLocalHttpServer.setVideo(mVideoList.getCurrentVideo());
            mMediaPlayer = new IjkMediaPlayer();

            // These player options are set before setDataSource and prepareAsync so they apply to
            // this source. They turn off HTTP range detection, use a 32-bit overlay format, and
            // set a codec option and a frame-drop level.
            mMediaPlayer
                    .setAvOption(AvFormatOption_HttpDetectRangeSupport.Disable);
            mMediaPlayer
                    .setOverlayFormat(AvFourCC.SDL_FCC_RV32);

            mMediaPlayer
                    .setAvCodecOption("skip_loop_filter", "48");

            mMediaPlayer.setFrameDrop(12);

            // Each internal listener updates this view's state and then forwards to the matching
            // client listener, if one is set.
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);

            mMediaPlayer.setDataSource(mPlayingUrl);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns at once, and start waits for onPrepared.
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException ex) {
            Logger.e(LOG_TAG, "Unable to open content: "
                    + mPlayingUrl, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer,
                    IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException ex) {
            Logger.e(LOG_TAG, "Unable to open content: "
                    + mPlayingUrl, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer,
                    IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    /**
     * On create, the callback registers the screen receiver, stores the holder, and resumes or
     * opens. On change, it rebinds the display and may start. On destroy, it saves the position,
     * pauses and releases, so playback follows the surface's life.
     */
    private SurfaceHolder.Callback mHolderCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.i(LOG_TAG, "surfaceCreated");
            registerReceiver();
            mSurfaceHolder = holder;
            // The resume path needs both a suspended player and a pending resume. Otherwise an AD
            // entry is always reopened on a new surface, while the main video reopens only if
            // openVideo was deferred.
            if (mMediaPlayer != null && mCurrentState == STATE_SUSPEND
                    && mTargetState == STATE_RESUME) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
                resume();
            } else {
                if (mVideoList.isPlayingAD() || isNeedOpenVideo) {
                    openVideo();
                }
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w,
                                   int h) {
            try {
                Logger.i(LOG_TAG, "surfaceChanged");
                mSurfaceHolder = holder;
                if (null != mMediaPlayer) {
                    mMediaPlayer.setDisplay(mSurfaceHolder);
                }
                mSurfaceWidth = w;
                mSurfaceHeight = h;
                // Starts only when the target is PLAYING and the surface has taken the video size.
                // Example: a 640x360 video makes onVideoSizeChanged call setFixedSize(640, 360),
                // then surfaceChanged arrives with w=640 and h=360, so hasValidSize is true and
                // the player starts.
                boolean isValidState = (mTargetState == STATE_PLAYING);
                boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
                if (mMediaPlayer != null && isValidState && hasValidSize) {
                    // A pending seek is applied before start so playback begins at the saved
                    // position.
                    if (mSeekWhenPrepared != 0) {
                        seekTo(mSeekWhenPrepared);
                    }
                    start();
                    if (mControlView != null) {
                        if (mControlView.isShowing()) {
                            mControlView.hide();
                        } else {
                            mControlView.show();
                        }
                    }

                }
            } catch (Exception e) {
                Logger.w(LOG_TAG, "surfaceChanged", e);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.i(LOG_TAG, "surfaceDestroyed");
            // Pairs with the registerReceiver call in surfaceCreated.
            unregisterReceiver();
            if (mMediaPlayer != null) {
                // The position is saved first, because release below drops the player, after which
                // getCurrentPosition returns 0.
                mSeekWhenPrepared = getCurrentPosition();
            }
            // The holder is cleared before pause, so pause does not show a pause AD for a surface
            // that is going away.
            mSurfaceHolder = null;
            if (mControlView != null) {
                mControlView.hide();
                mControlView.surfaceDestroyed();
                mControlView.hideDuration();
            }
            pause();
            // A suspended player is kept so it can resume on the next surface. Any other player is
            // released and the target cleared.
            if (mCurrentState != STATE_SUSPEND) {
                release(true);
            }
        }
    };

    /**
     * Resets and releases the native player, drops the reference and returns the state to IDLE.
     * The target state is cleared only when asked. With no player it changes nothing, the states
     * included.
     */
    private void release(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    /**
     * Reads the size from the player, not from the arguments. A non-zero size is set as the
     * holder's fixed size, which leads to a surfaceChanged with matching dimensions where playback
     * can start.
     */
    private IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
                                       int sar_num, int sar_den) {
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
                requestLayout();
            }
        }
    };

    /**
     * Marks the player PREPARED and calls the client listener first, then records the size,
     * applies any pending seek, and starts if the target is PLAYING and the surface already
     * matches the video size.
     */
    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mCurrentState = STATE_PREPARED;

            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mMediaPlayer);
            }
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();

            // A copy is kept because seekTo clears mSeekWhenPrepared. The copy still shows below
            // whether a seek took place.
            long seekToPosition = mSeekWhenPrepared;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
                // If the surface has not yet taken the video size, start is left to
                // surfaceChanged, which fires after setFixedSize.
                if (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight) {
                    if (mTargetState == STATE_PLAYING) {
                        start();
                        if (mControlView != null) {
                            mControlView.show();
                        }
                    } else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0)) {
                        if (mControlView != null) {
                            mControlView.show(0);
                        }
                    }
                }
            } else {
                // When the player reports no size, start is not held back waiting for a matching
                // surface.
                if (mTargetState == STATE_PLAYING) {
                    start();
                }
            }
        }
    };

    private IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Treats an end with more than 5000 ms left as a failure. Example: with getDuration at
            // 61500 (60000 plus 1500 padding) and the position at 50000, the gap of 11500 makes it
            // an error. At position 59000, the gap of 2500 counts as a normal end.
            if (getDuration() - getCurrentPosition() > 5000) {
                //If the interim play more than 5 seconds, we think an error has occurred.
                mCurrentState = STATE_ERROR;
                mTargetState = STATE_PAUSED;
                if (mControlView != null) {
                    mControlView.onError1();
                    mControlView.show();
                }
                return;
            }
            // Passes the step check only when the last report was between 0 and 90. Example: last
            // 90 gives a step of 10, so 100 is sent. A first report of -10 gives a step of 110, so
            // nothing is sent. AD entries are never reported.
            reportProgress(100);
            // A further list entry, such as the main video after an AD clip, plays through
            // changeVideo. At the end of the list, an optional post-roll picture AD shows before
            // handleCompletion.
            if (mVideoList.hasNext()) {
                changeVideo();
            } else {
                // 2: post-roll picture AD
                if (mADManager.hasAD(ADManager.POSITION_POST)) {
                    showPictureAD(ADManager.POSITION_POST, new ImageADView.ADCompletionListener() {

                        @Override
                        public void onADCompletion() {
                            handleCompletion();
                        }
                    });
                } else {
                    handleCompletion();
                }
            }
        }
    };

    /**
     * Clears the pre-roll flag so the picture AD shows again on the next start. It then rewinds
     * the list and selects its first entry, so a replay begins with the AD clips again. With
     * looping on, the control view restarts playback. Otherwise both states become
     * PLAYBACK_COMPLETED, which makes startVideo reopen from scratch.
     */
    private void handleCompletion() {
        mADManager.setPicPreADPlayed(false);
        mADView.reset();
        release(false);
        //play the next list
        mVideoList.reset();
        mPlayingUrl = mVideoList.next().getPlayingUrl();
        if (mPlayerProperty != null && mPlayerProperty.isLoop()) {
            if (mControlView != null) {
                mControlView.show();
                mControlView.doPauseResume();
            }
        } else {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mControlView != null) {
                mControlView.onCompletion();
                mControlView.show();
            }
        }
        mDuration = -1;
        mLastReportProgress = -10;
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mMediaPlayer);
        }
    }

    /**
     * Moves both states to ERROR, hides the controls and releases the player with its target
     * cleared. A client listener that returns true handles the error itself. Otherwise a dialog
     * appears if the view is attached to a window, and its OK button forwards to the completion
     * listener. The method returns true in every case.
     */
    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            Logger.w(LOG_TAG, "OnErrorListener--->OnError: " + framework_err
                    + "," + impl_err);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mControlView != null) {
                mControlView.hide();
            }
            release(true);
            if (mOnErrorListener != null) {
                if (mOnErrorListener
                        .onError(mMediaPlayer, framework_err, impl_err)) {
                    return true;
                }
            }

            if (getWindowToken() != null) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.prompt)
                        .setMessage(R.string.error_can_not_play)
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        if (mOnCompletionListener != null) {
                                            mOnCompletionListener
                                                    .onCompletion(mMediaPlayer);
                                        }
                                    }
                                }).setCancelable(false).show();
            }
            return true;
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            // getBufferPercentage returns this value while a player exists.
            mCurrentBufferPercentage = percent;

            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };

    private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            Logger.i(LOG_TAG, "mInfoListener ");
            // A client info listener takes over all info events, and the buffering indicator
            // handling below is then skipped.
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(mp, what, extra);
            } else if (mMediaPlayer != null) {
                if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // Buffering that starts while the user drags the seek bar is ignored, so the
                    // loading view does not flash during the seek.
                    if (mControlView != null && mControlView.isDragging()) {
                        return true;
                    }
                    if (mMediaBufferingIndicator != null) {
                        mMediaBufferingIndicator.setVisibility(View.VISIBLE);
                    } else if (mControlView != null) {
                        mControlView.showLoadingView();
                    }
                } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (mControlView != null) {
                        // The end of buffering also calls the control view's onStart, so it
                        // returns to its playing look.
                        mControlView.onStart();
                    }

                    if (mMediaBufferingIndicator != null) {
                        mMediaBufferingIndicator.setVisibility(View.GONE);
                    } else if (mControlView != null) {
                        mControlView.hideLoadingView();
                    }
                }
            }
            return true;
        }
    };

    private IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(mp);
            }
        }
    };

    /**
     * True once the player is prepared and not idle, preparing or in error. It guards every call
     * that needs a loaded source, such as seeking, pausing and reading the duration or position.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
    }

    /**
     * Shows the pre-roll picture AD first when one exists and has not yet played. Its completion
     * marks it played and then calls startVideo. Exceptions are logged.
     */
    public void start() {
        try {
            // 0: pre-roll picture AD
            if (mADManager.hasAD(ADManager.POSITION_PRE) && !mADManager.isPreADPlayed()) {
                playWithAD();
            } else {
                startVideo();
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "start Exception", e);
        }
    }

    /**
     * Sets the control view's display mode to 1 for an AD clip and 0 for the main video, then acts
     * on the current state. IDLE or PLAYBACK_COMPLETED opens the URL, a playback state resumes the
     * player, and ERROR reopens from position 0. In PREPARING nothing runs here, and the target
     * set below lets onPrepared start the player.
     */
    private void startVideo() {
        if (mControlView != null && !isInPlaybackState()) {
            mControlView.showLoadingView();
        }
        if (mVideoList.isPlayingAD()) {
            if (mControlView != null) {
                mControlView.setDisplayMode(1);
            }
        } else {
            if (mControlView != null) {
                mControlView.setDisplayMode(0);
            }
            if (mADView.isShown()) {
                hideADView();
            }
        }

        if (mCurrentState == STATE_IDLE
                || mCurrentState == STATE_PLAYBACK_COMPLETED) {
            if (TextUtils.isEmpty(mPlayingUrl)) {
                Logger.e(LOG_TAG, "The playing url can not be null");
                return;
            }
            // A URL already rewritten to the loopback address by an earlier playUrl is opened
            // directly, so it is not mapped through the local server a second time.
            if (mPlayingUrl.startsWith("http://127.0.0.1")) {
                Logger.i(LOG_TAG, "startVideo1 ,openVideo");
                openVideo();
            } else {
                Logger.i(LOG_TAG, "startVideo2 ,playUrl");
                playUrl();
            }
        } else if (isInPlaybackState()) {
            play();
        } else if (mCurrentState == STATE_ERROR) {
            Logger.i(LOG_TAG, "startVideo4 ,replay");
            replay(0);
        }
        // The target is set last so that onPrepared or surfaceChanged starts the player once it is
        // ready. An empty URL returns earlier and leaves the target unchanged.
        mTargetState = STATE_PLAYING;
    }

    /**
     * Returns quietly when no player exists. Otherwise it starts the native player, marks it
     * PLAYING and tells the control view.
     */
    private void play() {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.start();
        mCurrentState = STATE_PLAYING;
        if (mControlView != null) {
            mControlView.onStart();
        }
    }

    private void playWithAD() {
        showPictureAD(ADManager.POSITION_PRE, new ImageADView.ADCompletionListener() {
            @Override
            public void onADCompletion() {
                mADManager.setPicPreADPlayed(true);
                startVideo();
            }
        });
    }

    /**
     * Stores the position for onPrepared, sets the target to PLAYING and reopens the source.
     * onPrepared then seeks and starts.
     */
    private void replay(long fromPosition) {
        if (mControlView != null) {
            mControlView.showLoadingView();
        }
        mSeekWhenPrepared = fromPosition;
        mTargetState = STATE_PLAYING;
        openVideo();
    }

    /**
     * Pauses only a player that is really playing. The pause picture AD shows only while a surface
     * exists. The target becomes PAUSED in every case, so a player that is still preparing does
     * not start by itself.
     */
    public void pause() {
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
                if (mSurfaceHolder != null) {
                    // 1: pause picture AD
                    if (mADManager.hasAD(ADManager.POSITION_PAUSE)) {
                        showPictureAD(ADManager.POSITION_PAUSE);
                    }
                }
            }
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     * Reads the player once and caches the result with 1500 ms added. Example: a player duration
     * of 120000 gives 121500 until the cache is cleared. Outside a playback state it returns -1
     * and clears the cache.
     */
    public long getDuration() {
        if (isInPlaybackState()) {
            if (mDuration > 0) {
                return mDuration;
            }
            // The reported duration is padded by 1.5s
            mDuration = mMediaPlayer.getDuration() + 1500;
            return mDuration;
        }
        mDuration = -1;
        return mDuration;
    }

    public long getCurrentPosition() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        // Outside a playback state the position is reported as 0.
        return 0;
    }

    public void seekTo(long msec) {
        if (isInPlaybackState()) {
            // A pause AD still on screen is hidden before the seek.
            if (mADView.isShown()) {
                mADView.setVisibility(View.GONE);
            }
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Not ready yet: the position is kept for onPrepared or surfaceChanged to apply.
            mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return (isInPlaybackState() && mMediaPlayer.isPlaying());
    }

    public int getBufferPercentage() {
        if (mMediaPlayer != null) {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

    public int getCurrentStatus() {
        return mCurrentState;
    }

    /**
     * Sends one play report with the current video's publisher and entry ids, skipped when no
     * VideoManager is set.
     */
    private void reportProgress() {
        if (mVideoManager != null) {
            mVideoManager.reportPlayProgress(
                    mVideoList.getCurrentVideo().getPublisherId(), mVideoList
                            .getCurrentVideo().getEntryId());
        }
    }

    /**
     * Reports progress in steps of 10 percent, rounded down, and skips AD entries. Example: with
     * the last report at 0, progress 7 gives a step of 7 and is skipped. Progress 13 gives a step
     * of 13 and sends 10. A jump from 0 to 100 is a step of 100 and is skipped.
     */
    private void reportProgress(int progress) {
        if (isPlayingAD()) {
            return;
        }
        String videoId = mVideoList.getCurrentVideo().getEntryId();
        if (mLastReportProgress != progress) {
            int step = progress - mLastReportProgress;
            if (step < 10 || step >= 100) {// 当跳跃时不上报
                return;
            }
            mLastReportProgress = progress / 10 * 10;
            if (mVideoManager != null) {
                mVideoManager.reportPlayProgress(mVideoList.getCurrentVideo()
                        .getPublisherId(), videoId, mLastReportProgress);
            }
        }
    }

    /**
     * Clamps the position to the duration, broadcasts it, and converts it to a percent for
     * reportProgress. Example: position 30000 and duration 121500 give 30000*100/121500 = 24.
     * Outside playback the duration is -1 and the position 0, so the position clamps to -1 and the
     * method returns early.
     */
    public void onProgressChanged() {
        long position = getCurrentPosition();
        long duration = getDuration();
        if (position >= duration) {
            position = duration;
        }
        if (position < 0) {
            return;
        }
        sendProgressChanged(position);
        if (duration > 0) {
            // 百分比
            int progress = (int) (position * 100 / duration);
            reportProgress(progress);
        }

    }

    /**
     * Broadcasts the current video's id, title and position in seconds, for example 1500 ms as
     * 1.5, only while the player is playing the main video and the entry id is not empty.
     */
    private void sendProgressChanged(long curProgress) {
        String videoId = mVideoList.getCurrentVideo().getEntryId();
        if (isPlayingAD() || TextUtils.isEmpty(videoId)) {
            return;
        }
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            Intent intent = new Intent("cn.syrerix.sdk.progress.changed");
            intent.putExtra("id", videoId);
            intent.putExtra("title", mVideoList.getCurrentVideo().getTitle());
            float progress = curProgress / 1000f;
            intent.putExtra("progress", progress);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * While suspended with no surface, it only sets the target to RESUME so that surfaceCreated
     * takes the resume path. In the suspend-unsupported state it reopens the video.
     */
    public void resume() {
        if (mSurfaceHolder == null && mCurrentState == STATE_SUSPEND) {
            mTargetState = STATE_RESUME;
        } else if (mCurrentState == STATE_SUSPEND_UNSUPPORTED) {
            openVideo();
        }
    }

    /**
     * A touch down toggles the controls, or opens an AD's link. Returning false means this view
     * does not receive the rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            toggleMediaControlsVisibility();
        }
        return false;
    }

    /**
     * Unlike touch, a trackball press is consumed.
     */
    public boolean onTrackballEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            toggleMediaControlsVisibility();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // 按返回键
            case KeyEvent.KEYCODE_BACK:
                // In full screen, back returns to the mini view and also forces portrait, because
                // mRotateFromBtn is set first.
                if (mPlayMode == PLAY_MODE_FULL) {
                    mRotateFromBtn = true;
                    toMiniScreen();
                    return true;
                }
                break;
        }
        // Back, volume, menu and call keys keep their normal handling and go to the parent below.
        boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_MENU
                && keyCode != KeyEvent.KEYCODE_CALL
                && keyCode != KeyEvent.KEYCODE_ENDCALL;
        // Media keys act only on a loaded player with a control view present. Play/pause, headset
        // hook and space toggle, play only starts, and stop or pause only pauses.
        if (isInPlaybackState() && isKeyCodeSupported && mControlView != null) {
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode == KeyEvent.KEYCODE_SPACE) {
                if (mMediaPlayer.isPlaying()) {
                    pause();
                    mControlView.show();
                } else {
                    start();
                    mControlView.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!mMediaPlayer.isPlaying()) {
                    start();
                    mControlView.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (mMediaPlayer.isPlaying()) {
                    pause();
                    mControlView.show();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A touch while an AD clip with a link is playing opens the link in WebViewActivity and leaves
     * the controls as they are. Any other touch toggles the controls.
     */
    private void toggleMediaControlsVisibility() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            String link = mVideoList.getCurrentVideo().getLink();
            if (mVideoList.isPlayingAD() && !TextUtils.isEmpty(link)) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("link", link);
                mContext.startActivity(intent);
                return;
            }
        }
        if (mControlView != null) {
            if (mControlView.isShowing()) {
                mControlView.hide();
            } else {
                mControlView.show();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window releases the player and clears the target state.
        release(true);
    }

    public TransCodingInformation getTranscodingInformation() {
        // Gives the TransCodingInformation of the current list entry, which may be an AD clip.
        return mVideoList.getCurrentVideo().getTransCodingInformation();
    }

    public boolean rotatedFromBtn() {
        return mRotateFromBtn;
    }

    /**
     * Expects the error message to be JSON with an "error" field. Four known codes each show a
     * toast, and an unknown code shows none, but in both cases the control view enters its error
     * state. A message that is not JSON, or has no such field, is only logged, and the control
     * view is not told.
     */
    private void onError(Throwable error) {
        try {
            JSONObject json = new JSONObject(error.getMessage());
            String errorStr = json.get("error").toString();
            if ("NO_RENDITION_AVAILABLE".equals(errorStr)) {
                String prompt = mContext.getString(R.string.no_available_video);
                Toast.makeText(mContext, prompt, Toast.LENGTH_SHORT).show();
            } else if ("RESOURCE_NOT_AVAILABLE".equals(errorStr)) {
                String prompt = mContext.getString(R.string.resource_not_available);
                Toast.makeText(mContext, prompt, Toast.LENGTH_SHORT).show();
            } else if ("RESOURCE_NOT_FOUND".equals(errorStr)) {
                String prompt = mContext.getString(R.string.resource_not_found);
                Toast.makeText(mContext, prompt, Toast.LENGTH_SHORT).show();
            } else if ("API_LIMIT_EXCEEDED".equals(errorStr)) {
                String prompt = mContext.getString(R.string.api_limit_exceeded);
                Toast.makeText(mContext, prompt, Toast.LENGTH_SHORT).show();
            }
            if (null != mControlView) {
                mControlView.onError();
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "JSONException ", e);
        }
    }

    public TransCodingInformation getDefinitionInfo() {
        return mVideoList.getCurrentVideo().getTransCodingInformation();
    }

    /**
     * Pauses a playing video while resizing, saves the mini size, forces landscape if asked, makes
     * the window full screen and sizes this view to the display. It then switches the control view
     * to full mode and resumes playback if it was playing. mContext must be an Activity, or the
     * cast fails.
     */
    public void toFullScreen() {
        mControlView.hide();
        boolean needPlay = false;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            needPlay = true;
            mMediaPlayer.pause();
        }

        mOriginWidth = mRoot.getWidth();
        mOriginHeight = mRoot.getHeight();

        Activity curActivity = (Activity) mContext;
        if (mRotateFromBtn) {
            curActivity
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        WindowManager.LayoutParams lp = curActivity.getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        curActivity.getWindow().setAttributes(lp);
        curActivity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        DisplayMetrics dm = new DisplayMetrics();
        curActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams vlp = getLayoutParams();
        // Landscape just requested is not in the metrics yet, so the longer side is then the width.
        vlp.width = mRotateFromBtn ? Math.max(dm.widthPixels, dm.heightPixels) : dm.widthPixels;
        vlp.height = mRotateFromBtn ? Math.min(dm.widthPixels, dm.heightPixels) : dm.heightPixels;
        setLayoutParams(vlp);

        // Takes focus so that onKeyDown receives the back key that leaves full screen.
        setFocusableInTouchMode(true);
        setFocusable(true);
        requestFocus();

        mPlayMode = VideoView.PLAY_MODE_FULL;
        mControlView.setPlayMode(mPlayMode);
        mControlView.updateRotateStatus(false, 2000);
        if (needPlay) {
            mMediaPlayer.start();
        }
        mControlView.show();

    }

    /**
     * Reverses toFullScreen. It forces portrait if asked, clears the full-screen window flags,
     * restores the saved mini size and switches the controls back to mini mode.
     */
    public void toMiniScreen() {
        mControlView.hide();
        Activity curActivity = (Activity) mContext;
        if (mRotateFromBtn) {
            curActivity
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        WindowManager.LayoutParams attrs = curActivity.getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        curActivity.getWindow().setAttributes(attrs);
        curActivity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = mOriginWidth;
        lp.height = mOriginHeight;
        setLayoutParams(lp);
        mPlayMode = PLAY_MODE_MINI;
        mControlView.setPlayMode(PLAY_MODE_MINI);
        mControlView.updateRotateStatus(false, 2000);
        mControlView.show();
    }

    public void setRotateStatus(boolean status) {
        mRotateFromBtn = status;
    }

    /**
     * Swaps the current entry's URL for the one at the new definition and restarts from the
     * current position. The position is read before playVideo resets the player.
     */
    public void changeDefinition(String definition) {
        try {
            mControlView.showLoadingView();
            Video curVideo = mVideoList.getCurrentVideo();
            curVideo.setPlayingUrl(curVideo.getUrl(definition));
            mPlayingUrl = curVideo.getPlayingUrl();
            playVideo(getCurrentPosition());
        } catch (Exception e) {
            Logger.w(LOG_TAG, "changeUrl exception: ", e);
        }
    }

    /**
     * Only tells the control view about the mode. mPlayMode and the layout stay as they are.
     */
    public void setPlayMode(int mode) {
        mControlView.setPlayMode(mode);

    }

    public boolean isFullScreen() {
        if (mPlayMode == PLAY_MODE_FULL) {
            return true;
        }
        return false;
    }

    /**
     * Register a view that will be displayed during buffering time when
     * playing an HTTP online video to indicate that the video is being buffered
     * <p>
     * <p>
     * NOTE: It is not intended for a progress spinner intended to appear as the video is loaded.
     * For this purpose, implement a instance of OnInfoListener
     * </p>
     *
     * @param mediaBufferingIndicator A view to be made visible during video buffering
     *                                time.
     */
    public void setMediaBufferingIndicator(View mediaBufferingIndicator) {
        // The old indicator is hidden before it is replaced, so it does not stay on screen.
        // Passing null returns buffering display to the control view's loading view.
        if (mMediaBufferingIndicator != null) {
            mMediaBufferingIndicator.setVisibility(View.GONE);
        }
        mMediaBufferingIndicator = mediaBufferingIndicator;
    }

    /**
     * The client listeners below must be set before playback to see its events. An error listener
     * that returns true suppresses the error dialog, and an info listener replaces the built-in
     * buffering display.
     */
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnBufferingUpdateListener(
            IMediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnSeekCompleteListener(
            IMediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Makes the controls visible again as the picture AD goes away.
     */
    private void hideADView() {
        mControlView.setVisibility(View.VISIBLE);
        mADView.setVisibility(View.GONE);
    }

    private void showPictureAD(int position) {
        showPictureAD(position, null);
    }

    /**
     * Hides the loading view, switches the controls to display mode 2 for any AD other than the
     * pause AD, and hands the AD view to ADManager to show the picture for this position. The
     * listener runs when that AD completes, and it is null for the pause AD.
     */
    private void showPictureAD(int position, ImageADView.ADCompletionListener listener) {
        if (null != mControlView) {
            mControlView.hideLoadingView();
            if (ADManager.POSITION_PAUSE != position) {// The pause AD keeps the current display mode
                mControlView.setDisplayMode(2);
            }
        }
        mADView.setADCompletionListener(listener);
        mADManager.showAD(position, mADView);
    }

    /**
     * Stop current video and play a new one.
     */
    public void changeVideo(String videoId, String definition) {
        // Stops and releases the current player, clears the pre-roll flag and progress step, then
        // fetches the new video's URL with autoplay on. The new list again starts with AD clips.
        try {
            if (null != mControlView) {
                mControlView.onChangeVideo();
            }
            stopPlayback();
            mADManager.setPicPreADPlayed(false);
            mADView.reset();
            release(false);
            mLastReportProgress = -10;
            getPlayUrl(videoId, definition, true);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception occurred while playing video", e);
        }
    }

    /*
     * Stop and reset the media player in any state
     */
    public void stopPlayback() {
        // Stops only a player that is playing, then resets it but keeps the object. Both states
        // become IDLE even when no player exists.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
        }
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    /**
     * A null video leaves the list untouched. With hasAD, the ADManager's AD clips are placed
     * ahead of the video.
     */
    private void initVideoList(Video v, boolean hasAD) {
        if (null == v) {
            return;
        }
        if (mVideoList == null) {
            mVideoList = new VideoList();
        } else {
            mVideoList.clear();
        }
        if (hasAD) {
            mVideoList.addAll(mADManager.getVideoList(), v);
        } else {
            mVideoList.addAll(null, v);
        }

    }

    private void changeVideo() {
        changeVideo(0);
    }

    /**
     * Releases the finished player, moves to the next entry and sets the display mode for it. The
     * control view is told whether the finished entry was an AD. Then the next entry plays with
     * the target PLAYING and an optional start position.
     */
    private void changeVideo(long seekTo) {
        Logger.i(LOG_TAG, "changeVideo");
        try {
            release(true);
            boolean lastIsAD = mVideoList.isPlayingAD();
            mPlayingUrl = mVideoList.next().getPlayingUrl();
            if (mControlView != null) {
                if (mVideoList.isPlayingAD()) {
                    mControlView
                            .setDisplayMode(1);
                } else {
                    mControlView
                            .setDisplayMode(0);
                }
                mControlView.onChangeVideo(lastIsAD);
            }
            mTargetState = STATE_PLAYING;
            playVideo(seekTo);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "changeUrl exception: ", e);
        }
    }

    /**
     * Sets the state, stores the start position for onPrepared and resets any remaining player
     * before playUrl. Example: changeDefinition at 45000 ms stores 45000, so the new stream seeks
     * there once prepared.
     */
    private void playVideo(long seekTo) {
        mCurrentState = STATE_PLAYING;
        mSeekWhenPrepared = seekTo;
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
        }
        playUrl();
    }

    public void startOrPause() {
        // Goes through the control view's button handler so its icon stays in step with playback.
        mControlView.onPauseBtnClick();
    }

    /**
     * Play video from seekToPosition
     */
    public void seekToPosition(long seekToPosition) {
        // Negative positions become 0. Marking the pre-roll AD as played keeps start from showing
        // it. During an AD clip or picture AD, the remaining ADs are skipped and the main video
        // opens at the position. Otherwise the player seeks, or reopens when it is not loaded.
        Logger.i(LOG_TAG, "seekToPosition=" + seekToPosition);
        if (seekToPosition < 0) {
            seekToPosition = 0;
        }
        mControlView.hide();
        mADManager.setPicPreADPlayed(true);
        if (mVideoList.isPlayingAD() || mADView.isShown()) {
            mControlView.setDisplayMode(0);
            mVideoList.preparePlayVideo();
            if (mADView.isShown()) {
                mADView.close();
            }
            changeVideo(seekToPosition);
        } else {
            if (isInPlaybackState()) {
                seekTo(seekToPosition);
            } else {
                replay(seekToPosition);
            }
        }
    }

    private boolean isPlayingAD() {
        // True for either kind of AD, a picture on the overlay or an AD clip in the list.
        return (mADView.isShown()) || (mVideoList.isPlayingAD());
    }

    public void onActivityPause() {
        if (mADView.isShown()) {
            mADView.onActivityPause();
        }
    }

    public void onActivityResume() {
        mADView.onActivityResume();
        if (isShowingPauseAD()) {
            mControlView.show();
        }
    }

    public boolean isShowingPauseAD() {
        return mADView.isShowPauseAD();
    }

    public void showProgressBar(boolean show) {
        if (mControlView != null) {
            mControlView.showProgressBar(show);
        }
    }

    /**
     * One receiver instance is shared, so the unregister in surfaceDestroyed removes the same
     * object that surfaceCreated registered.
     */
    private ScreenBroadcastReceiver mScreenReceiver = new ScreenBroadcastReceiver();

    /**
     * Register screen on and off broadcast
     */
    private void registerReceiver() {
        if (mContext != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction( Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT );
            mContext.registerReceiver(mScreenReceiver, filter);
        }

    }

    /**
     * Unregister screen on and off broadcast
     */
    private void unregisterReceiver() {
        if (mContext != null) {
            mContext.unregisterReceiver(mScreenReceiver);
        }
    }

    /**
     * Screen off pauses and user present resumes. Screen on is only logged, so nothing resumes
     * until the device is unlocked.
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Logger.i(LOG_TAG, "Intent.ACTION_SCREEN_ON");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Logger.i(LOG_TAG, "Intent.ACTION_SCREEN_OFF");
                onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Logger.i(LOG_TAG, "Intent.ACTION_USER_PRESENT");
                onUserPresent();
            }
        }
    }

    /**
     * Pause when screen off
     */
    public void onScreenOff() {
        // An AD clip is paused directly with both states set to PAUSED. The main video is paused
        // through the control view's button handler so its controls show the pause.
        if (mADView.isShown()) {
            mADView.onActivityPause();
        }
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            if (mVideoList.isPlayingAD()) {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
                mTargetState = STATE_PAUSED;
            } else {
                mControlView.onPauseBtnClick();
            }
        }
    }

    /**
     * Recovery when screen on.
     */
    public void onUserPresent() {
        // Only an AD clip restarts by itself. The main video stays paused until the user acts.
        mADView.onActivityResume();
        if (isShowingPauseAD()) {
            mControlView.show();
        }
        if (mVideoList.isPlayingAD()) {
            start();
        }
    }
}
