/*
 * Drives banner views end to end. showBanner connects, asks for a standard banner with the up
 * effect, adds the view the host received to its layout, and waits until the banner has content
 * and a width. Tests then draw the banner with native graphics and sample pixels with near. Which
 * ad comes back is chosen by editing the ad list in SERVER.settings before connecting. find walks
 * the view tree depth first for the first view of a class.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;

public class BannerTest extends HostTestBase {

    /** Connects, asks for a standard banner and adds the view the listener got. */
    private NoahBannerView showBanner() {
        connect();
        Noah.setBannerEffect(Noah.BANNER_EFFECT_UP);
        Noah.getBannerView(Noah.BANNER_SIZE_STANDARD);
        assertEquals("onBannerView 900", awaitResult("onBannerView "));
        host.layout.addView(host.view);
        NoahBannerView banner = (NoahBannerView) host.view;
        // Both conditions are needed: children appear once the ad has loaded and a width once
        // layout has run, and draw cannot make a bitmap of zero size.
        await(() -> banner.getChildCount() > 0 && banner.getWidth() > 0);
        return banner;
    }

    private static View find(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return child;
            // A nested group is searched and its match returned; a group without one is passed
            // over so later siblings are still checked.
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) return find((ViewGroup) child, type);
        }
        return null;
    }

    @Test
    public void bannerDrawsRefreshesOpensItsLinkAndCloses() throws Exception {
        // Set on the first ad before connecting, so that ad stays only briefly before the refresh
        // replaces it.
        SERVER.settings.getJSONArray("ads").getJSONObject(0).put("display_time", "1");
        NoahBannerView banner = showBanner();
        Bitmap screen = draw(banner);
        assertTrue(near("#fb8c00", screen.getPixel(20, 20))); // icon
        assertTrue(near("#1a237e", screen.getPixel(200, 47))); // template
        assertTrue(near("#d32f2f", screen.getPixel(298, 22))); // close button
        // The standard size reaches the server as size "N".
        assertEquals("N", SERVER.calls("/banner/getbanner").get(0).params.get("size"));

        find(banner, NoahBanner.class).performClick();
        // The full code is awaited because host.results already holds the earlier "onBannerView
        // 900" line with the same prefix.
        assertEquals("onBannerView 902", awaitResult("onBannerView 902"));
        assertEquals(1, SERVER.calls("/action/ad1").size());
        assertEquals("market://details?id=com.example.puzzle",
                await(() -> shadowOf(host).getNextStartedActivity()).getDataString());

        // display_time 1: the refresh timer fetches the next ad, a full image.
        assertEquals("onBannerView 904", awaitResult("onBannerView 904"));
        // The refreshed ad switches the view's display type to "1" and shows a purple full image.
        await(() -> "1".equals(banner.getDisplayType()));
        await(() -> near("#8e24aa", draw(banner).getPixel(200, 25)));

        Noah.closeBanner();
        // closeBanner detaches the view at once; the 903 listener call follows.
        assertNull(banner.getParent());
        assertEquals("onBannerView 903", awaitResult("onBannerView 903"));
    }

    @Test
    public void fetchLeftFromAnEndedSessionDoesNotBlockTheNext() throws Exception {
        connect();
        // The latch keeps the current banner thread busy, so the getBannerView fetch queues behind
        // it and is still pending when onPause ends the session. awaitTermination returning true
        // shows that onPause shut that executor down.
        CountDownLatch hold = new CountDownLatch(1);
        ExecutorService ended = NoahThreadManager.getBannerThread();
        ended.submit(() -> { hold.await(); return null; });
        Noah.getBannerView(Noah.BANNER_SIZE_STANDARD);
        Noah.onPause();
        hold.countDown();
        assertTrue(ended.awaitTermination(5, TimeUnit.SECONDS));
        host.results.clear();
        // A full banner must still load in the new session, despite the fetch left over from the
        // old one.
        showBanner();
    }

    @Test
    public void closeButtonShowsItsPressedStateAndCloses() {
        NoahBannerView banner = showBanner();
        CloseButton close = (CloseButton) find(banner, CloseButton.class);
        long now = SystemClock.uptimeMillis();
        // Point 22,22 lies inside the button. Down draws the darker pressed colour; up restores
        // the normal colour and closes the banner.
        close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 22, 22, 0));
        assertTrue(near("#701919", draw(close).getPixel(22, 22)));
        close.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 22, 22, 0));
        assertTrue(near("#d32f2f", draw(close).getPixel(22, 22)));
        await(() -> banner.getParent() == null);
    }

    @Test
    public void sameSizeRequestKeepsTheBannerShown() {
        NoahBannerView banner = showBanner();
        // Two repeated same-size requests each answer 900 and leave the same view attached with
        // its size unchanged.
        for (int i = 0; i < 2; i++) {
            host.results.clear();
            Noah.getBannerView(Noah.BANNER_SIZE_STANDARD);
            assertEquals("onBannerView 900", awaitResult("onBannerView "));
        }
        assertEquals(Noah.BANNER_SIZE_STANDARD, banner.getSize());
        assertNotNull(banner.getParent());
    }

    @Test
    public void htmlBannerLoadsItsPage() throws Exception {
        JSONArray ads = SERVER.settings.getJSONArray("ads");
        // Only the third ad is kept, so the banner is the HTML one, loaded in a WebView from the
        // stub's /html/ad3 page.
        SERVER.settings.put("ads", new JSONArray().put(ads.getJSONObject(2)));
        NoahBannerView banner = showBanner();
        WebView web = (WebView) find(banner, WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(SERVER.base() + "/html/ad3", url);
        assertTrue(page(url).contains("Farm Days"));
    }

    @Test
    public void unityBannerIsReturnedAtOnce() {
        connect();
        // getBanner returns a view at once and reports through onBanner afterwards; content
        // appears only once the view is attached and the looper runs.
        View view = Noah.getBanner(Noah.BANNER_SIZE_STANDARD);
        assertNotNull(view);
        host.layout.addView(view);
        assertEquals("onBanner 900", awaitResult("onBanner "));
        await(() -> ((ViewGroup) view).getChildCount() > 0);
    }

    @Test
    public void noFittingAdFails() throws Exception {
        // Without the second ad nothing fits 336x224; that size is sent as WB, and the last error
        // message names it.
        SERVER.settings.getJSONArray("ads").remove(1);
        connect();
        Noah.getBannerView(Noah.BANNER_SIZE_336x224);
        assertEquals("onBannerView 901", awaitResult("onBannerView "));
        assertTrue(Noah.getLastErrorMessage().contains("No ad fits size WB"));
    }

    @Test
    public void rewardNoticeShowsTheCount() {
        connect();
        assertEquals(3, Noah.getRewardNum());
        assertTrue(Noah.hasNewOffer());
        assertTrue(near("#e53935", Noah.getNewBadge(Noah.BADGE_DEFAULT_RED).getPixel(24, 24)));
        Noah.setRewardEffect(Noah.REWARD_EFFECT_DOWN);
        Noah.getRewardView();
        assertEquals("onRewardView 900", awaitResult("onRewardView "));
        // The notice image sits two levels below host.view: the first child of its first child.
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) host.view).getChildAt(0)).getChildAt(0);
        Bitmap notice = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(near("#1b5e20", notice.getPixel(2, 2)));
        int white = 0;
        // Row 25 is scanned for white pixels; more than ten shows text was drawn over the green
        // background.
        for (int x = 0; x < notice.getWidth(); x++) {
            if (near("#ffffff", notice.getPixel(x, 25))) white++;
        }
        assertTrue(white > 10); // the text "You have 3 new rewards"
    }
}
