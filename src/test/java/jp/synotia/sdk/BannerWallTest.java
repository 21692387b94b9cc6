/*
 * Tests the banner wall. openWall connects, asks the SDK to start NoahBannerWallActivity, builds
 * that activity from the Intent the host started, and waits until the stub was asked for a page
 * and the adapter holds rows. The list is found by its position in the activity's root layout, so
 * the tests depend on that layout order. Rows are built directly through the adapter's getView to
 * read their text and click their banners.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BannerWallTest extends HostTestBase {

    private ActivityController<NoahBannerWallActivity> wall;

    private NoahBannerWallView openWall() {
        connect();
        Noah.startBannerWallActivity(Noah.SCREEN_ORIENTATION_PORTRAIT);
        // Robolectric only records the started Intent, so the activity is built here from that
        // Intent.
        wall = Robolectric.buildActivity(NoahBannerWallActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        LinearLayout base = (LinearLayout) ((ViewGroup) wall.get().findViewById(android.R.id.content)).getChildAt(0);
        NoahBannerWallView list = (NoahBannerWallView) base.getChildAt(2);
        // The extra idle lets dialogs and row updates posted after the first page run.
        await(() -> SERVER.calls("/banner/getbannerwall").size() > 0 && list.getAdapter().getCount() > 0);
        idle();
        return list;
    }

    /**
     * Builds a new row without a recycled view; the row is not attached to the list.
     */
    private static View row(NoahBannerWallView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void wallListsBannersPageByPageAndOpensALink() {
        NoahBannerWallView list = openWall();
        // Two banners and the "more" row.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("More apps", ((TextView) ((ViewGroup) row(list, 2)).getChildAt(0)).getText().toString());
        // Worked count: the first page gives 2 banners plus the more row, 3 entries. Loading page
        // two with cursor "2" gives 3 banners and no more row, again 3. The wait therefore also
        // checks that the third entry is an item and that no cursor is left.
        list.performItemClick(row(list, 2), 2, 2);
        await(() -> list.getAdapter().getCount() == 3 && ((NoahBannerWallAdapter) list.getAdapter()).getItem(2) != null
                && !((NoahBannerWallAdapter) list.getAdapter()).hasNextCursor());
        assertEquals("2", SERVER.calls("/banner/getbannerwall").get(1).params.get("cursor"));

        View banner = ((ViewGroup) row(list, 0)).getChildAt(0);
        banner.performClick();
        await(() -> SERVER.calls("/action/ad1").size() == 1);
        assertEquals("market://details?id=com.example.puzzle",
                await(() -> shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity()).getDataString());
    }

    @Test
    public void emptyWallShowsItsMessageRow() throws Exception {
        // An empty ad list leaves a single message row, and the latest dialog is still the
        // progress dialog.
        SERVER.settings.put("ads", new JSONArray());
        NoahBannerWallView list = openWall();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("No apps found", ((TextView) ((ViewGroup) row(list, 0)).getChildAt(0)).getText().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void failedFirstLoadShowsItsDialog() {
        // Without wall_page_size in the stub settings, the first page load fails.
        SERVER.settings.remove("wall_page_size");
        NoahBannerWallView list = openWall();
        AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Error", shadowOf(dialog).getTitle());
        assertTrue(list.hasNoItem());
    }

    @Test
    public void wallHandsMainThreadErrorsOnAndPutsBackTheHandlerItReplaced() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler earlier = (thread, error) -> seen.add(error);
        Thread.setDefaultUncaughtExceptionHandler(earlier);
        try {
            openWall();
            RuntimeException error = new RuntimeException("main thread");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            assertEquals(Arrays.asList(error), seen);
            wall.pause().stop().destroy();
            assertSame(earlier, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void viewBuiltWithTheContextAloneLoads() {
        connect();
        // Built outside the activity, the view is given its tablet flag and loaded by hand, and it
        // fills with the same three rows.
        NoahBannerWallView list = new NoahBannerWallView(host);
        list.setIsTablet(false);
        list.load();
        await(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void adapterAddsTheMoreOrMessageRow() {
        java.util.List<NoahBannerInterface> banners = new java.util.ArrayList<NoahBannerInterface>();
        banners.add(new NoahBanner(host));
        NoahBannerWallAdapter adapter = new NoahBannerWallAdapter(host, banners);
        assertEquals(1, adapter.getCount());
        adapter.setHasNextCursor(true);
        assertEquals(2, adapter.getCount());
        adapter.setHasNoItem(true);
        assertEquals(1, adapter.getCount());
        assertNotNull(adapter.getView(0, null, null));
    }
}
