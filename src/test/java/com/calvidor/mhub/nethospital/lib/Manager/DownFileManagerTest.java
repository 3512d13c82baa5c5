/*
 * Checks DownFileManager against a local PlatformWebService that serves a temporary folder. A
 * download whose name contains a slash must return without throwing. A download whose first
 * request gets no page must be retried after ten seconds until the icon is in the app's files
 * folder. setUp starts the service on port 0 and tearDown stops it, so every URL is built from
 * getAddress after start.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.os.Looper;

import stubs.StandIns;
import stubs.web.PlatformWebService;

@RunWith(RobolectricTestRunner.class)
public class DownFileManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformWebService service;

    @Before
    public void setUp() throws Exception {
        service = new PlatformWebService(tmp.newFolder("files"));
        // Port 0 lets the system pick a free port, which is why the URLs below come from
        // getAddress and not from a fixed port.
        service.start(0);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void aFailedDownloadIsRetriedOffTheMainThreadAndAnUnusableNameFailsQuietly() throws Exception {
        // A name the helper refuses leaves no helper: the attempt fails like any other, without throwing.
        new DownFileManager(app, "a/b.png", "Icons", service.getAddress() + "/Downloads/Icons/b.png", null, 0).downFile();

        Thread main = Thread.currentThread();
        AtomicInteger requests = new AtomicInteger();
        AtomicBoolean mainDownloading = new AtomicBoolean();
        // Runs for every request for c.png. It notes whether the main thread's stack at that
        // moment contains downFile. It answers null to the first request and "icon" to later ones,
        // so the first attempt fails and the second succeeds. compareAndSet only moves the flag
        // from false to true, so a single sighting is kept.
        service.page("/Downloads/Icons/c.png", query -> {
            mainDownloading.compareAndSet(false, Arrays.toString(main.getStackTrace()).contains("downFile"));
            return requests.incrementAndGet() == 1 ? null : "icon";
        });
        // Built on the main thread; the first attempt (from a worker) gets 404, the retry after 10 s the icon.
        DownFileManager manager = new DownFileManager(app, "c.png", "Icons",
                service.getAddress() + "/Downloads/Icons/c.png", null, 0);
        // downFile is called on a worker thread and joined, so any retry has to be scheduled
        // elsewhere; the main looper is then moved ten seconds on to fire it.
        Thread first = new Thread(manager::downFile);
        first.start();
        first.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        File icon = new File(app.getFilesDir(), "Icons/c.png");
        // The retried download can finish on another thread after the looper idles, so the test
        // waits for the file to appear.
        StandIns.idleUntil(icon::exists);
        assertTrue(icon.exists());
        // Exactly two requests are allowed: the failed one and a single retry.
        assertEquals(2, requests.get());
        assertFalse(mainDownloading.get());
    }
}
