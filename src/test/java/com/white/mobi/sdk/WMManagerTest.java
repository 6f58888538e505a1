/*
 * Checks WMManager against the served data: showOfferWall saving the key and user and starting the
 * wall, its fallbacks for a missing user, key or context, and the reward check that onResume
 * sends. Reward tests first take an offer so that a check is armed, then resume the host and read
 * both the amounts the listener got and the POSTs the server logged. The timing of repeat checks
 * is driven by advancing the main looper's clock, and checkPending reads WMManager's handler queue
 * directly.
 */
package com.white.mobi.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WMManagerTest extends HostAppTest {

    private final List<Integer> rewards = new CopyOnWriteArrayList<>();

    /**
     * Either message code on WMManager's handler counts as a queued reward check.
     */
    private boolean checkPending() {
        return WMManager.getHandler().hasMessages(1) || WMManager.getHandler().hasMessages(2);
    }

    @Test
    public void showOfferWallSavesKeyAndUserAndStartsTheWall() {
        WMManager.showOfferWall("demo-app", "demo-user");

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(WMOfferWall.class.getName(), started.getComponent().getClassName());
        // "whitemboi" is the preferences file that onResume reads back.
        SharedPreferences prefs = host.getSharedPreferences("whitemboi", Context.MODE_PRIVATE);
        assertEquals("demo-app", prefs.getString("key", null));
        assertEquals("demo-user", prefs.getString("user_id", null));
    }

    @Test
    public void aMissingUserIsTheDeviceIdAndAMissingKeyOpensNothing() {
        WMManager.showOfferWall("demo-app");
        // With no user id given, the device's ANDROID_ID is used as the user.
        assertEquals(DEVICE_ID, WMManager.getUserId());
        assertEquals(WMOfferWall.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        WMManager.showOfferWall(null, "demo-user");
        assertNull(shadowOf(host).getNextStartedActivity());
        // A null key starts nothing and leaves only this log line.
        assertEquals("Wrong parameter: key", ShadowLog.getLogsForTag("WMManager").get(0).msg);
    }

    @Test
    public void showOfferWallBeforeAnyResumeOnlyLogs() throws Exception {
        // Clearing the static wrContext through reflection puts WMManager back in the state it has
        // before any onResume.
        Field context = WMManager.class.getDeclaredField("wrContext");
        context.setAccessible(true);
        context.set(null, null);
        WMManager.showOfferWall("demo-app");

        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("Contex is missing", ShadowLog.getLogsForTag("WMManager").get(0).msg);
    }

    @Test
    public void onResumeReadsBackWhatWasSavedAndStartsARewardCheck() throws Exception {
        // commit writes synchronously, so onResume sees these values; a stored callback of 1 is
        // what makes onResume send a check.
        host.getSharedPreferences("whitemboi", Context.MODE_PRIVATE).edit()
                .putString("key", "demo-app").putString("user_id", "demo-user").putInt("callback", 1).commit();
        WMManager.setRewardListener(rewards::add);
        WMManager.onResume(host);

        assertEquals("demo-app", WMManager.getKey());
        assertEquals("demo-user", WMManager.getUserId());
        waitUntil(() -> rewards.size() == 1);
        // The reward request's form body carries the key, the device id and the user id, in that
        // order.
        assertEquals("/callback/ app_key=demo-app&device_id=" + DEVICE_ID + "&user_id=demo-user", stub.requests.get(0));
    }

    @Test
    public void aMalformedRewardAnswerRewardsNothing() throws Exception {
        host.getSharedPreferences("whitemboi", Context.MODE_PRIVATE).edit()
                .putString("key", "demo-app").putString("user_id", "demo-user").putInt("callback", 1).commit();
        WMManager.setRewardListener(rewards::add);
        // A truncated JSON document and the literal null, each served in turn to the same user.
        String[] answers = {"{\"data\":[", "null"};
        for (int i = 0; i < answers.length; i++) {
            serve("rewards/demo-user.json", answers[i]);
            WMManager.onResume(host);
            int sent = i + 1;
            // Waits until this round's check has been sent and the AsyncTask pool is idle, then
            // idles the looper so that any result posted back would already have reached the
            // listener.
            waitUntil(() -> rewardChecks() == sent && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(rewards.isEmpty());
    }

    @Test
    public void aTakenOfferIsRewardedWithTheSumOnResume() throws Exception {
        WMManager.setRewardListener(rewards::add);
        takeFirstOffer("demo-app", "demo-user");
        WMManager.onResume(host);

        waitUntil(() -> rewards.size() == 1);
        // The listener gets exactly one call, with 350, the sum that the served rewards file for
        // demo-user yields.
        assertEquals(350, (int) rewards.get(0));
        // After a check that rewarded, nothing is left queued.
        assertFalse(checkPending());
    }

    @Test
    public void aSecondCheckGoesOutThirtySecondsLaterWhenTheFirstFoundNone() throws Exception {
        WMManager.setRewardListener(rewards::add);
        // No rewards file exists yet for new-user, so the first check gets a 404 and finds
        // nothing.
        takeFirstOffer("demo-app", "new-user");
        WMManager.onResume(host);
        waitUntil(() -> rewardChecks() == 1);
        assertTrue(WMManager.getHandler().hasMessages(2));

        serve("rewards/new-user.json", "{\"data\":[{\"amount\":40}]}");
        // Moving the clock 30 seconds lets the queued second check fire, and by then it finds the
        // newly served file.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitUntil(() -> rewards.size() == 1);
        assertEquals(2, rewardChecks());
        assertEquals(40, (int) rewards.get(0));
    }

    @Test
    public void onPauseCancelsPendingChecks() throws Exception {
        WMManager.setRewardListener(rewards::add);
        takeFirstOffer("demo-app", "demo-user");
        WMManager.onResume(host);
        assertTrue(checkPending());
        // onPause drops the queued check, so nothing goes out even after 31 seconds.
        WMManager.onPause();

        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertFalse(checkPending());
        assertEquals(0, rewardChecks());
    }

    @Test
    public void noCheckIsSentUnlessTheOfferServerAsksForCallbacks() throws Exception {
        // This answer has callback 2, where demo-app's answer stores 1, so taking this offer arms
        // no check.
        serve("offers/no-callback.json", "{\"mode\":1,\"callback\":2,\"currency\":\"Coins\",\"data\":["
                + "{\"title\":\"A\",\"url\":\"http://store.example/a\",\"description\":\"a\",\"price\":5}]}");
        WMManager.setRewardListener(rewards::add);
        takeFirstOffer("no-callback", "demo-user");
        WMManager.onResume(host);

        assertFalse(checkPending());
        assertEquals(0, rewardChecks());
    }
}
