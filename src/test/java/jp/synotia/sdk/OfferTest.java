/*
 * Drives the offer wall and shop screens against SERVER. A test adjusts SERVER's settings if
 * needed, calls connect() and asks Noah for a screen. It then opens the intent the host recorded
 * as a live NoahOfferActivity and inspects that activity's WebView. open must run before webView,
 * because webView reads the view tree that open's setup builds.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class OfferTest extends HostTestBase {

    private ActivityController<NoahOfferActivity> controller;

    /**
     * Fails early if Noah's intent names another activity. The controller is kept so that a test
     * can end the activity's lifecycle later.
     */
    private NoahOfferActivity open(Intent intent) {
        assertEquals(NoahOfferActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(NoahOfferActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Relies on a fixed view tree: the content frame, then a FrameLayout, then a LinearLayout
     * whose first child is the WebView. Any change to the layout turns these casts into a
     * ClassCastException.
     */
    private static WebView webView(NoahOfferActivity activity) {
        FrameLayout main = (FrameLayout) activity.findViewById(android.R.id.content);
        return (WebView) ((LinearLayout) ((FrameLayout) main.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void offerWallLoadsItsSignedPageAndActsOnLinks() throws Exception {
        connect();
        assertNotNull(Noah.getOfferBitmap(Noah.OFFER_BUTTON_WHITE));
        Noah.startOfferActivity(null, Noah.SCREEN_ORIENTATION_PORTRAIT, "top");
        NoahOfferActivity offer = open(shadowOf(host).getNextStartedActivity());
        WebView web = webView(offer);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith(SERVER.base() + "/offer/showoffer?"));
        // SERVER writes its connect currency_name after "Earn ", so this check needs that name to
        // be coins.
        assertTrue(page(url).contains("Earn coins"));

        // The terms dialog sends the user's choice.
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms of use", shadowOf(terms).getTitle());
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // For /confirm, SERVER stores dialog_id:dialog_ver:user_selected. It is looked up under
        // the uid of the first showoffer call, so the expected value means dialog terms-2, version
        // 1, choice 1.
        await(() -> "terms-2:1:1".equals(SERVER.users.get(SERVER.calls("/offer/showoffer").get(0).params.get("uid")).confirmed));

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "open-browser:?url=" + Uri.encode("https://www.example.com/a?b=1")));
        assertEquals("https://www.example.com/a?b=1", shadowOf(offer).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.puzzle"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(offer).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(offer).getNextStartedActivity().getAction());
        // With no app for the link, the page stays open.
        shadowOf(offer.getApplication()).checkActivities(true);
        // With checks on, Robolectric's startActivity throws ActivityNotFoundException when
        // nothing resolves the intent. The true result shows that the client absorbs that failure.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@example.com"));
        shadowOf(offer.getApplication()).checkActivities(false);

        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client.onReceivedError(web, -2, "offline", url);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Offers are not available"));

        assertTrue(client.shouldOverrideUrlLoading(web, "close-webview:"));
        assertTrue(offer.isFinishing());
        // Under Robolectric, finish() runs no lifecycle, so the test drives it by hand before
        // checking that the WebView was destroyed.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void browserOfferOpensTheBrowser() throws Exception {
        // SERVER copies its connect settings into the /connect reply. The flag therefore has to be
        // set before connect() for the SDK to see it.
        SERVER.settings.getJSONObject("connect").put("offer_flag", 2);
        connect();
        Intent intent = Noah.getOfferIntent("", Noah.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // SERVER answers 401 to unsigned calls on its signed paths, so 200 shows that this browser
        // URL is signed.
        assertEquals(200, status(intent.getDataString()));
    }

    @Test
    public void shopOpensItsSignedPage() throws Exception {
        connect();
        Noah.startShopActivity(null, Noah.SCREEN_ORIENTATION_PORTRAIT);
        NoahOfferActivity shop = open(shadowOf(host).getNextStartedActivity());
        String url = shadowOf(webView(shop)).getLastLoadedUrl();
        assertTrue(url.startsWith(SERVER.base() + "/shop/showitems?"));
        // SERVER lists each good as its name, a space and its price.
        assertTrue(page(url).contains("Sword 30"));
    }

    @Test
    public void shopOpensNothingWhenNotAllowed() throws Exception {
        SERVER.settings.getJSONObject("connect").put("shop_flag", false);
        connect();
        Noah.shop(null, Noah.SCREEN_ORIENTATION_PORTRAIT);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
