/*
 * Checks the older SmvpVideoManager, reached through the client, against a platform stub that
 * holds two entries. Its Result handler gets a parsed JSONObject on success, and await returns the
 * handler, so a test reads success or failure in one expression. Unlike in the newer generation, a
 * platform error arrives here as its code alone, in the failure message.
 */
package cn.syrerix.android.sdk.entries;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static cn.syrerix.android.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.TestSupport;
import cn.syrerix.android.sdk.callback.SmvpJsonHttpResponseHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platformstub.VideoPlatformStub;

/** The older generation's queries, play info, update and play analytics. */
@RunWith(RobolectricTestRunner.class)
public class SmvpVideoManagerTest {

    /**
     * This reference is replaced whenever a test restarts the stub, and both entries are added
     * again each time.
     */
    private static VideoPlatformStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = TestSupport.startStub(TOKEN);
        stub.addEntry("v-one", "First", TestSupport.videoBytes(3000));
        stub.addEntry("v-two", "Second", TestSupport.videoBytes(100));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    private static class Result extends SmvpJsonHttpResponseHandler {
        JSONObject success;
        Throwable failure;

        @Override
        public void onSuccess(JSONObject videoObj) {
            success = videoObj;
        }

        @Override
        public void onFailure(Throwable error) {
            failure = error;
        }

        /**
         * Returns this rather than the body, since a test may expect either field to be set.
         */
        Result await() {
            TestSupport.await("an answer", () -> success != null || failure != null);
            return this;
        }
    }

    private SmvpVideoManager manager() {
        return SmvpClient.getInstance(TOKEN).getVideoManager();
    }

    @Test
    public void getAndListReachTheServersEntries() throws Exception {
        Result got = new Result();
        manager().get("v-one", got);
        assertEquals("First", got.await().success.getString("title"));

        Result listed = new Result();
        // With two entries, list(1, 10, ...) returns only v-two, the entry added second.
        manager().list(1, 10, null, listed);
        JSONArray entries = listed.await().success.getJSONArray("entries");
        assertEquals(1, entries.length());
        assertEquals("v-two", entries.getJSONObject(0).getString("id"));
    }

    @Test
    public void errorBodiesReachOnFailureWithTheirCode() throws Exception {
        Result missing = new Result();
        manager().get("no-such-video", missing);
        // The message is the bare error code, not a JSON body.
        assertEquals("RESOURCE_NOT_FOUND", missing.await().failure.getMessage());

        // A stub that expects a different token rejects the client's TOKEN with TOKEN_WRONG. The
        // finally block stops it and brings back the usual stub for the other tests.
        stub.stop();
        VideoPlatformStub other = TestSupport.startStub("another-token");
        try {
            Result wrongToken = new Result();
            manager().get("v-one", wrongToken);
            assertEquals("TOKEN_WRONG", wrongToken.await().failure.getMessage());
        } finally {
            other.stop();
            startStub();
        }
    }

    @Test
    public void playInfoGivesIosOrAndroidRenditions() throws Exception {
        Result m3u8 = new Result();
        // jsonM3U8 yields IOS_ renditions and jsonMP4 yields ANDROID_ ones, as the name prefixes
        // checked below show.
        manager().jsonM3U8("v-one", m3u8);
        JSONObject rendition = m3u8.await().success.getJSONArray("entries").getJSONObject(0)
                .getJSONArray("renditions").getJSONObject(0);
        assertTrue(rendition.getString("name").startsWith("IOS_"));

        Result mp4 = new Result();
        manager().jsonMP4("v-one", mp4);
        rendition = mp4.await().success.getJSONArray("entries").getJSONObject(0)
                .getJSONArray("renditions").getJSONObject(0);
        assertTrue(rendition.getString("name").startsWith("ANDROID_"));
    }

    @Test
    public void updateChangesTheGivenFieldsAndANullIdSendsNothing() throws Exception {
        Result skipped = new Result();
        // A null id must send nothing. The handler is checked only at the end, after the other
        // awaits have run the looper.
        manager().update(null, "Ignored", null, null, null, skipped);

        Result updated = new Result();
        // Every field given is changed, including activated, which is set to false.
        manager().update("v-two", "Renamed", "About it", new String[] { "a", "b" }, false, updated);
        JSONObject entry = updated.await().success;
        assertEquals("Renamed", entry.getString("title"));
        assertEquals("About it", entry.getString("description"));
        assertEquals(2, entry.getJSONArray("tags").length());
        assertEquals(false, entry.getBoolean("activated"));

        Result got = new Result();
        // A separate get confirms that the server kept the change and did not just echo it.
        manager().get("v-two", got);
        assertEquals("Renamed", got.await().success.getString("title"));
        assertNull(skipped.success);
        assertNull(skipped.failure);
    }

    @Test
    public void playProgressIsReportedToTheAnalyticsHost() {
        int before = stub.reports().size();
        // Here reportPlayProgress is static, unlike the newer manager's instance method.
        SmvpVideoManager.reportPlayProgress("pub-1", "v-one");
        await("the pl report", () -> stub.reports().size() == before + 1);
        SmvpVideoManager.reportPlayProgress("pub-1", "v-one", 30);
        await("the vs report", () -> stub.reports().size() == before + 2);

        List<Map<String, String>> reports = stub.reports();
        Map<String, String> play = reports.get(before);
        Map<String, String> progress = reports.get(before + 1);
        // The two reports may arrive in either order, so they are swapped when the first one is
        // the vs report.
        if ("vs".equals(play.get("event"))) {
            Map<String, String> swap = play;
            play = progress;
            progress = swap;
        }
        assertEquals("pl", play.get("event"));
        assertEquals("v-one", play.get("entry_id"));
        assertEquals("pub-1", play.get("publisher_id"));
        assertEquals("vs", progress.get("event"));
        assertEquals("30", progress.get("progress"));

        // values with a space or an ampersand arrive as they were given
        SmvpVideoManager.reportPlayProgress("pub 1", "v&one", 40);
        // This report is awaited on its own, so it sits at index before + 2.
        await("the encoded report", () -> stub.reports().size() == before + 3);
        assertEquals("v&one", stub.reports().get(before + 2).get("entry_id"));
        assertEquals("pub 1", stub.reports().get(before + 2).get("publisher_id"));
    }
}
