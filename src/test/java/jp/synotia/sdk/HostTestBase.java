/*
 * Shared harness. One ServerStub starts on a free port when the class loads, and its base URL goes
 * into the jp.synotia.sdk.host property before any test calls the SDK. Host is an Activity whose
 * listener methods each append one line to results. Before each test the stub's settings, users
 * and calls and the tracking flag are reset and a new Host is built; afterwards the session is
 * ended and the network and resource singletons are cleared. await and awaitResult poll while
 * advancing the paused main looper.
 */
package jp.synotia.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.ServerStub;

/**
 * Runs the SDK the way a host app does: an Activity that implements the listeners, against the server
 * stand-in on 127.0.0.1. The SDK's singletons outlive a test, so each test ends with Noah.onPause()
 * and the resets a new process would give.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostTestBase {

    /**
     * Static, so one server serves every test in the JVM.
     */
    static final ServerStub SERVER = startServer();

    static ServerStub startServer() {
        try {
            ServerStub server = new ServerStub(0);
            System.setProperty("jp.synotia.sdk.host", server.base());
            return server;
        } catch (Exception e) {
            // A static field initializer cannot throw checked exceptions, so failures are wrapped.
            throw new IllegalStateException(e);
        }
    }

    /** A host Activity that writes down every listener call. */
    public static class Host extends Activity implements Noah.Application {
        final List<String> results = new ArrayList<String>();
        View view;
        List<String> list;
        LinearLayout layout;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = new LinearLayout(this);
            setContentView(layout);
        }

        public void onConnect(int result) { results.add("onConnect " + result); }
        public void onCommit(int result, String actionId) { results.add("onCommit " + result + " " + actionId); }
        public void on15minutes() { results.add("on15minutes"); }
        public void onBanner(int result) { results.add("onBanner " + result); }
        /**
         * view keeps the last non-null banner view, so a later failure line does not erase it.
         */
        public void onBannerView(int result, View v) { results.add("onBannerView " + result); if (v != null) view = v; }
        public void onDelete(int result) { results.add("onDelete " + result); }
        public void onGetPoint(int result, int point) { results.add("onGetPoint " + result + " " + point); }
        public void onGUID(int result) { results.add("onGUID " + result); }
        public void onPurchased(int result, List<String> l) { results.add("onPurchased " + result); list = l; }
        public void onReview(int result) { results.add("onReview " + result); }
        public void onRewardView(int result, View v) { results.add("onRewardView " + result); view = v; }
        public void onUsedPoint(int result, int balance) { results.add("onUsedPoint " + result + " " + balance); }
    }

    Host host;

    @Before
    public void startHost() throws Exception {
        // Reloaded each time because tests edit the settings JSON in place.
        SERVER.settings = ServerStub.loadSettings();
        SERVER.users.clear();
        SERVER.calls.clear();
        // The flag is static on AdvertisingIdClient and one test sets it, so it is cleared before
        // every test.
        AdvertisingIdClient.limitAdTracking = false;
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void endSession() {
        // The session ends first and its posted work runs before the singletons are cleared.
        Noah.onPause();
        idle();
        NoahNetwork.getInstance(host).clear();
        NoahResourceManager.getInstance(host).clear();
        // Debug mode lives in the SDK's static state, so it is switched off for the next test.
        Noah.setDebugMode(false);
    }

    void connect() {
        connect("example-secret");
    }

    void connect(String secret) {
        Noah.connect(host, "example-app", secret, Noah.TYPE_ANDROID);
        // Waits for any onConnect line, success or failure; callers check the code themselves.
        awaitResult("onConnect ");
    }

    /** Runs the main looper until the host got a result starting with the prefix; returns it. */
    String awaitResult(final String prefix) {
        // Returns the first matching line in arrival order, so tests clear results before awaiting
        // a second line with the same prefix.
        return await(() -> {
            for (String r : new ArrayList<String>(host.results)) {
                if (r.startsWith(prefix)) return r;
            }
            return null;
        });
    }

    static <T> T await(Callable<T> found) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                T t = found.call();
                // null and Boolean.FALSE both mean "not yet", so the callable can return either a
                // condition or the awaited value itself, such as a dialog.
                if (t != null && !Boolean.FALSE.equals(t)) return t;
                // The limit is ten seconds of wall-clock time; each round advances the looper 20
                // ms and sleeps 10 ms of real time for other threads.
                if (System.currentTimeMillis() > end) fail("timed out");
                idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Checked exceptions from the callable are wrapped; fail's AssertionError is an Error,
            // so it passes through uncaught.
            throw new IllegalStateException(e);
        }
    }

    /** The status code of a GET, as a WebView would load the URL. */
    static int status(String url) throws Exception {
        return ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode();
    }

    static String page(String url) throws Exception {
        try (java.util.Scanner s = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            // With the \A delimiter, next() returns the whole stream as one token.
            return s.useDelimiter("\\A").next();
        }
    }

    static android.graphics.Bitmap draw(View view) {
        // The view must be laid out first, since a zero width or height makes createBitmap throw.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** Colours match within a few steps a channel, as PNG decoding may round them. */
    static boolean near(String expected, int actual) {
        int e = android.graphics.Color.parseColor(expected);
        // All four bytes, alpha included, must be within 8. For example, #d32f2f against
        // 0xffd0302c passes, being off by 3, 1 and 3.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((e >> shift & 0xff) - (actual >> shift & 0xff)) > 8) return false;
        }
        return true;
    }

    static void idle() {
        // Advances the paused main looper's clock by 20 ms and runs whatever becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
