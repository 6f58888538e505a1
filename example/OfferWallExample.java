/*
 * Example: a host app that runs the SDK, under Robolectric (the Android host here), against the stand-in
 * servers of stubs/ serving stubs/data/. It asserts nothing and is not part of the test run:
 *   mvn -q test -Dtest=OfferWallExample
 */
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.white.mobi.sdk.ImageManager;
import com.white.mobi.sdk.WMManager;
import com.white.mobi.sdk.WMOfferWall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferWallExample {

    @Test
    public void run() throws Exception {
        // Port 0 lets the server pick a free port, read back through getPort; it answers from the
        // files under stubs/data.
        StandInServer stub = new StandInServer(0, new File("stubs/data"));
        // Pointing the JVM's HTTP proxy at the local server routes the SDK's plain HTTP requests,
        // offers, rewards and icons alike, to it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));

        // Android: the host app's activity on a device with an id
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK sends this ANDROID_ID as the device id in its requests.
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        // the host app
        AtomicInteger rewarded = new AtomicInteger(-1);
        // onResume comes first because it hands WMManager the host context, without which
        // showOfferWall only logs and starts nothing.
        WMManager.onResume(host);
        WMManager.setRewardListener(amount -> {
            System.out.println("rewarded: " + amount);
            rewarded.set(amount);
        });
        WMManager.showOfferWall("demo-app", "demo-user");

        // Android: starts the wall that the SDK asked for
        WMOfferWall wall = Robolectric.buildActivity(WMOfferWall.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The wall's root view holds the header at child 0, the footer at child 1 and the offer
        // list at child 2.
        ViewGroup main = (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) main.getChildAt(2);
        // Runs up to 500 rounds of about 10 ms sleep plus 10 ms of looper time, stopping once rows
        // exist and no row shows the default icon; if that never happens, it carries on after the
        // last round without failing.
        for (int i = 0; i < 500 && (list.getChildCount() == 0 || !allIconsLoaded(list)); i++)
            runMainLooper();

        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            textsOf(list.getChildAt(i), texts);
            // textsOf collects a row's TextViews depth-first, so these indexes follow the row's
            // layout order; a row with fewer than four TextViews throws.
            System.out.println("offer: " + texts.get(2) + " - " + texts.get(3) + " - " + texts.get(0) + " " + texts.get(1)
                    + (iconLoaded(list.getChildAt(i)) ? " (icon loaded)" : " (default icon)"));
        }

        // Tapping a row opens the offer's URL as an ACTION_VIEW intent, arms the reward check and
        // finishes the wall, as WMOfferWallTest checks.
        list.performItemClick(list.getChildAt(0), 0, 0);
        System.out.println("opened: " + shadowOf(wall).getNextStartedActivity().getDataString());

        // the host app comes back to the front
        WMManager.onResume(host);
        // rewarded starts at -1, so any reported amount, 0 included, ends the wait.
        for (int i = 0; i < 500 && rewarded.get() < 0; i++)
            runMainLooper();
        stub.server.stop(0);
    }

    /**
     * The sleep gives the SDK's background threads time to finish; idling the paused main looper
     * by 10 ms then runs what they posted and any delayed message that has come due.
     */
    private static void runMainLooper() throws InterruptedException {
        Thread.sleep(10);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    private static boolean allIconsLoaded(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (!iconLoaded(list.getChildAt(i)))
                return false;
        return true;
    }

    private static boolean iconLoaded(View row) {
        ImageView icon = (ImageView) ((ViewGroup) row).getChildAt(0);
        // The identity comparison works because ImageManager caches each image, so the default
        // icon is the same Bitmap every time.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap() != ImageManager.getDefaultIcon();
    }

    private static void textsOf(View view, List<String> texts) {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                textsOf(((ViewGroup) view).getChildAt(i), texts);
    }
}
