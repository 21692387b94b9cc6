/*
 * Minimal host Activity for the SDK. onCreate builds a vertical layout, and each resume opens a
 * session with the fixed app credentials. A successful onConnect asks for a standard-size banner.
 * onBannerView adds the returned view to the layout. onPause ends the session before the
 * superclass pause runs.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import jp.synotia.sdk.Noah;

/**
 * The shortest host app: it connects when resumed, asks for a standard banner once connected,
 * adds the banner to its layout and ends the session when paused.
 */
public class HostActivity extends Activity implements Noah.OnConnectedListener, Noah.OnBannerViewListener {

    static final String APP_ID = "example-app";
    static final String SECRET = "example-secret";

    LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Noah.connect(this, APP_ID, SECRET, Noah.TYPE_ANDROID);
    }

    @Override
    protected void onPause() {
        Noah.onPause();
        super.onPause();
    }

    @Override
    public void onConnect(int result) {
        System.out.println("onConnect " + result + " (noah id " + Noah.getNoahID() + ")");
        // Only a successful connect leads to a banner request; any other result is just logged.
        if (result == Noah.STATUS_SUCCESS) {
            Noah.getBannerView(Noah.BANNER_SIZE_STANDARD);
        }
    }

    @Override
    public void onBannerView(int result, View view) {
        System.out.println("onBannerView " + result + " (" + (view == null ? "no view" : view.getClass().getSimpleName()) + ")");
        // The parent check keeps a view that is already in a layout from being added again, since
        // addView throws for a child that has a parent. The result test comes first, so view is
        // only read on success.
        if (result == Noah.STATUS_SUCCESS && view.getParent() == null) {
            layout.addView(view);
        }
    }
}
