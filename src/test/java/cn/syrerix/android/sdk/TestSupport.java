package cn.syrerix.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSurfaceView;

import platformstub.VideoPlatformStub;

/**
 * What the tests share: the platform stub they start, and waiting on the main looper, where the
 * SDK delivers its callbacks.
 */
public final class TestSupport {

    public static final String TOKEN = "test-token";

    private TestSupport() {
    }

    public static VideoPlatformStub startStub(String token) throws IOException {
        VideoPlatformStub stub = new VideoPlatformStub(token, 0);
        stub.start(new File(System.getProperty("stub.keystore")), "changeit".toCharArray());
        return stub;
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Bytes standing for a video file: n of them, cut by the stub into 1024-byte segments. */
    public static byte[] videoBytes(int n) {
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    /** Robolectric makes no surfaces: tell the view's callbacks that its surface exists, as Android would. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** As Android does when the view's surface goes away. */
    public static void destroySurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }
}
