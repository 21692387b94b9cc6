/*
 * Covers connect: the order of server calls, what a session exposes, what onPause ends, the
 * dialogs and timers connect starts, and each failure path. Results are read from the listener
 * line awaited in host.results, the calls ServerStub recorded, and Noah's getters. Failing cases
 * change SERVER.settings, the secret, the app id or the advertising ID before connecting, and
 * HostTestBase restores the settings and the tracking flag before the next test.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.ServerStub;

public class ConnectTest extends HostTestBase {

    /**
     * Leaves out /connect/setdevice, which the first test awaits on its own after connect has
     * answered. The call list is copied before iterating because calls may still be added.
     */
    private List<String> paths() {
        List<String> paths = new ArrayList<String>();
        for (ServerStub.Call call : new ArrayList<ServerStub.Call>(SERVER.calls)) {
            if (!call.path.equals("/connect/setdevice")) paths.add(call.path);
        }
        return paths;
    }

    @Test
    public void connectReadsTheServersAnswerAndReusesItsResources() {
        connect();
        assertEquals("onConnect 900", awaitResult("onConnect "));
        // Exactly four calls in this order: status, device check, the resource archive, then
        // /connect.
        assertEquals(Arrays.asList("/connect/status", "/connect/checkdevice", "/resource/resource.zip", "/connect"), paths());
        assertTrue(Noah.isConnect());
        String noahId = Noah.getNoahID();
        assertEquals(SERVER.users.get(SERVER.calls("/connect").get(0).params.get("uid")).noahId, noahId);
        assertTrue(Noah.getBannerFlag() && Noah.getBannerWallFlag() && Noah.getOfferFlag() && Noah.getShopFlag()
                && Noah.getReviewFlag() && Noah.getRewardFlag());
        assertEquals(Noah.DISPLAY_WEBVIEW, Noah.getOfferDisplayType());
        assertNotNull(Noah.getValidityCheckToken());
        await(() -> !SERVER.calls("/connect/setdevice").isEmpty());
        assertNotNull(SERVER.calls("/connect/setdevice").get(0).params.get("model2"));

        // A new session: the same user, and the resources of the same version are not fetched again.
        Noah.onPause();
        assertFalse(Noah.isConnect());
        assertNull(Noah.getNoahID());
        host.results.clear();
        connect();
        assertEquals("onConnect 900", awaitResult("onConnect "));
        assertEquals(noahId, Noah.getNoahID());
        // Over both sessions the archive was fetched only once, so the second connect used the
        // stored resources.
        assertEquals(1, SERVER.calls("/resource/resource.zip").size());
    }

    @Test
    public void listenersFromTheContextAnswerAndFlagsFollowTheServer() throws Exception {
        // The stub's connect answer turns the banner and review flags off, and the getters follow
        // it.
        SERVER.settings.getJSONObject("connect").put("banner_flag", false).put("review_flag", false);
        // The listener set here receives the connect result, so its own "set " prefix is awaited;
        // onCommit still reaches the host.
        Noah.setOnConnectedListener(result -> host.results.add("set " + result));
        Noah.connect(host, "example-app", "example-secret", Noah.TYPE_ANDROID);
        assertEquals("set 900", awaitResult("set "));
        assertFalse(Noah.getBannerFlag());
        assertFalse(Noah.getReviewFlag());
        assertEquals("1.7.0", Noah.getVersion());
        Noah.commit("a");
        assertEquals("onCommit 900 a", awaitResult("onCommit "));
    }

    @Test
    public void dialogsWithTheFlagShowInTurn() {
        connect();
        // The stub sends three alert messages. They show one at a time, and pressing the first
        // one's neutral button opens the second.
        assertEquals(3, Noah.getAlertMessage().length);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome", shadowOf(first).getTitle());
        first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Event", shadowOf(second).getTitle());
        assertTrue(second.isShowing());
    }

    @Test
    public void fifteenMinuteCallbackFiresOnce() throws Exception {
        // A short and_refund_time lets the callback arrive within the wait; sleeping 400 ms more
        // checks that it is not repeated.
        SERVER.settings.getJSONObject("connect").put("and_refund_time", "200");
        connect();
        awaitResult("on15minutes");
        Thread.sleep(400);
        idle();
        assertEquals(1, host.results.stream().filter("on15minutes"::equals).count());
    }

    @Test
    public void secondConnectKeepsTheSessionAndItsDialog() {
        connect();
        // The dialog from the first connect must survive the second connect and close only when
        // onPause ends the session.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        host.results.clear();
        connect();
        assertEquals("onConnect 900", awaitResult("onConnect "));
        assertTrue(Noah.getBannerFlag() && Noah.getRewardFlag() && Noah.getBannerWallFlag());
        assertEquals(3, Noah.getRewardNum());
        assertNotNull(Noah.getValidityCheckToken());
        Noah.onPause();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void chunkedResourceDownloadConnects() throws Exception {
        SERVER.settings.put("chunked", true);
        connect();
        assertEquals("onConnect 900", awaitResult("onConnect "));
    }

    @Test
    public void missingResourceFileFailsEveryConnect() {
        connect();
        Noah.onPause();
        // After a first connect the stored resource file is deleted; the loop shows that the
        // second attempt also answers 901, not only the first.
        host.deleteFile("noah_resource.dat");
        for (int i = 0; i < 2; i++) {
            host.results.clear();
            connect();
            assertEquals("onConnect 901", awaitResult("onConnect "));
        }
    }

    @Test
    public void wrongSecretFails() {
        connect("not-the-secret");
        assertEquals("onConnect 901", awaitResult("onConnect "));
        // The stub refuses the wrong secret with HTTP status 401, which appears in the last error
        // message.
        assertTrue(Noah.getLastErrorMessage().contains("401"));
        assertFalse(Noah.isConnect());
    }

    @Test
    public void emptyAppIdFails() {
        Noah.connect(host, "", "example-secret", Noah.TYPE_ANDROID);
        assertEquals("onConnect 901", awaitResult("onConnect "));
        assertNotNull(Noah.getLastErrorMessage());
        // An empty app id fails before any request reaches the stub.
        assertTrue(SERVER.calls.isEmpty());
    }

    @Test
    public void unsupportedDeviceFails() throws Exception {
        // support_sdk lists only android-unity, so a TYPE_ANDROID connect is refused with a fixed
        // message.
        SERVER.settings.put("support_sdk", new JSONArray().put("android-unity"));
        connect();
        assertEquals("onConnect 901", awaitResult("onConnect "));
        assertEquals("This device is not supported by Noah SDK", Noah.getLastErrorMessage());
    }

    @Test
    public void missingAdvertisingIdFailsWithItsPopup() {
        // With ad tracking limited no advertising ID is sent. Connect fails, a popup titled
        // Advertising ID shows, and a /connect/adidpopup call follows.
        AdvertisingIdClient.limitAdTracking = true;
        connect();
        assertEquals("onConnect 901", awaitResult("onConnect "));
        assertTrue(Noah.getLastErrorMessage().contains("No advertising ID was sent."));
        AlertDialog popup = await(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Advertising ID", shadowOf(popup).getTitle());
        await(() -> !SERVER.calls("/connect/adidpopup").isEmpty());
    }

    @Test
    public void changedAdvertisingIdResetsTheNoahIdOnce() {
        connect();
        String first = Noah.getNoahID();
        Noah.onPause();
        // A new advertising ID makes the next /connect send noahid "0" and receive a new ID. The
        // connect after that sends the new ID, so the reset happens only once.
        AdvertisingIdClient.id = java.util.UUID.randomUUID().toString();
        host.results.clear();
        connect();
        assertEquals("0", SERVER.calls("/connect").get(1).params.get("noahid"));
        String second = Noah.getNoahID();
        assertFalse(first.equals(second));
        Noah.onPause();
        host.results.clear();
        connect();
        assertEquals(second, SERVER.calls("/connect").get(2).params.get("noahid"));
    }
}
