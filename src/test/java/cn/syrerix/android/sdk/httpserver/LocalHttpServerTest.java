/*
 * Checks that LocalHttpServer proxies online playlists and segments, and serves offline files only
 * from external storage. Before each test it starts a stub holding one 1500-byte entry and a
 * server on the fixed loopback address and port; after each test it stops both, which frees the
 * port for the next test. fetch makes a plain HttpURLConnection request and returns the status
 * together with the body for 200 only. Proxied playlists are compared with their origin after
 * every "\n" becomes "\r\n".
 */
package cn.syrerix.android.sdk.httpserver;

import static cn.syrerix.android.sdk.TestSupport.TOKEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.syrerix.android.sdk.TestSupport;
import cn.syrerix.android.sdk.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platformstub.VideoPlatformStub;

/** The local server proxies online media and serves offline files from external storage only. */
@RunWith(RobolectricTestRunner.class)
public class LocalHttpServerTest {

    private VideoPlatformStub stub;
    private LocalHttpServer server;

    @Before
    public void setUp() throws IOException {
        stub = TestSupport.startStub(TOKEN);
        stub.addEntry("l-one", "Local", TestSupport.videoBytes(1500));
        // A new server for each test; tearDown stops it, so the next setUp can bind the same
        // address and port again.
        server = new LocalHttpServer(LocalHttpServer.LOCAL_IP_ADDRESS, LocalHttpServer.LOCAL_PORT);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        stub.stop();
    }

    /** The status, then the body when it is 200. */
    private static Object[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // The body is read only on 200, because HttpURLConnection's getInputStream throws for
        // error statuses.
        int status = connection.getResponseCode();
        byte[] body = null;
        if (status == 200) {
            try (InputStream in = connection.getInputStream()) {
                body = in.readAllBytes();
            }
        }
        connection.disconnect();
        // Index 0 holds the boxed status and index 1 the bytes or null; callers cast whichever one
        // they need.
        return new Object[] { status, body };
    }

    @Test
    public void onlinePlaylistsAndSegmentsAreProxiedFromTheirOrigin() throws IOException {
        String playlist = "http://api.alpha.example/media/l-one/ANDROID_HD/index.m3u8";
        // The origin URL is rewritten into a path on the local server under /media/.
        String local = server.getLocalUrl(playlist);
        assertTrue(local.startsWith("http://127.0.0.1:59123/media/"));

        String proxied = new String((byte[]) fetch(local)[1], "UTF-8");
        String origin = new String((byte[]) fetch(playlist)[1], "UTF-8");
        // The proxy serves the origin playlist with each line ending turned into CRLF.
        assertEquals(origin.replace("\n", "\r\n"), proxied);

        byte[] segment = (byte[]) fetch(local.replace("index.m3u8", "seg1.ts"))[1];
        // For the 1500-byte entry, seg1.ts is expected to carry offsets 1024 to 1499, that is, the
        // last 476 bytes.
        assertArrayEquals(Arrays.copyOfRange(TestSupport.videoBytes(1500), 1024, 1500), segment);

        // An https origin is expected to be proxied exactly like the http one.
        String secure = "https://api.videoservice.example/media/l-one/ANDROID_HD/index.m3u8";
        assertEquals(new String((byte[]) fetch(secure)[1], "UTF-8").replace("\n", "\r\n"),
                new String((byte[]) fetch(server.getLocalUrl(secure))[1], "UTF-8"));
    }

    @Test
    public void offlineFilesAreServedFromExternalStorageOnly() throws IOException {
        File inside = new File(Environment.getExternalStorageDirectory(), "video/index.m3u8");
        FileUtils.writeToFile("#EXTM3U\nseg0.ts\n", inside);
        assertEquals("#EXTM3U\r\nseg0.ts\r\n",
                new String((byte[]) fetch(server.getLocalUrl(inside.getAbsolutePath()))[1], "UTF-8"));

        // storageRoot is the parent of the external storage directory; the test file goes one
        // level above that, outside external storage.
        File storageRoot = Environment.getExternalStorageDirectory().getParentFile();
        // System.nanoTime keeps the name distinct between runs, because this file lives outside
        // any directory the test environment clears.
        File outside = new File(storageRoot.getParentFile(), "outside-" + System.nanoTime() + ".m3u8");
        FileUtils.writeToFile("#EXTM3U\n", outside);
        try {
            // The path starts under storageRoot, but "/../" resolves it to the outside file, and
            // any status other than 200 passes.
            String escaping = storageRoot.getAbsolutePath() + "/../" + outside.getName();
            assertNotEquals(200, fetch(server.getLocalUrl(escaping))[0]);
        } finally {
            // Deleted in finally, so a failed assertion still removes the file.
            outside.delete();
        }
    }
}
