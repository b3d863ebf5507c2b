/*
 * Checks the newer VideoManager against a platform stub that is started once for the class and
 * holds two entries. Result catches each call's answer: its await runs the main looper until a
 * callback fires, then parses the body, so tests read JSON fields directly. The tests cover
 * successful platform calls, updates and activation, how errors are routed, queue shutdown on
 * release, and the analytics reports the stub records.
 */
package cn.syrerix.android.sdk;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static cn.syrerix.android.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.syrerix.android.sdk.callback.ResponseListener;
import cn.syrerix.android.sdk.util.VideoData;

import com.android.volley.VolleyError;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platformstub.VideoPlatformStub;

/** The newer generation's platform calls and play analytics. */
@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {

    /**
     * All tests share this stub. The failure test stops and restarts it, which replaces this
     * reference and adds both entries again.
     */
    private static VideoPlatformStub stub;
    private VideoManager manager;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = TestSupport.startStub(TOKEN);
        stub.addEntry("n-one", "First", TestSupport.videoBytes(2048));
        stub.addEntry("n-two", "Second", TestSupport.videoBytes(100));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void createManager() {
        // Each test gets its own manager, built directly from the client and the application.
        manager = new VideoManager(SmvpClient.getInstance(TOKEN), RuntimeEnvironment.getApplication());
    }

    /**
     * Keeps only the last success body or failure. A test that expects no answer reads the fields
     * without awaiting.
     */
    private static class Result extends ResponseListener {
        String success;
        Throwable failure;

        @Override
        public void onSuccess(String response) {
            success = response;
        }

        @Override
        public void onFailure(Throwable throwable) {
            failure = throwable;
        }

        /**
         * A failure becomes an AssertionError that names it, so tests that expect success need no
         * separate check.
         */
        JSONObject await() throws Exception {
            TestSupport.await("an answer", () -> success != null || failure != null);
            if (success == null) {
                throw new AssertionError("failed: " + failure);
            }
            return new JSONObject(success);
        }
    }

    @Test
    public void platformCallsDeliverTheBodyToOnSuccess() throws Exception {
        Result got = new Result();
        manager.get("n-one", got);
        assertEquals("First", got.await().getString("title"));

        Result listed = new Result();
        // Asking list for one item from 0 returns n-one, the entry added first.
        manager.list(0, 1, null, listed);
        assertEquals("n-one", listed.await().getJSONArray("entries").getJSONObject(0).getString("id"));

        Result json = new Result();
        manager.json("n-one", json);
        JSONObject entry = json.await().getJSONArray("entries").getJSONObject(0);
        assertEquals("ANDROID_SMOOTH", entry.getJSONArray("renditions").getJSONObject(0).getString("name"));

        Result player = new Result();
        manager.getPlayer("player-muted", player);
        assertEquals("true", player.await().getString("muted"));

        Result players = new Result();
        manager.getAllPlayers(players);
        // The stub serves four player configurations, player-muted among them.
        assertEquals(4, players.await().getJSONArray("players").length());
    }

    @Test
    public void updatesActivationAndANullIdSendsNothing() throws Exception {
        // A VideoData with no id must send nothing. Its fields are checked only at the end, after
        // the later awaits have run the looper long enough for any stray answer to arrive.
        Result skipped = new Result();
        manager.update(new VideoData(), skipped);

        Result updated = new Result();
        manager.update("n-two", "Renamed", null, new String[] { "x" }, updated);
        JSONObject entry = updated.await();
        assertEquals("Renamed", entry.getString("title"));
        assertEquals("x", entry.getJSONArray("tags").getString(0));

        VideoData data = new VideoData();
        data.setId("n-two");
        data.setDescription("Told");
        Result byData = new Result();
        manager.update(data, byData);
        assertEquals("Told", byData.await().getString("description"));

        // deactivate and activate take no listener, so the state is polled through activated until
        // get reports the change.
        manager.deactivate("n-two");
        await("the deactivation", () -> !activated("n-two"));
        manager.activate("n-two");
        await("the activation", () -> activated("n-two"));
        assertNull(skipped.success);
        assertNull(skipped.failure);
    }

    /**
     * Each probe is a fresh get, so it reads the server's current state.
     */
    private boolean activated(String id) {
        Result probe = new Result();
        manager.get(id, probe);
        try {
            return probe.await().getBoolean("activated");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void errorBodiesAndHttpErrorsReachOnFailure() throws Exception {
        Result missing = new Result();
        manager.json("no-such-video", missing);
        await("the error", () -> missing.failure != null || missing.success != null);
        assertNull(missing.success);
        // The newer generation passes the whole error body to onFailure as the message, so the
        // error code is read from it as JSON.
        assertEquals("RESOURCE_NOT_FOUND", new JSONObject(missing.failure.getMessage()).getString("error"));
        Result broken = new Result();
        // Calling onResponse directly shows that an unparsable body goes to onFailure as a
        // JSONException instead of being thrown.
        broken.onResponse("{not json");
        assertTrue(broken.failure instanceof JSONException);

        // Stopping the stub makes the request fail at the HTTP level, which arrives as a
        // VolleyError. The finally block restarts the stub for the remaining tests and for
        // stopStub.
        stub.stop();
        try {
            Result unreachable = new Result();
            manager.get("n-one", unreachable);
            await("the HTTP error", () -> unreachable.failure != null || unreachable.success != null);
            assertTrue(unreachable.failure instanceof VolleyError);
        } finally {
            startStub();
        }
    }

    @Test
    public void releaseEndsTheQueueThreads() {
        // Counted before the new manager exists. After release the count must fall back to this
        // value or below, which shows that the manager's queue threads have ended.
        long before = volleyThreads();
        new VideoManager(SmvpClient.getInstance(TOKEN), RuntimeEnvironment.getApplication()).release();
        await("the queue's threads to end", () -> volleyThreads() <= before);
    }

    private static long volleyThreads() {
        // Counts live threads whose class belongs to the com.android.volley package.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    @Test
    public void playProgressIsReportedToTheAnalyticsHost() {
        // The stub is shared, so reports are counted from this baseline rather than from zero.
        int before = stub.reports().size();
        manager.reportPlayProgress("pub-2", "n-one");
        await("the pl report", () -> stub.reports().size() == before + 1);
        manager.reportPlayProgress("pub-2", "n-one", 40);
        await("the vs report", () -> stub.reports().size() == before + 2);

        List<Map<String, String>> reports = stub.reports().subList(before, before + 2);
        // The two reports are sent separately and may arrive in either order, so each one is
        // picked out by its event field.
        Map<String, String> play = "pl".equals(reports.get(0).get("event")) ? reports.get(0) : reports.get(1);
        Map<String, String> progress = play == reports.get(0) ? reports.get(1) : reports.get(0);
        assertEquals("pl", play.get("event"));
        assertEquals("n-one", play.get("entry_id"));
        assertEquals("pub-2", play.get("publisher_id"));
        // A play report carries no progress. Only the vs report does, with the value given as a
        // string.
        assertFalse(play.containsKey("progress"));
        assertEquals("vs", progress.get("event"));
        assertEquals("40", progress.get("progress"));

        // values with a space or an ampersand arrive as they were given
        manager.reportPlayProgress("pub 2", "n&one", 50);
        // The third report is awaited on its own, so it sits at index before + 2.
        await("the encoded report", () -> stub.reports().size() == before + 3);
        assertEquals("n&one", stub.reports().get(before + 2).get("entry_id"));
        assertEquals("pub 2", stub.reports().get(before + 2).get("publisher_id"));
    }
}
