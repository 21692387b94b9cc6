/*
 * Shows the review dialog through Noah and checks it against SERVER's review settings, then
 * presses each button. showReview is the shared first half of both tests, and it also asserts that
 * the /review call carried the tracking tag.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReviewTest extends HostTestBase {

    private AlertDialog showReview() {
        connect();
        Noah.showReviewDialog("menu");
        assertEquals("onReview 900", awaitResult("onReview "));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Example Game", shadowOf(dialog).getTitle());
        assertEquals("Enjoying the game? Please rate it.", shadowOf(dialog).getMessage());
        // The icon comes from SERVER's /img/ URL, which is built from the icon name in the review
        // settings. Its centre pixel is compared with #00897b.
        Bitmap icon = ((BitmapDrawable) ((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable()).getBitmap();
        assertTrue(near("#00897b", icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)));
        assertEquals("menu", SERVER.calls("/review").get(0).params.get("tracking_tag"));
        return dialog;
    }

    @Test
    public void linkButtonSendsTheActionAndOpensTheLink() {
        AlertDialog dialog = showReview();
        assertEquals("Rate now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The press must send the action, which SERVER records under /action/review, and then open
        // the market link. The started activity is awaited rather than read at once.
        assertEquals("onReview 902", awaitResult("onReview 902"));
        assertEquals(1, SERVER.calls("/action/review").size());
        assertEquals("market://details?id=com.example.game",
                await(() -> shadowOf(host).getNextStartedActivity()).getDataString());
    }

    @Test
    public void backButtonCloses() {
        AlertDialog dialog = showReview();
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("onReview 903", awaitResult("onReview 903"));
    }
}
