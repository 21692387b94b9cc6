/*
 * Runs HostActivity through create, start and resume under Robolectric with native graphics. It
 * pumps the main looper until the SDK has put a banner with content into the activity's layout. It
 * then renders the whole window to a PNG under target/ and pauses the activity, which ends the
 * session. The polling loop reads HostActivity.layout directly, since the field is
 * package-visible.
 */
package example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Hosts HostActivity in Robolectric until its banner is on screen, then saves the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRun {

    @Test
    public void run() throws Exception {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        // The deadline is wall-clock time because the SDK's network work runs in real time, not in
        // looper time.
        long end = System.currentTimeMillis() + 30000;
        // Two conditions must hold: a child in the layout, meaning the banner view was added, and
        // a child inside that view, meaning its content arrived. The cast assumes the first child
        // is a ViewGroup.
        while (activity.layout.getChildCount() == 0
                || ((ViewGroup) activity.layout.getChildAt(0)).getChildCount() == 0) {
            if (System.currentTimeMillis() > end) fail("no banner on screen in 30 s");
            // Each round advances the paused main looper by 20 ms so posted callbacks and timers
            // run, then sleeps so other threads get real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Let the banner's opening slide finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/host-screen.png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen saved to " + file);
        // Pausing calls HostActivity.onPause, which ends the SDK session.
        controller.pause();
    }
}
