/*
 * Exercises the upload manager against a local video-platform stub that is started once for the
 * whole class. Each upload's listener is a Recorder, which keeps every callback and lets the test
 * block until the upload ends. Uploads are built from files written into the app's cache
 * directory, and every manager() call asks SmvpClient afresh. That matters because release() swaps
 * the manager, and the next one restores the saved task list. The tests cover progress and the
 * stored fields, a missing file in a batch, cancel, saving and restoring tasks over release(), and
 * retrying an upload after a failure.
 */
package cn.syrerix.android.sdk.entries;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static cn.syrerix.android.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.syrerix.android.sdk.SmvpClient;
import cn.syrerix.android.sdk.TestSupport;
import cn.syrerix.android.sdk.callback.SmvpJsonHttpResponseHandler;
import cn.syrerix.android.sdk.callback.SmvpUploadListener;
import cn.syrerix.android.sdk.util.SmvpConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

/** The older generation's uploads, and the task list kept over SmvpClient.release(). */
@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

    private static VideoPlatformStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = TestSupport.startStub(TOKEN);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @After
    public void release() {
        // Clears any executor override before the client is released, so a test that failed while
        // holding AsyncTask runnables cannot carry that into the release or into later tests.
        ShadowPausedAsyncTask.overrideExecutor(null);
        SmvpClient.getInstance(TOKEN).release();
    }

    /**
     * Listener that keeps statuses and progress in the order they arrive, and keeps only the last
     * success or failure; a test reads these fields after await() returns.
     */
    private static class Recorder implements SmvpUploadListener {
        final List<Integer> statuses = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        JSONObject success;
        Exception failure;

        @Override
        public void onSuccess(JSONObject videoObj) {
            success = videoObj;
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

        Recorder await() {
            // Polls until either ending callback has fired; returning this allows chains such as
            // recorder.await().success.
            TestSupport.await("the upload's end", () -> success != null || failure != null);
            return this;
        }
    }

    private static UploadManager manager() {
        // Looked up on every call rather than cached, because after SmvpClient.release() the next
        // lookup yields a manager that has reloaded the saved tasks.
        return SmvpClient.getInstance(TOKEN).getVideoManager().getUploadManager(RuntimeEnvironment.getApplication());
    }

    private static UploadData data(String title, File file, Recorder recorder) {
        // The description is always "About " plus the title, which is why the stored entry is
        // checked for "About Holiday".
        UploadData data = new UploadData(title, "About " + title, file);
        data.setUploadListener(recorder);
        return data;
    }

    private static File file(String name, int size) throws Exception {
        // Writes size bytes from TestSupport.videoBytes into the cache directory; reusing a name
        // overwrites that file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), TestSupport.videoBytes(size));
        return file;
    }

    @Test
    public void uploadReportsItsProgressAndTheServerStoresTheEntry() throws Exception {
        Recorder recorder = new Recorder();
        UploadTask task = manager().upload(data("Holiday", file("holiday.mp4", 3000), recorder));

        JSONObject entry = recorder.await().success;
        assertEquals("Holiday", entry.getString("title"));
        // Only the waiting status reaches onStatusChanged; the end of the upload arrives through
        // onSuccess, while the task itself still records STATUS_SUCCESS.
        assertEquals(Arrays.asList(SmvpConstants.STATUS_WAIT), recorder.statuses);
        // Only the last progress value is checked, so the number and spacing of the earlier steps
        // are free to change.
        assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
        assertEquals(SmvpConstants.STATUS_SUCCESS, task.getUploadStatus());
        assertEquals(Arrays.asList(task), manager().getTaskList());

        JSONObject[] stored = new JSONObject[1];
        // Reads the entry back from the server by its returned id; the one-element array lets the
        // anonymous handler hand the result out, and an ignored failure makes the await time out
        // instead.
        SmvpClient.getInstance(TOKEN).getVideoManager().get(entry.getString("id"), new SmvpJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject videoObj) {
                stored[0] = videoObj;
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
        await("the stored entry", () -> stored[0] != null);
        assertEquals("About Holiday", stored[0].getString("description"));
        // file_size matches the 3000 bytes written for holiday.mp4.
        assertEquals(3000, stored[0].getLong("file_size"));

        // one without a description, compared with the task already listed
        Recorder bare = new Recorder();
        // A null description is accepted, and the entry still keeps its title.
        UploadData noDescription = new UploadData("Bare", null, file("bare.mp4", 100));
        noDescription.setUploadListener(bare);
        manager().upload(noDescription);
        assertEquals("Bare", bare.await().success.getString("title"));
    }

    @Test
    public void uploadAllFailsAMissingFileAndCancelDropsTheTask() throws Exception {
        Recorder missing = new Recorder();
        Recorder present = new Recorder();
        // uploadAll returns one task per data, in the given order, so index 0 is the missing
        // file's task.
        List<UploadTask> tasks = manager().uploadAll(Arrays.asList(
                data("Missing", new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.mp4"), missing),
                data("Present", file("present.mp4", 100), present)));

        assertEquals(2, tasks.size());
        // The failure's message names the file that could not be read.
        assertTrue(missing.await().failure.getMessage().contains("none.mp4"));
        assertEquals("Present", present.await().success.getString("title"));
        UploadTask failed = tasks.get(0);
        assertEquals(SmvpConstants.STATUS_FAILURE, failed.getUploadStatus());

        // Cancelling a task that has already failed moves it to STATUS_CANCELLED, reports that as
        // its last status and removes it from the list, leaving only Present.
        manager().cancel(failed);
        assertEquals(SmvpConstants.STATUS_CANCELLED, failed.getUploadStatus());
        assertEquals(SmvpConstants.STATUS_CANCELLED, (int) missing.statuses.get(missing.statuses.size() - 1));
        assertEquals(1, manager().getTaskList().size());
        assertEquals("Present", manager().getTaskList().get(0).getUploadData().getTitle());
    }

    @Test
    public void releaseSavesTheTasksAndTheNextManagerRestoresUnfinishedOnesAsFailed() throws Exception {
        Recorder done = new Recorder();
        manager().upload(data("Done", file("done.mp4", 200), done));
        done.await();

        List<Runnable> held = new ArrayList<>();
        // Collects AsyncTask runnables without running them, so the Waiting upload is still
        // running when the client is released.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertTrue(manager().upload(data("Waiting", file("waiting.mp4", 300), new Recorder())).isRunning());
        // Release with one finished task and one unfinished task; both are saved.
        SmvpClient.getInstance(TOKEN).release();
        // Restored before the next manager is built, so that manager's uploads really execute.
        ShadowPausedAsyncTask.overrideExecutor(null);

        // The new manager restores the tasks in their old order: Done keeps STATUS_SUCCESS, and
        // Waiting comes back as STATUS_FAILURE and not running.
        List<UploadTask> restored = manager().getTaskList();
        assertEquals(2, restored.size());
        assertEquals("Done", restored.get(0).getUploadData().getTitle());
        assertEquals(SmvpConstants.STATUS_SUCCESS, restored.get(0).getUploadStatus());
        UploadTask unfinished = restored.get(1);
        assertEquals("Waiting", unfinished.getUploadData().getTitle());
        assertEquals(SmvpConstants.STATUS_FAILURE, unfinished.getUploadStatus());
        assertFalse(unfinished.isRunning());

        Recorder again = new Recorder();
        unfinished.setUploadListener(again);
        // Uploading the restored data again reuses the listed task: the same object stays at index
        // 1, and the listener set on that task receives the result.
        UploadTask retried = manager().upload(unfinished.getUploadData());
        assertEquals("Waiting", again.await().success.getString("title"));
        assertSame(retried, manager().getTaskList().get(1));
        assertEquals(SmvpConstants.STATUS_SUCCESS, retried.getUploadStatus());
    }

    @Test
    public void aFailedOrReleasedUploadStillEndsAndAnEqualUploadRetriesItWithItsOwnListener() throws Exception {
        File file = file("offline.mp4", 400);
        Recorder offline = new Recorder();
        // With the stub down, the upload must end in onFailure and STATUS_FAILURE rather than
        // hang.
        stub.stop();
        try {
            UploadTask failed = manager().upload(data("Offline", file, offline));
            assertTrue(offline.await().failure != null);
            assertEquals(SmvpConstants.STATUS_FAILURE, failed.getUploadStatus());
        } finally {
            // Restarted in finally and reassigned to the static field, so the later steps and
            // @AfterClass use the new instance even if an assertion failed.
            stub = TestSupport.startStub(TOKEN);
        }

        SmvpClient.getInstance(TOKEN).release();
        Recorder retried = new Recorder();
        // An equal upload after release, with the same title and file, retries the failed one and
        // reports to the new Recorder, not to the old one.
        manager().upload(data("Offline", file, retried));
        assertEquals("Offline", retried.await().success.getString("title"));

        Recorder late = new Recorder();
        // get waits up to 20 seconds for the task's background work; release follows, and the
        // success callback is still expected to arrive afterwards.
        manager().upload(data("Late", file("late.mp4", 500), late)).get(20, TimeUnit.SECONDS);
        SmvpClient.getInstance(TOKEN).release();
        assertEquals("Late", late.await().success.getString("title"));
    }
}
