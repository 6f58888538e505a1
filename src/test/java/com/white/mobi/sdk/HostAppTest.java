/*
 * Base for the Robolectric tests. Before each test it copies stubs/data into a temporary folder,
 * starts StandInServer on that copy behind the JVM's HTTP proxy setting, builds a host activity
 * with a fixed ANDROID_ID and resets WMManager's static state; after each test it stops the
 * server. Tests change answers through serve, which rewrites files in the copy. They drive the
 * wall through openWall and takeFirstOffer, which block in waitUntil while the main looper runs.
 * rewardChecks counts reward requests in the server's log of POSTs.
 */
package com.white.mobi.sdk;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A host app's activity with the SDK resumed in it, and the stand-in servers serving a copy of stubs/data. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostAppTest {

    static final String DEVICE_ID = "device-42";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    StandInServer stub;
    Activity host;

    @Before
    public void startHostAndStandIn() throws IOException {
        // Files.walk lists the folder itself first and each directory before its contents, so
        // every copied directory exists before its files arrive; copying the root onto the empty
        // temporary root just replaces it.
        Path data = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, folder.getRoot().toPath().resolve(data.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Serving the copy lets serve() overwrite answers without changing stubs/data for later
        // tests.
        stub = new StandInServer(0, folder.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));

        host = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // WMManager's state is static and outlives each test, so the listener and firstRewardCheck
        // are reset here; onResume also gives it this test's host.
        WMManager.onResume(host);
        WMManager.setRewardListener(null);
        WMManager.firstRewardCheck = false;
    }

    @After
    public void stopStandIn() {
        stub.server.stop(0);
    }

    /**
     * name is relative to the served folder, so "offers/x.json" answers POST /sdk/request with
     * app=x, and "rewards/u.json" answers POST /callback/ with user_id=u.
     */
    void serve(String name, String content) throws IOException {
        Files.write(folder.getRoot().toPath().resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the wall as the host app does and waits until its offers have been handled. */
    WMOfferWall openWall(String key, String userId) throws InterruptedException {
        WMManager.showOfferWall(key, userId);
        Intent started = shadowOf(host).getNextStartedActivity();
        WMOfferWall wall = Robolectric.buildActivity(WMOfferWall.class, started).setup().get();
        // The wall hides its progress bar once the offers answer has been handled, failed or not,
        // which the empty-text test relies on.
        waitUntil(() -> WMOfferWall.getProgressBar(wall).getVisibility() == View.GONE);
        return wall;
    }

    /** Takes the first offer of the wall that the host opens, as a user does. */
    WMOfferWall takeFirstOffer(String key, String userId) throws InterruptedException {
        WMOfferWall wall = openWall(key, userId);
        ListView list = listOf(wall);
        // Waits for a first row so that the click has a view to land on.
        waitUntil(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return wall;
    }

    static ListView listOf(WMOfferWall wall) {
        ViewGroup main = (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) main.getChildAt(2);
    }

    long rewardChecks() {
        // StandInServer logs each POST as its path, a space and its body, so this prefix matches
        // POSTs to /callback/ and no longer path.
        return stub.requests.stream().filter(r -> r.startsWith("/callback/ ")).count();
    }

    /** Runs the main looper, as Android does, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of a 10 ms sleep and 10 ms of looper time; the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }
}
