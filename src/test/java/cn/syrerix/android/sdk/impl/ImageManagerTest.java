/*
 * Checks that ImageManager loads a picture from the stub into an ImageView, stores it under a
 * "thumb" folder in the external cache directory, and serves a second request from memory after
 * the stub is stopped. A second test shows that a plain file blocking that folder does not stop
 * the picture from arriving. tearDown releases the singleton, so the next getInstance builds a new
 * manager, and stops the stub only if a test has not already done so. Each poll advances the
 * paused main looper by 100 ms, because results are posted there.
 */
package cn.syrerix.android.sdk.impl;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static cn.syrerix.android.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import cn.syrerix.android.sdk.TestSupport;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platformstub.VideoPlatformStub;

/** Pictures land in their view and are kept in the memory and disk caches. */
@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

    private VideoPlatformStub stub;

    @After
    public void tearDown() {
        ImageManager.getInstance(RuntimeEnvironment.getApplication()).release();
        if (stub != null) {
            stub.stop();
        }
    }

    private static Bitmap bitmapOf(ImageView view) {
        // Gives null until a bitmap drawable is set, which lets the polls wait for the real
        // picture.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void theImageLandsInTheViewAndIsCached() throws Exception {
        stub = TestSupport.startStub(TOKEN);
        Application context = RuntimeEnvironment.getApplication();
        String url = "http://api.alpha.example/images/ad-pre.png";
        ImageView first = new ImageView(context);
        ImageManager.getInstance(context).getBitmap(first, url);
        // the image loader hands its answers on after a short delay on the main looper
        await("the picture", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return bitmapOf(first) != null;
        });
        // The stub's image is 16 pixels wide.
        assertEquals(16, bitmapOf(first).getWidth());

        File diskCache = new File(context.getExternalCacheDir(), "thumb");
        // The disk write can lag behind the view update, so the test waits until the folder holds
        // more than one file.
        await("the disk cache entry", () -> diskCache.list().length > 1);

        stub.stop();
        // Nulled so tearDown does not stop it a second time.
        stub = null;
        ImageView second = new ImageView(context);
        ImageManager.getInstance(context).getBitmap(second, url);
        // No looper idling happens here, so the bitmap must be set during getBitmap itself, from
        // memory.
        assertNotNull("served from memory with the server gone", bitmapOf(second));
        assertTrue(diskCache.list().length > 1);
    }

    @Test
    public void withoutADiskCacheTheImageStillLands() throws Exception {
        stub = TestSupport.startStub(TOKEN);
        Application context = RuntimeEnvironment.getApplication();
        // a file where the cache folder should be: the disk cache cannot open
        assertTrue(new File(context.getExternalCacheDir(), "thumb").createNewFile());
        // Released so the next getInstance builds a manager that tries, and fails, to open the
        // disk cache.
        ImageManager.getInstance(context).release();
        ImageView view = new ImageView(context);
        ImageManager.getInstance(context).getBitmap(view, "http://api.alpha.example/images/ad-pre.png");
        await("the picture", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return bitmapOf(view) != null;
        });
    }
}
