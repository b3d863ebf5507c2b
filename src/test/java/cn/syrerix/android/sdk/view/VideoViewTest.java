/*
 * Tests VideoView end to end against a VideoPlatformStub holding five entries, using a fresh
 * VideoManager per test built on the shared SmvpClient. Each test shows the view in an Activity,
 * creates its surface and plays an entry by id, player configuration and rendition. It then moves
 * Robolectric's main looper on in whole seconds to drive playback, the control bar, progress
 * broadcasts and the pl and vs reports the stub records. writeDownload rebuilds the folder a
 * finished download leaves, so offline playing through FileUtils.getDownloadData can be tested
 * without downloading; PlayVideoActivityTest uses it too.
 */
package cn.syrerix.android.sdk.view;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static cn.syrerix.android.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import cn.syrerix.android.sdk.R;
import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.TestSupport;
import cn.syrerix.android.sdk.VideoManager;
import cn.syrerix.android.sdk.callback.ResponseListener;
import cn.syrerix.android.sdk.util.FileUtils;
import cn.syrerix.android.sdk.util.SDKConstants;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import platformstub.VideoPlatformStub;

/** The newer VideoView playing online and offline, and its control bar. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    /**
     * Started once per class. serverErrorsShowTheirToasts stops it and then starts a new one with
     * the same entries.
     */
    private static VideoPlatformStub stub;
    private VideoManager manager;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = TestSupport.startStub(TOKEN);
        // Each 1024 bytes makes one 2 s segment, so v-long plays 40 s, v-short 4 s, v-other 6 s
        // and v-withdrawn 2 s.
        stub.addEntry("v-long", "Long", TestSupport.videoBytes(20 * 1024));
        stub.addEntry("v-short", "Short", TestSupport.videoBytes(2 * 1024));
        stub.addEntry("v-other", "Other", TestSupport.videoBytes(3 * 1024));
        stub.addEntry("v-withdrawn", "Withdrawn", TestSupport.videoBytes(1024));
        // v-empty has no media at all; playing it gives the no_available_video toast.
        stub.addEntry("v-empty", "Empty", new byte[0]);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void setUp() throws Exception {
        // A new manager per test, bound to the application context and released again in tearDown.
        manager = new VideoManager(SmvpClient.getInstance(TOKEN), RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The manager is released before the client it was built on, and the static local server
        // is stopped last.
        manager.release();
        SmvpClient.getInstance(TOKEN).release();
        SmvpClient.getLocalHttpServer().stop();
    }

    /** A VideoView shown in an Activity, with its surface created as Android would. */
    private static VideoView showVideoView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoView view = new VideoView(activity);
        activity.setContentView(view);
        // Runs any work posted during setContentView before the surface is created.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.createSurface((SurfaceView) view.findViewById(R.id.surface_view));
        return view;
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Leaves what a finished download of the entry's ANDROID_HD rendition leaves in its folder
     * under the external storage: the playlist, its segments (unless withMedia is false) and the
     * info file. Returns the folder.
     */
    static File writeDownload(String id, boolean withMedia) throws IOException {
        String url = "http://api.alpha.example/media/" + id + "/ANDROID_HD/index.m3u8";
        File dir = new File(Environment.getExternalStorageDirectory(), id + "_ANDROID_HD");
        // mkdirs returns false without throwing when the folder already exists, so a second call
        // for the same id rewrites the files.
        dir.mkdirs();
        if (withMedia) {
            byte[] playlist = fetch(url);
            Files.write(new File(dir, "index.m3u8").toPath(), playlist);
            // Each line not starting with # is taken as a segment name. It is fetched by replacing
            // index.m3u8 in the playlist URL and saved under the same name.
            for (String line : new String(playlist, StandardCharsets.UTF_8).split("\n")) {
                if (!line.startsWith("#")) {
                    Files.write(new File(dir, line).toPath(), fetch(url.replace("index.m3u8", line)));
                }
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("id", id);
        info.addProperty("title", "Saved " + id);
        info.addProperty("definition", "ANDROID_HD");
        info.addProperty("downloadUrl", url);
        info.addProperty("renditionId", id + "_ANDROID_HD");
        info.add("directory", new Gson().toJsonTree(dir)); // a File, as DownloadTask's Gson writes it
        // Marks the download as finished; getDownloadData reads this info file back to play the
        // folder.
        info.addProperty("currentStatus", SDKConstants.STATUS_SUCCESS);
        Files.write(new File(dir, "info").toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void playsAnOnlineVideoWithProgressBroadcastsAndAnalytics() {
        List<Intent> broadcasts = new ArrayList<>();
        // The receiver collects each progress broadcast as the main looper runs.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("cn.syrerix.sdk.progress.changed"));
        // Counts the reports already held, so only this test's reports are read.
        int before = stub.reports().size();

        VideoView view = showVideoView();
        view.playVideo(manager, "v-long", "player-plain", "ANDROID_HD");
        await("auto play", view::isPlaying);
        long start = view.getCurrentPosition();
        idleFor(3);
        // 3 s of looper time must move playback on by at least 3000 ms.
        assertTrue(view.getCurrentPosition() >= start + 3000);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("v-long", last.getStringExtra("id"));
        assertEquals("Long", last.getStringExtra("title"));
        float seconds = last.getFloatExtra("progress", -1);
        // The broadcast progress is a float in seconds. It must be at least 3 and no more than the
        // current position, because it was sent on an earlier tick.
        assertTrue(seconds >= 3 && seconds <= view.getCurrentPosition() / 1000f);

        // 20 segments: 40 s, reported as 41.5 s; ticks each second, about 2.4% apart.
        idleFor(40);
        assertFalse(view.isPlaying());
        assertEquals(VideoView.STATE_PLAYBACK_COMPLETED, view.getCurrentStatus()); // completed: player-plain does not loop
        // One pl report plus eleven vs steps, 0 through 100 in tens, make the 12 reports waited
        // for.
        await("the reports", () -> stub.reports().size() >= before + 12);
        List<Map<String, String>> reports = stub.reports();
        reports = reports.subList(before, reports.size());
        assertEquals("pl", reports.get(0).get("event"));
        assertEquals("v-long", reports.get(0).get("entry_id"));
        assertEquals(stub.publisherId(), reports.get(0).get("publisher_id"));
        List<Integer> steps = new ArrayList<>();
        for (Map<String, String> report : reports.subList(1, reports.size())) {
            assertEquals("vs", report.get("event"));
            steps.add(Integer.valueOf(report.get("progress")));
        }
        // The steps are compared after sorting, so the order in which they reached the stub does
        // not matter.
        steps.sort(null);
        assertEquals(Arrays.asList(0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100), steps);
    }

    @Test
    public void mutedLoopingPlayerWaitsForStartPlaysAgainAndChangesVideo() {
        int before = stub.reports().size();
        VideoView view = showVideoView();
        view.playVideo(manager, "v-short", "player-muted", "ANDROID_HD");
        // With no auto play, the pl report is the sign that the play info has arrived.
        await("the play info", () -> stub.reports().size() > before); // its pl report
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // The muted player configuration mutes the music stream while it is shown.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(0, view.getCurrentStatus()); // idle: no auto play

        view.startOrPause();
        await("start", view::isPlaying);
        // Seeks to 2500 ms of the 4 s video. After 2 s more, playback has passed its end and the
        // looping player starts over, so the position is back under 2000.
        view.seekToPosition(2500);
        assertEquals(2500, view.getCurrentPosition());
        idleFor(2); // past the end of the 4 s video
        await("the loop", view::isPlaying);
        assertTrue(view.getCurrentPosition() < 2000);
        view.startOrPause();
        assertFalse(view.isPlaying());

        // Index of the first report after the change, so only the new video's reports are
        // searched.
        int changed = stub.reports().size();
        view.changeVideo("v-other", "ANDROID_SMOOTH");
        await("the other video", view::isPlaying);
        assertEquals("v-other", view.getTranscodingInformation().getEntryId());
        // v-other is three 2 s segments: 6000 + 1500 = 7500 ms.
        assertEquals(3 * 2000 + 1500, view.getDuration());
        idleFor(1);
        // The change must report a fresh vs 0 for v-other.
        await("the other video's vs 0", () -> stub.reports().stream().skip(changed)
                .anyMatch(r -> "v-other".equals(r.get("entry_id")) && "0".equals(r.get("progress"))));

        // The mute lasts only while the muted player is on screen.
        TestSupport.destroySurface((SurfaceView) view.findViewById(R.id.surface_view));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void serverErrorsShowTheirToasts() throws Exception {
        VideoView view = showVideoView();
        expectToast(view, "v-empty", R.string.no_available_video);
        // v-missing was never added to the stub.
        expectToast(view, "v-missing", R.string.resource_not_found);
        // deactivate is asynchronous. awaitDeactivated waits until a get shows the entry inactive,
        // and only then must playing it give resource_not_available.
        manager.deactivate("v-withdrawn");
        awaitDeactivated("v-withdrawn");
        expectToast(view, "v-withdrawn", R.string.resource_not_available);

        stub.stop();
        VideoPlatformStub limited = new VideoPlatformStub(TOKEN, 1); // the player call uses it up
        limited.start(new File(System.getProperty("stub.keystore")), "changeit".toCharArray());
        try {
            expectToast(view, "v-long", R.string.api_limit_exceeded);
        } finally {
            limited.stop();
            // Runs in finally, so later tests find a stub with the same entries even when the
            // toast check fails.
            startStub();
        }
    }

    /** Volley may run a get before the deactivation sent earlier: ask again until it shows. */
    private void awaitDeactivated(String id) {
        // A one-element array lets the anonymous listener hand its latest answer to the polling
        // lambda.
        String[] answer = new String[1];
        ResponseListener probe = new ResponseListener() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(Throwable throwable) {
                answer[0] = String.valueOf(throwable);
            }
        };
        manager.get(id, probe);
        await("the deactivation", () -> {
            String got = answer[0];
            // An answer that arrived but still shows the entry active is cleared, and the get is
            // sent again. A null answer means the last get is still in flight.
            boolean deactivated = got != null && got.contains("\"activated\":false");
            if (got != null && !deactivated) {
                answer[0] = null;
                manager.get(id, probe);
            }
            return deactivated;
        });
    }

    private void expectToast(VideoView view, String id, int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        view.playVideo(manager, id, "player-plain", "ANDROID_HD");
        // ShadowToast keeps the text of the latest toast, so the poll ends once this message is
        // the newest one.
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void controlBarPlaysPausesSeeksResizesAndChangesDefinition() {
        VideoView view = showVideoView();
        view.playVideo(manager, "v-long", "player-plain", "ANDROID_HD");
        await("auto play", view::isPlaying);
        FullScreenControlView bar = view.findViewById(R.id.control_view);
        ImageView play = bar.findViewById(R.id.fs_play_btn);
        play.performClick();
        assertFalse(view.isPlaying());
        // The play button's icon flips between play and pause as playback stops and starts.
        assertTrue("the play icon", shows(play, R.drawable.play));
        bar.findViewById(R.id.fs_big_play_btn).performClick();
        assertTrue(view.isPlaying());
        assertTrue("the pause icon", shows(play, R.drawable.pause));

        SeekBar seekBar = bar.findViewById(R.id.fs_seekbar);
        // The seek bar runs from 0 to 1000, so progress 500 means half the duration and 750 means
        // three quarters.
        assertEquals(1000, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 500, true);
        // A drag move seeks at once: 500 of 1000 puts the position at half the duration.
        assertEquals(view.getDuration() / 2, view.getCurrentPosition());
        // a move within the second after a seek waits; letting go seeks to the thumb
        seekBar.setProgress(750);
        drag.onProgressChanged(seekBar, 750, true);
        drag.onStopTrackingTouch(seekBar);
        // For example, a 41500 ms duration gives 41500 * 750 / 1000 = 31125 ms. The 750L makes the
        // multiplication a long one.
        assertEquals((int) (view.getDuration() * 750L / 1000), view.getCurrentPosition());

        View screen = bar.findViewById(R.id.fs_screen_btn);
        screen.performClick();
        assertTrue(view.isFullScreen());
        // Full screen gives the view landscape-shaped layout params; a second click on the same
        // button leaves full screen.
        assertTrue("landscape size", view.getLayoutParams().width > view.getLayoutParams().height);
        screen.performClick();
        assertFalse(view.isFullScreen());

        Button definition = bar.findViewById(R.id.fs_definition_btn);
        // HD is the label shown for ANDROID_HD.
        assertEquals("HD", definition.getText().toString());
        definition.performClick();
        PopupWindow popup = bar.getPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.definition_list);
        ListAdapter labels = list.getAdapter();
        assertEquals(3, labels.getCount());
        assertEquals(Arrays.asList("Smooth", "Standard", "HD"),
                Arrays.asList(labels.getItem(0), labels.getItem(1), labels.getItem(2)));
        long position = view.getCurrentPosition();
        // Picking item 1 switches to ANDROID_STANDARD and closes the popup. The view reloads and
        // resumes at or after the position it had.
        list.performItemClick(labels.getView(1, null, list), 1, 1);
        assertFalse(popup.isShowing());
        assertEquals("Standard", definition.getText().toString());
        assertEquals("ANDROID_STANDARD", view.getDefinitionInfo().getCurrentDefinition());
        await("the standard rendition", view::isPlaying);
        assertTrue(view.getCurrentPosition() >= position);

        // Display modes: 1 (a video ad) hides the definition button, 2 (a picture ad) the bar.
        bar.setDisplayMode(1);
        assertEquals(View.GONE, definition.getVisibility());
        bar.setDisplayMode(2);
        assertFalse(bar.isShowing());
        // Mode 2 makes the bar INVISIBLE rather than GONE, and mode 0 brings the definition button
        // back.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        bar.setDisplayMode(0);
        assertEquals(View.VISIBLE, definition.getVisibility());
    }

    private static boolean shows(ImageView button, int drawable) {
        // Icons are compared by pixel content through sameAs rather than by drawable identity.
        Bitmap expected = ((BitmapDrawable) button.getContext().getDrawable(drawable)).getBitmap();
        return button.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(expected);
    }

    @Test
    public void aFirstProgressPastNinetyPercentIsNotReported() {
        int before = stub.reports().size();
        VideoView view = showVideoView();
        view.playVideo(manager, "v-long", "player-plain", "ANDROID_HD");
        view.seekToPosition(39000); // 94% of 41.5 s: a jump of 104 from the start value -10
        await("auto play", view::isPlaying);
        idleFor(2);
        // Two seconds on from 39000 ms carry playback past the 41.5 s end.
        assertEquals(VideoView.STATE_PLAYBACK_COMPLETED, view.getCurrentStatus());
        // The bar's play button replays from 0, which is reported again as the first step.
        view.findViewById(R.id.fs_play_btn).performClick();
        // Only two reports are awaited: the pl of the first play and the vs 0 of the replay, since
        // the first play's jump past 90 % gave no vs.
        await("the replay's first report", () -> stub.reports().size() >= before + 2);
        List<Map<String, String>> reports = stub.reports().subList(before, before + 2);
        assertEquals("pl", reports.get(0).get("event"));
        assertEquals("vs", reports.get(1).get("event"));
        assertEquals("0", reports.get(1).get("progress"));
    }

    @Test
    public void playsAFinishedDownloadButNotOneWithoutItsPlaylist() throws Exception {
        VideoView view = showVideoView();
        // A folder that holds only the info file: playVideo with true leaves the view idle at
        // status 0.
        view.playVideo(FileUtils.getDownloadData(new File(writeDownload("v-other", false), "info")), true);
        assertEquals(0, view.getCurrentStatus());

        view.playVideo(FileUtils.getDownloadData(new File(writeDownload("v-short", true), "info")), true);
        await("offline play", view::isPlaying);
        assertEquals("Saved v-short", view.getTranscodingInformation().getTitle());
        // v-short is two 2 s segments: 4000 + 1500 = 5500 ms.
        assertEquals(2 * 2000 + 1500, view.getDuration());
        long start = view.getCurrentPosition();
        idleFor(1);
        // One second of looper time must advance offline playback by at least 1000 ms.
        assertTrue(view.getCurrentPosition() >= start + 1000);
    }
}
