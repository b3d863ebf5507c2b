package cn.syrerix.android.sdk.view;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayOfflineVideoActivityTest {

    @Test
    public void withoutDownloadInfoItFinishes() {
        PlayOfflineVideoActivity activity = Robolectric.buildActivity(PlayOfflineVideoActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
