/*
 * Tests PlayVideoActivity under Robolectric against a VideoPlatformStub that is started once for
 * the class and holds the single entry v-act. Each test builds the activity from an Intent whose
 * int extra "mode" chooses what it plays. Mode 3 plays online and takes id, definition, playerId
 * and token extras. Mode 2 plays a saved folder and takes directory and autoStart extras. The test
 * then creates the player's surface and checks the playing state, the loaded entry, the window
 * flags and which control-bar views are shown.
 */
package cn.syrerix.android.sdk.view;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static cn.syrerix.android.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import cn.syrerix.android.sdk.R;
import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.TestSupport;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platformstub.VideoPlatformStub;

/** PlayVideoActivity playing online full screen (mode 3) and a download (mode 2). */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

    /**
     * Shared by both tests; startStub starts it and stopStub stops it once all tests have run.
     */
    private static VideoPlatformStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = TestSupport.startStub(TOKEN);
        // The 3 * 1024 bytes of video for v-act, the only entry either test plays.
        stub.addEntry("v-act", "Activity video", TestSupport.videoBytes(3 * 1024));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @After
    public void tearDown() {
        // Releasing the client for TOKEN and stopping the static local server after each test
        // means the next test builds its player from scratch.
        SmvpClient.getInstance(TOKEN).release();
        SmvpClient.getLocalHttpServer().stop();
    }

    /** Starts the activity and creates its player's surface; returns the player. */
    private static VideoView start(Intent intent) {
        // setup() moves the activity through create, start and resume, so the layout exists and
        // the intent extras have been read before the view is looked up.
        PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        VideoView view = activity.findViewById(R.id.offline_video_view);
        // Robolectric does not create SurfaceView surfaces itself, so TestSupport creates this one
        // and playback can begin.
        TestSupport.createSurface((SurfaceView) view.findViewById(R.id.surface_view));
        return view;
    }

    private static Intent intent(int mode) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).putExtra("mode", mode);
    }

    @Test
    public void modeThreePlaysOnlineFullScreenWithoutScreenButtonOrSeekBar() {
        // Mode 3 names the entry, the rendition, the player configuration and the token.
        // show_progress_bar false asks for a bar without a seek bar.
        VideoView view = start(intent(3).putExtra("id", "v-act").putExtra("definition", "ANDROID_HD")
                .putExtra("playerId", "player-plain").putExtra("token", TOKEN)
                .putExtra("show_progress_bar", false));
        await("online play", view::isPlaying);
        assertEquals("v-act", view.getTranscodingInformation().getEntryId());
        int flags = ((PlayVideoActivity) view.getContext()).getWindow().getAttributes().flags;
        // FLAG_FULLSCREEN is one bit among the window flags, so it is tested through a mask rather
        // than by equality.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, view.findViewById(R.id.fs_screen_btn).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.fs_seekbar).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.fs_definition_btn).getVisibility());
    }

    @Test
    public void modeTwoPlaysADownloadAndStaysIdleWithoutOne() throws Exception {
        File nothing = new File(Environment.getExternalStorageDirectory(), "nothing-here");
        // A directory that holds nothing. Even with autoStart set, the view must stay at status 0
        // and not play.
        VideoView idle = start(intent(2).putExtra("directory", nothing.getPath()).putExtra("autoStart", true));
        assertEquals(0, idle.getCurrentStatus());
        assertFalse(idle.isPlaying());

        // A complete saved folder for v-act, with its playlist, segments and info file, titled
        // "Saved v-act".
        File download = VideoViewTest.writeDownload("v-act", true);
        VideoView view = start(intent(2).putExtra("directory", download.getPath()).putExtra("autoStart", true));
        await("offline play", view::isPlaying);
        assertEquals("Saved v-act", view.getTranscodingInformation().getTitle());
        // Offline playing hides the definition button but shows the full-screen button and the
        // seek bar, the reverse of the mode 3 case.
        assertEquals(View.GONE, view.findViewById(R.id.fs_definition_btn).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.fs_screen_btn).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.fs_seekbar).getVisibility());
    }
}
