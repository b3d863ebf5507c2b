/*
 * Full-screen activity that plays a video in one of two ways, chosen by the int extra "mode". It
 * either streams by video ID through a VideoManager built from a token, or plays a downloaded copy
 * whose details are read from an info file in a given directory. Pause and resume are forwarded to
 * the VideoView.
 */
package cn.syrerix.android.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import cn.syrerix.android.sdk.R;
import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.VideoManager;
import cn.syrerix.android.sdk.impl.DownloadData;
import cn.syrerix.android.sdk.util.FileUtils;
import cn.syrerix.android.sdk.util.Logger;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayVideoActivity extends Activity {

    private final String LOG_TAG = this.getClass().getSimpleName();
    private DownloadData mDownloadData;
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window calls come before setContentView, because requestWindowFeature must run
        // before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_offline_video);
        mVideoView = (VideoView) findViewById(R.id.offline_video_view);
        Intent intent = getIntent();
        // A missing mode extra gives 0; a value that matches neither play mode leaves the view
        // without a video.
        int playMode = intent.getIntExtra("mode", 0);
        if (VideoView.PLAY_MODE_ONLY_FULL == playMode) {
            fullScreenPlayVideo(intent);
        } else if (VideoView.PLAY_MODE_OFFLINE == playMode) {
            playOfflineVideo(intent);
        }
    }

    private void fullScreenPlayVideo(Intent intent) {
        String videoId = intent.getStringExtra("id");
        String definition = intent.getStringExtra("definition");
        String playerId = intent.getStringExtra("playerId");
        String token = intent.getStringExtra("token");
        // The progress bar is shown unless the extra is present and false.
        boolean showProgressBar = intent.getBooleanExtra("show_progress_bar", true);
        // The SmvpClient is obtained for the token passed in the intent and handed to a new
        // VideoManager bound to the application object.
        SmvpClient client = SmvpClient.getInstance(token);
        VideoManager videoManager = new VideoManager(client, getApplication());
        mVideoView.setPlayMode(VideoView.PLAY_MODE_ONLY_FULL);
        mVideoView.showProgressBar(showProgressBar);
        mVideoView.playVideo(videoManager, videoId, playerId, definition);
    }

    private void playOfflineVideo(Intent intent) {
        boolean autoStart = intent.getBooleanExtra("autoStart", false);
        String directory = intent.getStringExtra("directory");
        boolean showProgressBar = intent.getBooleanExtra("show_progress_bar", true);
        // When parseDownloadInfo returns null, for example because the directory extra is empty,
        // the method returns before the view is configured.
        mDownloadData = parseDownloadInfo(directory);
        if (mDownloadData == null) {
            return;
        }
        mVideoView.setPlayMode(VideoView.PLAY_MODE_OFFLINE);
        mVideoView.showProgressBar(showProgressBar);
        mVideoView.playVideo(mDownloadData, autoStart);
        // The error listener is set only for offline playback, and only after playVideo has been
        // called.
        mVideoView.setOnErrorListener(onErrorListener);
    }

    private DownloadData parseDownloadInfo(String directory) {
        if (TextUtils.isEmpty(directory)) {
            Logger.w(LOG_TAG, "Video directory can't be  empty or null");
            return null;
        }
        // Reads the file named info inside the given directory.
        return FileUtils.getDownloadData(new File(directory, "info"));
    }

    /**
     * Logs the two error codes and returns true, which reports the error to the player as handled.
     */
    private IMediaPlayer.OnErrorListener onErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Logger.w(LOG_TAG, "MediaPlayer: onFailure,what=" + what + ", extra=" + extra);
            return true;
        }
    };

    /**
     * Lifecycle calls are forwarded to the video view; the null check covers the case where the
     * view was not found in the layout.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.onActivityPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.onActivityResume();
        }
    }
}
