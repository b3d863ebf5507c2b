/*
 * Exercises the older DownloadManager against the platform stub. Each download is an HLS
 * rendition, saved as index.m3u8, numbered segment files and an info JSON in a folder named after
 * the id and the definition. Tests hold tasks back before they start, block a segment's file path,
 * or rewrite the saved playlist and info. They then release the client, so the next manager()
 * rebuilds its task list from those folders and resumes the tasks. The @After hook restores the
 * AsyncTask executor and releases the client.
 */
package cn.syrerix.android.sdk.entries;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.TestSupport;
import cn.syrerix.android.sdk.callback.SmvpDownloadListener;
import cn.syrerix.android.sdk.util.SmvpConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import platformstub.VideoPlatformStub;

/** The older generation's offline downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private static VideoPlatformStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = TestSupport.startStub(TOKEN);
        // Cut into 1024-byte segments, 3000 bytes make three segments (1024, 1024 and 952 bytes)
        // and 2000 bytes make two.
        stub.addEntry("d-one", "One", TestSupport.videoBytes(3000));
        stub.addEntry("d-two", "Two", TestSupport.videoBytes(2000));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @After
    public void release() {
        // Undoes any executor a test held, then releases the client so the next test's manager()
        // is built anew.
        ShadowPausedAsyncTask.overrideExecutor(null);
        SmvpClient.getInstance(TOKEN).release();
    }

    /**
     * Keeps every status and progress value in order, counts successes and keeps the last failure.
     */
    private static class Recorder implements SmvpDownloadListener {
        final List<Integer> statuses = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        int successes;
        Exception failure;

        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onProgressChanged(int percent) {
            progress.add(percent);
        }

        @Override
        public void onStatusChanged(int status) {
            statuses.add(status);
        }

        @Override
        public void onFailure(Exception exception) {
            failure = exception;
        }
    }

    private static File storage() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "videos");
    }

    /**
     * Fetched from the client on each call. Until release it yields the same manager, whose task
     * list the tests inspect.
     */
    private static DownloadManager manager() {
        return SmvpClient.getInstance(TOKEN).getVideoManager()
                .getDownloaderManager(RuntimeEnvironment.getApplication(), storage());
    }

    private static DownloadTask download(String id, Recorder recorder) {
        // Every test downloads the IOS_HD rendition, so each folder is named id_IOS_HD.
        DownloadData data = new DownloadData(id, "IOS_HD");
        data.setDownloadListener(recorder);
        return manager().download(data);
    }

    /**
     * Reads the info file the task saves beside the segments. Its currentIndex and currentStatus
     * record where a download stopped.
     */
    private static JSONObject info(File folder) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(folder, "info").toPath()), "UTF-8"));
    }

    @Test
    public void downloadSavesPlaylistSegmentsAndInfo() throws Exception {
        Recorder recorder = new Recorder();
        DownloadTask task = download("d-one", recorder);
        TestSupport.await("the download", () -> recorder.successes == 1);

        File folder = new File(storage(), "d-one_IOS_HD");
        assertEquals(folder, task.getStorageDirectory());
        String playlist = new String(Files.readAllBytes(new File(folder, "index.m3u8").toPath()), "UTF-8");
        assertTrue(playlist.startsWith("#EXTM3U\r\n"));
        // The playlist is saved with CRLF line endings and names its segments locally; seg2.ts
        // being listed shows that all three segments are there.
        assertTrue(playlist.contains("seg2.ts\r\n"));
        // seg1.ts must hold exactly the second 1024-byte slice of the uploaded bytes.
        assertArrayEquals(Arrays.copyOfRange(TestSupport.videoBytes(3000), 1024, 2048),
                Files.readAllBytes(new File(folder, "seg1.ts").toPath()));
        assertEquals(Integer.valueOf(SmvpConstants.STATUS_WAIT), recorder.statuses.get(0));
        assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
        assertEquals(SmvpConstants.STATUS_SUCCESS, task.getDownloadStatus());
        JSONObject info = info(folder);
        assertEquals(SmvpConstants.STATUS_SUCCESS, info.getInt("currentStatus"));
        // currentIndex counts finished segments, so it is 3 once all three are saved.
        assertEquals(3, info.getInt("currentIndex"));
        assertEquals(stub.publisherId(), info.getString("publisherId"));
    }

    @Test
    public void aStoppedTaskDownloadsNothingUntilDownloadAll() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Holding the runnables keeps the task from starting, so stopAll is sure to act before any
        // network work.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Recorder recorder = new Recorder();
        DownloadTask task = download("d-two", recorder);
        manager().stopAll();
        // The held work runs only after the stop, so it sees the stop and writes no playlist, as
        // the assertion below checks.
        held.forEach(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(null);
        TestSupport.await("the stop", () -> recorder.statuses.contains(SmvpConstants.STATUS_STOP));
        File folder = new File(storage(), "d-two_IOS_HD");
        assertFalse(new File(folder, "index.m3u8").exists());
        assertEquals(SmvpConstants.STATUS_STOP, task.getDownloadStatus());

        // An AsyncTask can run only once, so downloadAll has to start a replacement for the
        // stopped task.
        manager().downloadAll();
        // The list holds the task that now runs, not the finished one it replaced.
        assertEquals(AsyncTask.Status.RUNNING, manager().getTaskList().get(0).getStatus());
        TestSupport.await("the download", () -> recorder.successes == 1);
        assertTrue(new File(folder, "seg1.ts").exists());
    }

    @Test
    public void failuresReachOnFailureAndANewManagerResumesFromTheSavedIndex() throws Exception {
        Recorder unknown = new Recorder();
        // An id the stub does not know fails before any segment is fetched and reaches onFailure.
        download("no-such-video", unknown);
        TestSupport.await("the unknown video's failure", () -> unknown.failure != null);

        // A directory where the second segment belongs makes that segment fail.
        File folder = new File(storage(), "d-one_IOS_HD");
        // mkdirs turns seg1.ts into a directory that holds a file, so writing that segment fails
        // while seg0.ts is still saved.
        File blocker = new File(new File(folder, "seg1.ts"), "x");
        assertTrue(blocker.getParentFile().mkdirs() && blocker.createNewFile());
        Recorder recorder = new Recorder();
        download("d-one", recorder);
        TestSupport.await("the failure", () -> recorder.failure != null);
        // Index 1 records that only seg0 was saved before the failure.
        assertEquals(1, info(folder).getInt("currentIndex"));
        assertEquals(SmvpConstants.STATUS_FAILURE, info(folder).getInt("currentStatus"));

        assertTrue(blocker.delete() && blocker.getParentFile().delete());
        // Deleting seg0 and then checking that it stays absent proves the resumed run starts at
        // the saved index instead of fetching again from 0.
        assertTrue(new File(folder, "seg0.ts").delete());
        // After release, manager() rebuilds its tasks from the saved folders: one for the unknown
        // video and one for d-one.
        SmvpClient.getInstance(TOKEN).release();
        List<DownloadTask> restored = manager().getTaskList();
        assertEquals(2, restored.size());
        // The restored tasks come in no fixed order, so d-one is found by its id.
        DownloadTask resumed = restored.get(restored.get(0).getVideoId().equals("d-one") ? 0 : 1);
        TestSupport.await("the resumed download", () -> resumed.getDownloadStatus() == SmvpConstants.STATUS_SUCCESS);
        assertTrue(new File(folder, "seg1.ts").isFile());
        assertTrue(new File(folder, "seg2.ts").isFile());
        assertFalse(new File(folder, "seg0.ts").exists());
    }

    /** Turns a finished download into what a run that ended right after saving this playlist leaves. */
    private static void savedAfterPlaylist(String id, String playlist, int status) throws Exception {
        // Rewrites the playlist, deletes all three segment files and sets the saved index to 0
        // with the given status. The other info fields stay as the finished run wrote them.
        File folder = new File(storage(), id + "_IOS_HD");
        Files.write(new File(folder, "index.m3u8").toPath(), playlist.getBytes("UTF-8"));
        for (int k = 0; k < 3; k++) {
            new File(folder, "seg" + k + ".ts").delete();
        }
        JSONObject info = info(folder).put("currentIndex", 0).put("currentStatus", status);
        Files.write(new File(folder, "info").toPath(), info.toString().getBytes("UTF-8"));
    }

    @Test
    public void aNewManagerResumesSavedPlaylistsAndReportsTheirErrors() throws Exception {
        Recorder one = new Recorder();
        Recorder two = new Recorder();
        download("d-one", one);
        download("d-two", two);
        TestSupport.await("both downloads", () -> one.successes == 1 && two.successes == 1);
        SmvpClient.getInstance(TOKEN).release();
        // d-one: a blank line and an absolute segment address, saved as running by a process
        // that ended; d-two: a segment name that is not a valid URI.
        savedAfterPlaylist("d-one", "#EXTM3U\n#EXTINF:2.0,\nseg0.ts\n\n#EXTINF:2.0,\n"
                + "http://api.alpha.example/media/d-one/IOS_HD/seg1.ts\n#EXTINF:2.0,\nseg2.ts\n#EXT-X-ENDLIST\n", SmvpConstants.STATUS_RUNNING);
        // Both tasks resume whatever status was saved: running for d-one and stopped for d-two.
        savedAfterPlaylist("d-two", "#EXTM3U\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg 1.ts\n#EXT-X-ENDLIST\n", SmvpConstants.STATUS_STOP);
        // The restored tasks are new objects, so the recorders are attached again. d-one's
        // recorder already counts one success from the first run.
        for (DownloadTask task : manager().getTaskList()) {
            task.setDownloadListener(task.getVideoId().equals("d-one") ? one : two);
        }
        // d-one's wait ends on either a second success or a failure, so a failure shows up in the
        // assertion below rather than as a timeout.
        TestSupport.await("the resumed downloads", () -> one.successes + (one.failure == null ? 0 : 1) == 2
                && two.failure != null);
        File folder = new File(storage(), "d-one_IOS_HD");
        assertEquals(2, one.successes);
        assertArrayEquals(Arrays.copyOfRange(TestSupport.videoBytes(3000), 1024, 2048),
                Files.readAllBytes(new File(folder, "seg1.ts").toPath()));
        assertEquals(4, info(folder).getInt("totalSize"));
        // The failure caused by d-two's invalid segment name is also saved to its info.
        assertEquals(SmvpConstants.STATUS_FAILURE, info(new File(storage(), "d-two_IOS_HD")).getInt("currentStatus"));
    }

    @Test
    public void cancelAndCancelAllDeleteTheFolders() throws Exception {
        Recorder one = new Recorder();
        Recorder two = new Recorder();
        DownloadTask first = download("d-one", one);
        download("d-two", two);
        TestSupport.await("both downloads", () -> one.successes == 1 && two.successes == 1);

        // The checks come right after the call, so cancel deletes the folder before it returns.
        manager().cancel(first);
        assertFalse(new File(storage(), "d-one_IOS_HD").exists());
        assertEquals(Integer.valueOf(SmvpConstants.STATUS_CANCELLED), one.statuses.get(one.statuses.size() - 1));
        assertEquals(1, manager().getTaskList().size());

        // cancelAll does the same for every remaining task and leaves the list empty.
        manager().cancelAll();
        assertFalse(new File(storage(), "d-two_IOS_HD").exists());
        assertTrue(manager().getTaskList().isEmpty());
    }
}
