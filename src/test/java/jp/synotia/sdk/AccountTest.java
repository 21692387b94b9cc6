/*
 * Checks the per-user calls against ServerStub. Each test connects through HostTestBase, calls one
 * Noah method, waits for the matching listener line in host.results, then compares the code, the
 * values and sometimes the user record the stub kept. awaitResult returns the first line with a
 * prefix, so tests clear host.results before repeating a call of the same kind.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

import stub.ServerStub;

/** The user's own data: commits, points, goods, the GUID and deleting the user. */
public class AccountTest extends HostTestBase {

    /**
     * Looks up the stored user by the uid sent with the first /connect call, so a connect must
     * have happened first.
     */
    private ServerStub.User user() {
        return SERVER.users.get(SERVER.calls("/connect").get(0).params.get("uid"));
    }

    @Test
    public void commitReportsAnActionCommittedBefore() {
        // Connecting with an action id already yields an onCommit for that id (900); committing
        // the same id again answers 600.
        Noah.connect(host, "example-app", "example-secret", Noah.TYPE_ANDROID, "stage-1");
        assertEquals("onCommit 900 stage-1", awaitResult("onCommit "));
        host.results.clear();
        Noah.commit("stage-1");
        assertEquals("onCommit 600 stage-1", awaitResult("onCommit "));
    }

    @Test
    public void pointsAreReadAndSpent() {
        connect();
        Noah.getPoint();
        assertEquals("onGetPoint 900 100", awaitResult("onGetPoint "));
        // Worked trace: the stub's user starts with 100 points. Spending 30 answers 900 with 70
        // left. Spending 500 answers 700 and the balance stays 70. A negative amount answers 701
        // with 0.
        Noah.usePoint(30);
        assertEquals("onUsedPoint 900 70", awaitResult("onUsedPoint "));
        host.results.clear();
        Noah.usePoint(500);
        assertEquals("onUsedPoint 700 70", awaitResult("onUsedPoint "));
        host.results.clear();
        Noah.usePoint(-1);
        assertEquals("onUsedPoint 701 0", awaitResult("onUsedPoint "));
    }

    @Test
    public void goodsBoughtInTheShopAreListed() throws Exception {
        connect();
        // The shop page is fetched as a WebView would fetch it. The first buy link is cut out up
        // to its closing quote and its &amp; unescaped, and loading it records the purchase that
        // getPurchased then lists.
        String shop = page(NoahNetwork.getInstance(host).getShopUrl("", ""));
        int link = shop.indexOf(SERVER.base() + "/shop/buy?");
        assertEquals(200, status(shop.substring(link, shop.indexOf('\'', link)).replace("&amp;", "&")));
        Noah.getPurchased();
        assertEquals("onPurchased 900", awaitResult("onPurchased "));
        assertEquals(Arrays.asList("sword"), host.list);
    }

    @Test
    public void guidIsKept() {
        connect();
        Noah.setGUID("member-42");
        assertEquals("onGUID 900", awaitResult("onGUID "));
        assertEquals("member-42", user().guid);
    }

    @Test
    public void deleteForgetsTheUserInDebugMode() {
        Noah.setDebugMode(true);
        connect();
        // The uid is read before delete, because afterwards the stub no longer holds the user
        // record.
        String uid = SERVER.calls("/connect").get(0).params.get("uid");
        Noah.delete();
        assertEquals("onDelete 900", awaitResult("onDelete "));
        assertFalse(Noah.isConnect());
        assertEquals("0", NoahID.getInstance(host).getNoahId());
        assertFalse(SERVER.users.containsKey(uid));
    }

    @Test
    public void deleteFailsWithoutDebugMode() {
        connect();
        Noah.delete();
        assertEquals("onDelete 901", awaitResult("onDelete "));
    }

    @Test
    public void callsBeforeConnectAnswerUnconnected() {
        // Every call here is made with no session. The expected list shows each action call
        // answering 800 in call order, while the listener setters add no lines; idle lets the
        // posted answers arrive.
        Noah.commit("a");
        Noah.getBannerView(Noah.BANNER_SIZE_STANDARD);
        Noah.getBanner(Noah.BANNER_SIZE_STANDARD);
        Noah.getRewardView();
        Noah.getPoint();
        Noah.usePoint(1);
        Noah.getPurchased();
        Noah.setGUID("g");
        Noah.showReviewDialog();
        Noah.setDebugMode(true);
        Noah.delete();
        Noah.setOnConnectedListener(host);
        Noah.setOnCommittedListener(host);
        Noah.setOnBannerListener(host);
        Noah.setOnBannerViewListener(host);
        Noah.setOnRewardViewListener(host);
        Noah.setOnGetPointListener(host);
        Noah.setOnUsePointListener(host);
        Noah.setOnPurchasedListener(host);
        Noah.setOnGUIDListener(host);
        Noah.setOnReviewListener(host);
        Noah.setOnDeletedListener(host);
        idle();
        assertEquals(Arrays.asList("onCommit 800 a", "onBannerView 800", "onBanner 800", "onRewardView 800",
                "onGetPoint 800 0", "onUsedPoint 800 0", "onPurchased 800", "onGUID 800", "onReview 800",
                "onDelete 800"), host.results);
    }
}
