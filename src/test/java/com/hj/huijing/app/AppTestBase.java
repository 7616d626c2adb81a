package com.hj.huijing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import helper.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Launches MainActivity against a local server and records what reaches its page. */
abstract class AppTestBase {
    static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Read once at class load, so resetConfig can restore the home URL after a test points it at
     * the server.
     */
    private static final String HOME_URL = AppConfig.homeUrl;

    MockWebServer server;
    PageHarness h;
    /** Every URL the web view loaded (javascript: calls included), in order. */
    final List<String> page = new ArrayList<>();
    final List<Intent> installs = new ArrayList<>();
    final List<Intent> startedActivities = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // FileProvider keeps the roots it parsed; each test has its own storage folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server = new MockWebServer();
        server.start();
    }

    @After
    public void resetConfig() throws IOException {
        // AppConfig fields are static and outlive the test, so each test's changes are undone
        // here.
        AppConfig.homeUrl = HOME_URL;
        AppConfig.updateWarnUrl = "";
        AppConfig.updateDialogUrl = "";
        server.shutdown();
    }

    /** Starts MainActivity, after the test has pointed AppConfig at the server. */
    void launch() {
        h = new PageHarness();
        // An always-true condition just runs the queued main-thread work once and records what it
        // loaded.
        waitFor("start", () -> true);
    }

    String url(String path) {
        return server.url(path).toString();
    }

    static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    static MockResponse apk(int size) {
        // A body of size zero bytes with the APK content type, so the downloader names the file
        // ".apk".
        return new MockResponse().setHeader("Content-Type", APK_TYPE).setBody(new Buffer().write(new byte[size]));
    }

    /** Calls a bridge method off the main thread, as the page's JavaScript does. */
    static void js(Runnable call) {
        AtomicReference<Throwable> error = new AtomicReference<>();
        // Named like the thread that JavaScript interface calls arrive on. A call still running
        // after 5 s is not reported as a failure.
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                error.set(t);
            }
        }, "JavaBridge");
        bridge.start();
        try {
            bridge.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (error.get() != null) {
            throw new AssertionError("bridge call failed", error.get());
        }
    }

    /**
     * Runs the started service of the given class the way the system would. Page calls queued before and
     * after the start are left to waitFor, which records them one at a time: the controller's
     * startCommand would drain them all at once.
     */
    <T extends Service> void runStartedService(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Skips services of other classes started earlier; fails if the queue runs out first.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(type.getSimpleName() + " was not started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // Records the page calls queued before the service starts.
        waitFor("queued page calls", () -> true);
        // onStartCommand is called directly with flags 0 and start id 1.
        Robolectric.buildService(type, intent).create().get().onStartCommand(intent, 0, 1);
    }

    /** Runs main-thread work, one task at a time, until done holds (10 s at most). */
    void waitFor(String what, BooleanSupplier done) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Recording after every single task keeps each URL, because the web view only
            // remembers the last one loaded.
            record();
            while (!main.isIdle()) {
                main.runOneTask();
                record();
            }
            // Checked after the tasks run, so a condition met by the last task passes; background
            // threads get 10 ms between polls.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; page got " + page);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets late background work land, for checks that something did not happen. */
    void settle() {
        long end = System.currentTimeMillis() + 300;
        // Waits 300 ms of wall time while still running and recording main-thread work.
        waitFor("settle", () -> System.currentTimeMillis() > end);
    }

    boolean pageGot(String call) {
        return page.contains("javascript:" + call);
    }

    boolean installed() {
        return !installs.isEmpty();
    }

    /** The one APK install that was started; checks it is the system installer's intent. */
    Intent install() {
        assertEquals("installs " + installs, 1, installs.size());
        Intent intent = installs.get(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(APK_TYPE, intent.getType());
        return intent;
    }

    private void record() {
        if (h != null) {
            String last = h.web().getLastLoadedUrl();
            // Consecutive identical loads are recorded once, so the same call twice in a row
            // appears once.
            if (last != null && (page.isEmpty() || !last.equals(page.get(page.size() - 1)))) {
                page.add(last);
            }
        }
        Intent started;
        // Drains the started-activity queue; intents typed as APKs also count as installs.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            startedActivities.add(started);
            if (APK_TYPE.equals(started.getType())) {
                installs.add(started);
            }
        }
    }
}
