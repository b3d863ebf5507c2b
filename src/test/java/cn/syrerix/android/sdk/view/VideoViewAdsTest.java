/*
 * Tests the ads VideoView plays around the main entry v-main under two player configurations. With
 * player-pic-ads, pictures show before the video, while it is paused and after it. With
 * player-video-ads, ad entries play as videos before and after it. Time is moved by hand on
 * Robolectric's main looper, and each countdown text and playing state is checked at fixed points
 * between ticks. A tap on an ad that has a link must start WebViewActivity with that link in the
 * "link" extra, which assertOpened reads back from the activity.
 */
package cn.syrerix.android.sdk.view;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static cn.syrerix.android.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syrerix.android.sdk.R;
import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.TestSupport;
import cn.syrerix.android.sdk.VideoManager;
import cn.syrerix.android.sdk.impl.WebViewActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platformstub.VideoPlatformStub;

/** The newer player's picture and video ads, and a tap on an ad opening its link. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewAdsTest {

    private static VideoPlatformStub stub;

    /**
     * The activity made by the latest play call; assertOpened looks in it for started intents.
     */
    private Activity activity;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = TestSupport.startStub(TOKEN);
        // 2 s per 1024-byte segment: the main video 4 s, the ads 2 s and 6 s.
        stub.addEntry("v-main", "Main", TestSupport.videoBytes(2048));
        stub.addEntry("ad-pre-video", "Pre ad", TestSupport.videoBytes(1024));
        stub.addEntry("ad-post-video", "Post ad", TestSupport.videoBytes(3072));
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        // The local HTTP server is static and shared, so it is stopped once after all tests rather
        // than after each one.
        SmvpClient.getLocalHttpServer().stop();
    }

    private VideoView play(String playerId) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoView view = new VideoView(activity);
        activity.setContentView(view);
        // Creates the surface before play starts, as Android would once the view is shown.
        TestSupport.createSurface((SurfaceView) view.findViewById(R.id.surface_view));
        // The tests pass player-pic-ads or player-video-ads as playerId; the rendition is always
        // ANDROID_HD.
        view.playVideo(new VideoManager(SmvpClient.getInstance(TOKEN), activity), "v-main", playerId, "ANDROID_HD");
        return view;
    }

    /**
     * Advances Robolectric's clock. Each redraw a view asks for moves that clock on by a 15 ms
     * frame, so the checks below look half a second away from each countdown tick.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idleUntil(String what, BooleanSupplier condition) {
        // Polls in 100 ms steps, up to 100 steps or 10 s of looper time, then asserts, so a
        // condition that is never met fails with its name.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private void assertOpened(String link) {
        // getNextStartedActivity also removes the intent it returns, so a later call sees only
        // activities started after this one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was opened", started);
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getStringExtra("link"));
    }

    /** The player's duration is the loaded playlist's plus 1500 ms; it tells which entry is loaded. */
    private static void awaitPlaying(VideoView view, String entryId, long seconds) {
        await(entryId + " playing", view::isPlaying);
        assertEquals(entryId, view.getTranscodingInformation().getEntryId());
        // For example, an ad entry of 2 s gives 2 * 1000 + 1500 = 3500 ms.
        assertEquals(seconds * 1000 + 1500, view.getDuration());
    }

    @Test
    public void pictureAdsCountDownBeforeShowOnPauseAndFollowTheVideo() {
        VideoView view = play("player-pic-ads");
        ImageADView ad = (ImageADView) view.findViewById(R.id.ad_view);
        TextView countdown = (TextView) view.findViewById(R.id.ad_duration);
        await("the pre-roll ad", ad::isShown);
        // The pre-roll picture counts down from 3. 1500 ms later, half a second past the first
        // tick, it reads 2 and the main video has not started.
        assertEquals("3", countdown.getText().toString());
        idle(1500);
        assertEquals("2", countdown.getText().toString());
        assertFalse(view.isPlaying());
        // A tap on the pre-roll picture opens its link while the countdown keeps running.
        ad.performClick();
        assertOpened("http://ads.example/pre");
        idle(1000);
        assertEquals("1", countdown.getText().toString());
        assertTrue(ad.isShown());
        idle(1000);
        // After 3.5 s in all, the pre-roll is gone and v-main plays.
        assertFalse(ad.isShown());
        awaitPlaying(view, "v-main", 4);

        // Pausing shows the pause ad, with a close button in place of the countdown. Its picture
        // loads asynchronously, so it is polled for.
        view.startOrPause();
        assertTrue(view.isShowingPauseAD());
        View close = view.findViewById(R.id.ad_close_view);
        assertTrue(close.isShown());
        assertFalse(countdown.isShown());
        ImageView picture = (ImageView) view.findViewById(R.id.ad_image);
        idleUntil("the ad picture", () -> picture.getDrawable() != null);
        assertTrue(ad.isShown());
        // Closing hides the pause ad without resuming; the next startOrPause resumes playback.
        close.performClick();
        assertFalse(ad.isShown());

        view.startOrPause();
        // Three seconds into the 4 s video it still plays with no ad showing. The post-roll
        // appears once the video ends.
        idle(3000);
        assertTrue(view.isPlaying());
        assertFalse(ad.isShown());
        idleUntil("the post-roll ad", ad::isShown);
        assertFalse(view.isPlaying());
        // The post-roll counts down from 2, and a tap on it starts nothing.
        assertEquals("2", countdown.getText().toString());
        ad.performClick();
        assertNull("the post-roll ad has no link", shadowOf(activity).getNextStartedActivity());
        idle(1500);
        assertEquals("1", countdown.getText().toString());
        idle(1000);
        assertFalse(ad.isShown());
        // When the post-roll's 2 s run out, the view ends in STATE_PLAYBACK_COMPLETED.
        assertEquals(VideoView.STATE_PLAYBACK_COMPLETED, view.getCurrentStatus());
    }

    @Test
    public void videoAdsPlayBeforeAndAfterTheVideoAndATapOpensTheirLink() {
        // VideoView takes the video ads ADManager holds when the video's play info arrives.
        VideoView view = play("player-video-ads");
        awaitPlaying(view, "ad-pre-video", 2);
        // The tap is sent as a single ACTION_DOWN at the origin.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        view.onTouchEvent(down);
        assertOpened("http://ads.example/video");

        // 2.5 s covers the 2 s pre-roll. The view then loads v-main, and its 5500 ms duration
        // confirms the switch.
        idle(2500);
        awaitPlaying(view, "v-main", 4);
        view.onTouchEvent(down);
        assertNull("a tap on the video opens nothing", shadowOf(activity).getNextStartedActivity());

        // 4.5 s ends v-main and the 6 s post-roll video follows it; the further 6.5 s ends that
        // too.
        idle(4500);
        awaitPlaying(view, "ad-post-video", 6);
        idle(6500);
        assertFalse(view.isPlaying());
        assertEquals(VideoView.STATE_PLAYBACK_COMPLETED, view.getCurrentStatus());
        assertEquals("the list starts again at the pre-roll ad", "ad-pre-video",
                view.getTranscodingInformation().getEntryId());
    }
}
