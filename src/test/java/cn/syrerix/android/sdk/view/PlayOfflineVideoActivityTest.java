/*
 * Drives PlayOfflineVideoActivity under Robolectric. With no intent, or with a directory that
 * holds no download information, the activity finishes and leaves the local server's port closed.
 * In the other test a stub entry is downloaded through the downloader manager into external files,
 * and the activity, given that directory, is expected to play index.m3u8 from the local server.
 * The playlist is served with CRLF endings, and the stub receives a "pl" report with the entry and
 * publisher id. @After releases the client, so downloads and state do not carry over between
 * tests.
 */
package cn.syrerix.android.sdk.view;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static cn.syrerix.android.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;

import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.TestSupport;
import cn.syrerix.android.sdk.entries.DownloadData;
import cn.syrerix.android.sdk.entries.DownloadTask;
import cn.syrerix.android.sdk.httpserver.LocalHttpServer;
import cn.syrerix.android.sdk.util.SmvpConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import platformstub.VideoPlatformStub;

@RunWith(RobolectricTestRunner.class)
public class PlayOfflineVideoActivityTest {

    private static VideoPlatformStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = TestSupport.startStub(TOKEN);
        stub.addEntry("o-one", "Offline", TestSupport.videoBytes(2500));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @After
    public void release() {
        SmvpClient.getInstance(TOKEN).release();
    }

    /** A finished activity leaves port 59123 free for the next player. */
    private static void assertNothingListens() {
        // A socket connects only if something is listening, so a refused connection is the passing
        // outcome.
        try (Socket socket = new Socket(LocalHttpServer.LOCAL_IP_ADDRESS, LocalHttpServer.LOCAL_PORT)) {
            fail("a server listens on 59123");
        } catch (IOException expected) {
            // connection refused
        }
    }

    @Test
    public void withoutDownloadInfoItFinishes() {
        PlayOfflineVideoActivity activity = Robolectric.buildActivity(PlayOfflineVideoActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNothingListens();

        // The directory exists but holds no download information, so the activity must still
        // finish.
        Intent noInfo = new Intent().putExtra("directory", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        activity = Robolectric.buildActivity(PlayOfflineVideoActivity.class, noInfo).setup().get();
        assertTrue(activity.isFinishing());
        assertNothingListens();
    }

    @Test
    public void playsAFinishedDownloadThroughTheLocalServer() throws Exception {
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The download is stored under the external files directory, a path the local server is
        // expected to serve from.
        DownloadTask task = SmvpClient.getInstance(TOKEN).getVideoManager()
                .getDownloaderManager(RuntimeEnvironment.getApplication(), storage)
                .download(new DownloadData("o-one", "IOS_HD"));
        await("the download", () -> task.getDownloadStatus() == SmvpConstants.STATUS_SUCCESS);
        // The playback URL is the local server's address followed by the absolute path of the
        // downloaded index.m3u8.
        String url = "http://127.0.0.1:59123" + new File(task.getStorageDirectory(), "index.m3u8").getAbsolutePath();
        // Registers this data source with ShadowMediaPlayer, with a 6000 ms duration and no
        // preparation delay, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(6000, 0));
        // The report count is taken before launch, so only reports sent after it are inspected.
        int before = stub.reports().size();

        Intent intent = new Intent().putExtra("directory", task.getStorageDirectory().getPath())
                .putExtra("autoStart", true);
        Activity activity = Robolectric.buildActivity(PlayOfflineVideoActivity.class, intent).setup().get();
        OfflinePlayVideoView view = activity.findViewById(2131230720);
        SurfaceView surface = view.findViewById(2131230741);
        // A surface is created on the view's SurfaceView before waiting for playback to begin.
        TestSupport.createSurface(surface);
        try {
            await("playback", view::isPlaying);
            // The player's data source must be the local server URL rather than a file path.
            assertEquals(DataSource.toDataSource(url), shadowOf(view.mMediaPlayer).getDataSource());
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                String playlist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(playlist, playlist.startsWith("#EXTM3U\r\n") && playlist.contains("\r\nseg2.ts\r\n"));
            }
            // The first report after launch is expected to be the "pl" event for this entry.
            await("the pl report", () -> stub.reports().size() > before);
            Map<String, String> report = stub.reports().get(before);
            assertEquals("pl", report.get("event"));
            assertEquals("o-one", report.get("entry_id"));
            assertEquals(stub.publisherId(), report.get("publisher_id"));
        } finally {
            // The surface is destroyed in finally, so the view tears down its player even when an
            // assertion fails.
            TestSupport.destroySurface(surface);
        }
    }
}
