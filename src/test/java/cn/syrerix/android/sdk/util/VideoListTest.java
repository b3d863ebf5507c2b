/*
 * Builds Videos from a bare TransCodingInformation that carries only an entry id, and checks the
 * order in which VideoList plays them. Ads passed in any order play as pre-roll, then the main
 * video, then post-roll. Skipping the pre-roll goes to the video, and a list without ads holds the
 * video alone.
 */
package cn.syrerix.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.syrerix.android.sdk.impl.TransCodingInformation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The play order of a video and its ads: pre-roll ad, video, post-roll ad. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    /** adPosition: 0 pre-roll, 2 post-roll, -1 the video itself. */
    private static Video video(String id, int adPosition) {
        TransCodingInformation information = new TransCodingInformation();
        information.setEntryId(id);
        // An ad Video takes its position through the second constructor, and the main video uses
        // the one-argument form.
        return adPosition < 0 ? new Video(information) : new Video(information, adPosition);
    }

    @Test
    public void playsThePreAdTheVideoAndThePostAdWhateverTheOrderGiven() {
        VideoList list = new VideoList();
        // The post-roll is given before the pre-roll, yet next() still yields pre, main, post.
        list.addAll(Arrays.asList(video("post", 2), video("pre", 0)), video("main", -1));
        // Before the first next(), the list already reports an ad, because it starts on the
        // pre-roll.
        assertTrue("a list with ads starts on an ad", list.isPlayingAD());
        assertEquals("pre", list.next().getEntryId());
        assertTrue(list.isPlayingAD());
        assertEquals("main", list.next().getEntryId());
        assertFalse(list.isPlayingAD());
        assertTrue(list.hasNext());
        assertEquals("post", list.next().getEntryId());
        assertTrue(list.isPlayingAD());
        assertFalse(list.hasNext());

        // After reset and one next(), the list stands on the pre-roll; preparePlayVideo then skips
        // it.
        list.reset();
        list.next();
        list.preparePlayVideo();
        assertEquals("skipping the ad goes to the video", "main", list.next().getEntryId());
    }

    @Test
    public void aListWithoutAdsHoldsTheVideoAlone() {
        VideoList list = new VideoList();
        // A null ad list is accepted.
        list.addAll(null, video("main", -1));
        assertFalse(list.isPlayingAD());
        // hasNext is false from the start, yet after preparePlayVideo, next() still returns the
        // video.
        assertFalse(list.hasNext());
        list.preparePlayVideo();
        assertEquals("main", list.next().getEntryId());
        assertFalse(list.isPlayingAD());
    }
}
