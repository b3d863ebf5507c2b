/*
 * Activity that plays a downloaded video. It reads the download directory and the autoStart flag
 * from the launching Intent. It parses the directory's info file as JSON into a DownloadData, then
 * passes the publisher id, video id and m3u8 file to the OfflinePlayVideoView in its layout. When
 * no data can be read, it finishes before setting any content view.
 */
package cn.syrerix.android.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;

import cn.syrerix.android.sdk.entries.DownloadData;
import cn.syrerix.android.sdk.util.FileUtils;
import cn.syrerix.android.sdk.util.SmvpLogger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;

/**
 * 缓存视频播放页
 */
public class PlayOfflineVideoActivity extends Activity {
	private final String LOG_TAG = this.getClass().getSimpleName();

	private DownloadData mDownloadData; // 视频下载的相关属性

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		SmvpLogger.w(LOG_TAG, "getIntent,action=" + intent.getAction());
		// autoStart defaults to false, so without the extra the video loads but waits for a tap.
		boolean autoStart = intent.getBooleanExtra("autoStart", false);
		String directory = intent.getStringExtra("directory");
		//解析当前下载的视频文件的属性
		parseDownloadInfo(directory);
		if (mDownloadData == null) {
			finish();
			return;
		}
		setContentView(2130903040);

		String videoId = mDownloadData.getVideoId();
		String publisherId = mDownloadData.getPublisherId();

		OfflinePlayVideoView videoView = (OfflinePlayVideoView) findViewById(2131230720);
		videoView.setPublisherId(publisherId);
		videoView.setVideoId(videoId);
		videoView.playOfflineVideo(mDownloadData.getM3u8File(), autoStart);
		videoView.setOnErrorListener(onErrorListener);
	}

	/**
	 * 解析当前下载的视频文件的属性
	 */
	private void parseDownloadInfo(String directory) {
		// An empty directory or a missing info file returns with mDownloadData still null, which
		// makes onCreate finish.
		if (TextUtils.isEmpty(directory)) {
			SmvpLogger.w(LOG_TAG, "Video directory can't be  empty or null");
			return;
		}
		File file = new File(directory, "info");
		if (!file.exists()) {
			SmvpLogger.w(LOG_TAG, "InfoFile not exist,file=" + file);
			return;
		}

		String json = FileUtils.read(file);
		Gson gson = new Gson();
		// Empty or null JSON gives null, which also ends in finish; malformed JSON makes Gson
		// throw.
		mDownloadData = gson.fromJson(json, new TypeToken<DownloadData>() {
		}.getType());
	}

	private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			SmvpLogger.w(LOG_TAG, "MediaPlayer: onFailure,what=" + what + ", extra=" + extra);
			// Returning true marks the error as handled, so MediaPlayer does not go on to call its
			// completion listener.
			return true;
		}
	};

}
