package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowEnvironment;

import server.StubServer;

/**
 * The host's part in tests: the SD card, the publisher's server (stubs/server, reached through the
 * proxy settings, so the app's host names stay) and time passing on the main looper while the
 * app's background tasks run on their own threads.
 */
public final class Device {

    private Device() {
    }

    /** For a test class: the SD card mounted and the publisher's server up around each test. */
    public static final class Online extends ExternalResource {
        private StubServer server;

        @Override
        protected void before() throws IOException {
            mountSdCard();
            server = startServer();
        }

        @Override
        protected void after() {
            stopServer(server);
        }

        public StubServer server() {
            return server;
        }
    }

    public static void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Serves stubs/www on a free loopback port and routes the app's HTTP through it. */
    public static StubServer startServer() throws IOException {
        StubServer server = new StubServer(new File("stubs/www"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        return server;
    }

    public static void stopServer(StubServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
