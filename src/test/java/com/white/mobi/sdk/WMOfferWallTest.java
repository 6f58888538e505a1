/*
 * Checks the offer wall activity and its adapter against the served offers: the request it posts,
 * the rows it shows, how mode 2 rewrites them, the empty text on empty or failed answers, icon
 * loading into reused rows, and what tapping an offer or the close image does. Row contents are
 * read through the OfferWallAdapter.Holder that each row view carries as its tag. Images are
 * compared by identity with ImageManager's cached bitmaps, or by pixel colour.
 */
package com.white.mobi.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.white.mobi.sdk.Models.OffersResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WMOfferWallTest extends HostAppTest {

    private static Bitmap bitmapOf(View view) {
        // Expects an ImageView showing a BitmapDrawable; any other view throws ClassCastException.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    private static OfferWallAdapter.Holder row(ListView list, int position) {
        // Each row view carries its Holder as its tag, which gives direct access to its text and
        // image views.
        return (OfferWallAdapter.Holder) list.getChildAt(position).getTag();
    }

    @Test
    public void theWallListsTheOffersOfTheAppKey() throws Exception {
        WMManager.showOfferWall("demo-app", "demo-user");
        // Only create() runs here, so the progress bar can be checked before the offers request is
        // handled.
        ActivityController<WMOfferWall> controller = Robolectric.buildActivity(WMOfferWall.class, shadowOf(host).getNextStartedActivity()).create();
        WMOfferWall wall = controller.get();
        assertEquals(View.VISIBLE, WMOfferWall.getProgressBar(wall).getVisibility());
        controller.start().resume().visible();
        ListView list = listOf(wall);
        // Waits for three rows and for every icon to have replaced the default one.
        waitUntil(() -> list.getChildCount() == 3
                && IntStream.range(0, 3).noneMatch(i -> bitmapOf(row(list, i).icon) == ImageManager.getDefaultIcon()));

        assertEquals(View.GONE, WMOfferWall.getProgressBar(wall).getVisibility());
        assertEquals(View.GONE, WMOfferWall.getEmptyView(wall).getVisibility());
        // The offer request's body starts with app and device_id and carries sdk_user_id further
        // on; fields in between are not checked.
        assertTrue(stub.requests.get(0).startsWith("/sdk/request app=demo-app&device_id=" + DEVICE_ID + "&"));
        assertTrue(stub.requests.get(0).contains("&sdk_user_id=demo-user&"));
        String[] titles = {"Puzzle Quest", "Street Racer", "Word Master"};
        int[] prices = {100, 100, 250};
        // The expected pixel colour at (32, 32) of each row's icon, showing each row got its own
        // download.
        int[] iconColours = {0xff1e88e5, 0xff8e24aa, 0xff00897b};
        for (int i = 0; i < 3; i++) {
            OfferWallAdapter.Holder row = row(list, i);
            assertEquals(titles[i], row.titleText.getText().toString());
            assertEquals(String.valueOf(prices[i]), row.priceText.getText().toString());
            assertEquals("Coins", row.currencyText.getText().toString());
            assertEquals(iconColours[i], bitmapOf(row.icon).getPixel(32, 32));
        }
        assertEquals("Install and reach level 3", row(list, 0).descText.getText().toString());
        SharedPreferences prefs = host.getSharedPreferences("whitemboi", Context.MODE_PRIVATE);
        // The wall stores the answer's mode and callback settings where WMManager reads them.
        assertEquals(1, prefs.getInt("mode", 0));
        assertEquals(1, prefs.getInt("callback", 0));
    }

    @Test
    public void modeTwoRelabelsTheFirstOffer() throws Exception {
        serve("offers/mode-two.json", "{\"mode\":2,\"callback\":2,\"currency\":\"Gems\",\"data\":["
                + "{\"title\":\"A\",\"url\":\"http://store.example/a\",\"description\":\"a\",\"price\":5},"
                + "{\"title\":\"B\",\"url\":\"http://store.example/b\",\"description\":\"b\",\"price\":7}]}");
        ListView list = listOf(openWall("mode-two", "demo-user"));
        waitUntil(() -> list.getChildCount() == 2);

        // In mode 2 the first row gets fixed texts and price 200 in place of the served title,
        // description and price of 5.
        assertEquals("Click to earn more coins", row(list, 0).titleText.getText().toString());
        assertEquals("Download & Run This App", row(list, 0).descText.getText().toString());
        assertEquals("200", row(list, 0).priceText.getText().toString());
        // The currency shown is Coins while this answer names Gems.
        assertEquals("Coins", row(list, 1).currencyText.getText().toString());
        // An offer with no icon URL keeps the default icon.
        assertSame(ImageManager.getDefaultIcon(), bitmapOf(row(list, 1).icon));
        assertEquals(2, host.getSharedPreferences("whitemboi", Context.MODE_PRIVATE).getInt("mode", 0));
    }

    @Test
    public void noOffersOrAFailedRequestShowTheEmptyText() throws Exception {
        // Four failure cases: an empty list, a key with no file (404), truncated JSON and the
        // literal null.
        serve("offers/empty.json", "{\"mode\":1,\"callback\":1,\"currency\":\"Coins\",\"data\":[]}");
        serve("offers/broken.json", "{\"mode\":1,\"data\":[");
        serve("offers/null.json", "null");
        for (String key : new String[]{"empty", "unknown-app", "broken", "null"}) {
            WMOfferWall wall = openWall(key, "demo-user");
            assertEquals(View.VISIBLE, WMOfferWall.getEmptyView(wall).getVisibility());
            assertTrue(WMOfferWall.getEmptyView(wall).getText().toString().contains("No campaings"));
            assertEquals(0, listOf(wall).getChildCount());
        }
    }

    @Test
    public void aLateIconDoesNotOverwriteTheRowThatWasReused() throws Exception {
        // late still needs its icon downloaded, while shown already has its bitmap.
        OffersResult.OfferItem late = new OffersResult.OfferItem();
        late.icon = "http://icons.example/icons/puzzle.png";
        OffersResult.OfferItem shown = new OffersResult.OfferItem();
        shown.loadedIcon = ImageManager.getPlayIcon();
        OfferWallAdapter adapter = new OfferWallAdapter(host, Arrays.asList(late, shown), "Coins");
        // The row view made for position 0 starts late's download and is then reused for position
        // 1 before the download finishes, as a scrolling ListView does.
        View row = adapter.getView(0, null, null);
        adapter.getView(1, row, null);
        // The download is done once loadedIcon is set, and the reused row must still show shown's
        // bitmap.
        waitUntil(() -> late.loadedIcon != null);

        assertSame(shown.loadedIcon, bitmapOf(((OfferWallAdapter.Holder) row.getTag()).icon));
    }

    @Test
    public void tappingAnOfferOpensItsUrlArmsTheRewardCheckAndCloses() throws Exception {
        WMOfferWall wall = takeFirstOffer("demo-app", "demo-user");

        Intent opened = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://store.example/app/puzzle", opened.getDataString());
        // Tapping arms WMManager's reward check for the next onResume.
        assertTrue(WMManager.firstRewardCheck);
        assertTrue(wall.isFinishing());
    }

    @Test
    public void theHeaderShowsTheArtAndItsCloseImageOnlyFinishesTheWall() throws Exception {
        WMOfferWall wall = openWall("demo-app", "demo-user");
        ViewGroup main = (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        // The header is child 0, with the logo at 0 and the close image at 1; the footer logo is
        // the first child of child 1.
        ViewGroup header = (ViewGroup) main.getChildAt(0);
        Bitmap[] art = {ImageManager.getHeaderLogo(), ImageManager.getCloseIcon(), ImageManager.getFooterLogo()};
        View[] shown = {header.getChildAt(0), header.getChildAt(1), ((ViewGroup) main.getChildAt(1)).getChildAt(0)};
        for (int i = 0; i < art.length; i++) {
            assertNotNull(art[i]);
            assertSame(art[i], bitmapOf(shown[i]));
        }
        // Clicking close finishes the wall without opening anything or arming the reward check.
        header.getChildAt(1).performClick();

        assertTrue(wall.isFinishing());
        assertNull(shadowOf(wall).getNextStartedActivity());
        assertFalse(WMManager.firstRewardCheck);
    }
}
