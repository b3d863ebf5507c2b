package cn.syrerix.android.sdk.view;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static cn.syrerix.android.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.syrerix.android.sdk.R;
import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.TestSupport;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import platformstub.VideoPlatformStub;

/** The older online player view, its control bars and its play analytics. */
@RunWith(RobolectricTestRunner.class)
public class SmvpVideoViewTest {

    /**
     * Base URL of the local server for v-play. A definition and "/index.m3u8" are appended to it,
     * so for example LOCAL + "IOS_HD/index.m3u8" is the HD playlist.
     */
    private static final String LOCAL = "http://127.0.0.1:59123/media/v-play/";

    private static VideoPlatformStub stub;
    /**
     * Set by playingView. It stays null in a test that built no view, which is why destroySurface
     * checks it.
     */
    private SurfaceView surface;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = TestSupport.startStub(TOKEN);
        stub.addEntry("v-play", "Played", TestSupport.videoBytes(5000));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @After
    public void destroySurface() {
        // Stops the view's local server too.
        if (surface != null) {
            TestSupport.destroySurface(surface);
        }
    }

    private static DataSource local(String definition) {
        // The exact DataSource the view gives its MediaPlayer for a definition, so the same value
        // can be registered with ShadowMediaPlayer and compared with getDataSource().
        return DataSource.toDataSource(LOCAL + definition + "/index.m3u8");
    }

    /**
     * Reads a URL as UTF-8 text with 5 s connect and read limits, so a server that never answers
     * ends the test with an exception instead of blocking it.
     */
    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void playsThroughTheLocalServerWithControlBarsAndFullScreen() throws Exception {
        // IOS_SMOOTH is registered here because the definition list below switches to it;
        // playingView registers IOS_HD.
        ShadowMediaPlayer.addMediaInfo(local("IOS_SMOOTH"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        SmvpVideoView view = playingView();
        Activity activity = (Activity) view.getContext();
        assertEquals(local("IOS_HD"), shadowOf(view.mMediaPlayer).getDataSource());
        String playlist = fetch(LOCAL + "IOS_HD/index.m3u8");
        // The served playlist ends its lines with CRLF, and seg4.ts must appear as a line of its
        // own.
        assertTrue(playlist.startsWith("#EXTM3U\r\n"));
        assertTrue(playlist.contains("\r\nseg4.ts\r\n"));

        view.findViewById(2131230724).performClick();
        assertFalse(view.isPlaying());

        view.findViewById(2131230728).performClick();
        assertTrue(view.isFullScreen());
        // In full screen the view's layout params are landscape-shaped, wider than they are tall.
        assertTrue("landscape size", view.getLayoutParams().width > view.getLayoutParams().height);
        // Full screen swaps the control view for an attached FullScreenControlView. The back key
        // below swaps it back to SmvpMediaControllView.
        assertTrue(view.mControllView instanceof FullScreenControlView);
        assertTrue(view.mControllView.isAttachedToWindow());
        assertEquals(activity.getString(R.string.HD), ((Button) view.findViewById(2131230735)).getText().toString());

        view.findViewById(2131230735).performClick();
        PopupWindow popup = ((FullScreenControlView) view.mControllView).getPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(2131230739);
        // Three definitions are offered, smooth first and HD last. Clicking item 0 closes the
        // popup and reloads the player from the IOS_SMOOTH playlist.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.smooth), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.HD), list.getAdapter().getItem(2));
        list.performItemClick(null, 0, 0);
        assertFalse(popup.isShowing());
        assertEquals(local("IOS_SMOOTH"), shadowOf(view.mMediaPlayer).getDataSource());

        // In full screen the view consumes the back key, returning true, and leaves full screen.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(view.isFullScreen());
        assertTrue(view.mControllView instanceof SmvpMediaControllView);
    }

    /** A view in an Activity, with its surface, playing v-play in IOS_HD. */
    private SmvpVideoView playingView() {
        // Registered before playVideo so that the shadow player can prepare the IOS_HD source with
        // a 60 s duration.
        ShadowMediaPlayer.addMediaInfo(local("IOS_HD"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SmvpVideoView view = new SmvpVideoView(activity);
        // Gives the view a fixed 640x360 size in the activity before playback starts.
        activity.setContentView(view, new ViewGroup.LayoutParams(640, 360));
        surface = view.findViewById(R.id.videoview_surface);
        TestSupport.createSurface(surface);
        view.playVideo(SmvpClient.getInstance(TOKEN), "v-play", "IOS_HD", true);
        await("playback", view::isPlaying);
        return view;
    }

    @Test
    public void aRecreatedSurfaceServesThePlaylistAgain() throws Exception {
        playingView();
        // Destroying the surface also stops the local server. Creating it again must bring the
        // server back, so the same playlist URL answers once more.
        TestSupport.destroySurface(surface);
        TestSupport.createSurface(surface);
        assertTrue(fetch(LOCAL + "IOS_HD/index.m3u8").startsWith("#EXTM3U\r\n"));
    }

    @Test
    public void playStartIsReportedAndProgressInTenPercentSteps() {
        // Reports the stub already holds from earlier tests in the class are skipped by index.
        int before = stub.reports().size();
        playingView();
        // 13 s of a 60 s video: 21 %.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));

        // One pl report for the play start and vs reports for 0, 10 and 20 percent. 21 % reaches
        // the 20 step but not the 30 step.
        Set<String> expected = Set.of("pl", "vs 0", "vs 10", "vs 20");
        Set<String> seen = new HashSet<>();
        // Reports reach the stub asynchronously, so the set is rebuilt on each poll until it holds
        // as many keys as expected. The assertEquals after the poll then rejects any key that
        // differs.
        await("the reports", () -> {
            seen.clear();
            List<Map<String, String>> reports = stub.reports();
            for (Map<String, String> report : reports.subList(before, reports.size())) {
                // Each new report must carry entry_id v-play.
                assertEquals("v-play", report.get("entry_id"));
                String progress = report.get("progress");
                // Keys look like "pl" or "vs 10", the event followed by the progress when there is
                // one, so repeated reports of one step fold into a single key.
                seen.add(report.get("event") + (progress == null ? "" : " " + progress));
            }
            return seen.size() >= expected.size();
        });
        assertEquals(expected, seen);
    }
}
