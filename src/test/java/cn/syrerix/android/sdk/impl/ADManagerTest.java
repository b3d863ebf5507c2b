/*
 * Builds ADManagers from ad lists that Gson parses, and checks which positions report a picture
 * ad. A video ad is fetched into the video list through a VideoManager backed by the stub, which
 * holds that ad's entry. Showing a position with nothing to display calls the view's completion
 * listener straight away. The pre-roll flag stops a picture from showing twice.
 */
package cn.syrerix.android.sdk.impl;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static cn.syrerix.android.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.TestSupport;
import cn.syrerix.android.sdk.VideoManager;
import cn.syrerix.android.sdk.util.Video;
import cn.syrerix.android.sdk.view.ImageADView;

import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platformstub.VideoPlatformStub;

/** The ad positions: one ad per position, picture ads shown, video ads fetched. */
@RunWith(RobolectricTestRunner.class)
public class ADManagerTest {

    private static VideoPlatformStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = TestSupport.startStub(TOKEN);
        stub.addEntry("ad-post-video", "Post ad", TestSupport.videoBytes(1024));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    /**
     * Single quotes keep the JSON readable inside Java strings; every one becomes a double quote
     * before parsing, so ad values here cannot contain an apostrophe.
     */
    private static PlayerProperty.OwnAD[] ads(String json) {
        return new Gson().fromJson(json.replace('\'', '"'), PlayerProperty.OwnAD[].class);
    }

    @Test
    public void keepsOnePictureAdPerPositionAndFetchesVideoAdsApart() {
        Context context = RuntimeEnvironment.getApplication();
        // Two pre-roll pictures, one pause picture, a post-roll video ad and a middle entry
        // without a preview.
        ADManager manager = new ADManager(context, ads("["
                + "{'position':'post','type':'video','entry_id':'ad-post-video','link':'http://ads.example/v'},"
                + "{'position':'pause','type':'pic','preview':'http://api.alpha.example/images/a.png'},"
                + "{'position':'pre','type':'pic','preview':'http://api.alpha.example/images/b.png'},"
                + "{'position':'pre','type':'pic','preview':'http://api.alpha.example/images/c.png'},"
                + "{'position':'middle','type':'pic'}]"),
                new VideoManager(SmvpClient.getInstance(TOKEN), context));
        assertTrue(manager.hasAD(ADManager.POSITION_PRE));
        assertTrue(manager.hasAD(ADManager.POSITION_PAUSE));
        // Only picture ads count for hasAD, so the post position, which holds only a video ad,
        // reports false.
        assertFalse("a video ad is no picture ad", manager.hasAD(ADManager.POSITION_POST));
        assertFalse(manager.hasAD(3));

        // The video ad is fetched in the background, so the test waits until it appears in the
        // list.
        await("the video ad", () -> manager.getVideoList().size() == 1);
        Video video = manager.getVideoList().get(0);
        assertTrue(video.isAD());
        assertEquals("ad-post-video", video.getEntryId());
        // The entry id and the click link come from the ad definition, and the Video is flagged as
        // an ad.
        assertEquals("http://ads.example/v", video.getLink());
    }

    @Test
    public void showingAPositionWithoutAPictureToShowCompletesAtOnce() {
        Context context = RuntimeEnvironment.getApplication();
        int[] completions = new int[1];
        ImageADView view = new ImageADView(context);
        view.setADCompletionListener(() -> completions[0]++);

        // A null ad array and a null VideoManager are accepted.
        ADManager none = new ADManager(context, null, null);
        for (int position = ADManager.POSITION_PRE; position <= ADManager.POSITION_POST; position++) {
            assertFalse(none.hasAD(position));
            // With no ads, each position from POSITION_PRE to POSITION_POST completes at once,
            // which is three completions in all.
            none.showAD(position, view);
        }
        assertEquals(3, completions[0]);

        ADManager preOnly = new ADManager(context,
                ads("[{'position':'pre','type':'pic','preview':'http://api.alpha.example/images/p.png'}]"), null);
        assertFalse(preOnly.isPreADPlayed());
        // Once the pre-roll picture is marked as played, showing it again only completes, which
        // raises the count from 3 to 4.
        preOnly.setPicPreADPlayed(true);
        assertTrue(preOnly.isPreADPlayed());
        preOnly.showAD(ADManager.POSITION_PRE, view);
        assertEquals("a pre-roll picture shows once", 4, completions[0]);
    }
}
