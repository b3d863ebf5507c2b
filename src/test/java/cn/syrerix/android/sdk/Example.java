/*
 * Drives one app session end to end against the platform stub. It writes a 5000-byte file, uploads
 * it, lists up to ten videos, then opens PlayVideoActivity on the uploaded id and samples
 * playback. Each step's callback stores its result in a field, and TestSupport.await runs the main
 * looper until that field is set, so the steps run strictly in order. The id from the upload feeds
 * the play intent.
 */
package cn.syrerix.android.sdk;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static cn.syrerix.android.sdk.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;

import cn.syrerix.android.sdk.callback.SmvpJsonHttpResponseHandler;
import cn.syrerix.android.sdk.callback.SmvpUploadListener;
import cn.syrerix.android.sdk.entries.UploadData;
import cn.syrerix.android.sdk.view.PlayVideoActivity;
import cn.syrerix.android.sdk.view.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platformstub.VideoPlatformStub;

/**
 * An app's use of the SDK, with Robolectric as its Android host and the platform stub as its
 * server: upload a video, list the videos, play the new one. Not a test: run it with
 * mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The callbacks write these fields on the main looper and await polls them; null means no
     * answer has come yet.
     */
    private JSONObject uploaded;
    private JSONObject listed;

    @Test
    public void run() throws Exception {
        // The stub must be running before the client's first call, and the finally block stops it
        // whichever step fails.
        VideoPlatformStub stub = TestSupport.startStub(TOKEN);
        try {
            Application app = RuntimeEnvironment.getApplication();
            SmvpClient client = SmvpClient.getInstance(TOKEN);

            File file = new File(app.getCacheDir(), "clip.ts");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(TestSupport.videoBytes(5000));
            }
            UploadData data = new UploadData("Example clip", "Made by the example", file);
            data.setUploadListener(new SmvpUploadListener() {
                public void onSuccess(JSONObject videoObj) {
                    uploaded = videoObj;
                    System.out.println("upload: success " + videoObj);
                }

                public void onProgressChanged(int progress) {
                    System.out.println("upload: progress " + progress + "%");
                }

                public void onStatusChanged(int status) {
                    System.out.println("upload: status " + status);
                }

                public void onFailure(Exception exception) {
                    System.out.println("upload: failure " + exception);
                }
            });
            client.getVideoManager().getUploadManager(app).upload(data);
            // Only onSuccess sets the field, so a failed upload shows up as a timeout after the
            // printed failure.
            await("the upload", () -> uploaded != null);

            client.getVideoManager().list(0, 10, null, new SmvpJsonHttpResponseHandler() {
                public void onSuccess(JSONObject videoObj) {
                    listed = videoObj;
                }

                public void onFailure(Throwable error) {
                    System.out.println("list: failure " + error);
                }
            });
            await("the list", () -> listed != null);
            System.out.println("list: " + listed.getJSONArray("entries"));

            // The extras tell the activity what to play: the uploaded id, the ANDROID_HD
            // definition and a player id.
            Intent intent = new Intent(app, PlayVideoActivity.class)
                    .putExtra("mode", 3)
                    .putExtra("id", uploaded.getString("id"))
                    .putExtra("definition", "ANDROID_HD")
                    .putExtra("playerId", "player-plain")
                    .putExtra("token", TOKEN);
            PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
            VideoView videoView = activity.findViewById(R.id.offline_video_view);
            // Fires the surface callbacks that Robolectric leaves out; the await on isPlaying
            // comes after them.
            TestSupport.createSurface((SurfaceView) videoView.findViewById(R.id.surface_view));
            await("the player", videoView::isPlaying);
            System.out.println("play: playing " + uploaded.getString("id") + ", duration "
                    + videoView.getDuration() + " ms");
            for (int i = 0; i < 3; i++) {
                // Each pass moves the main looper's clock on by two seconds, so each printed
                // position follows two more seconds of looper time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                System.out.println("play: position " + videoView.getCurrentPosition() + " ms");
            }
            System.out.println("play: analytics " + stub.reports());
        } finally {
            // Both servers are stopped in finally, the local HTTP server before the stub, so
            // neither outlives a failed step.
            SmvpClient.getLocalHttpServer().stop();
            stub.stop();
        }
    }
}
