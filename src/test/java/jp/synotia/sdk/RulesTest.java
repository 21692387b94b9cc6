/*
 * Checks single SDK rules without driving a whole feature: URL signing against SERVER, the banner
 * size table, resource versioning and zip reading, and the parsing and display of alert info. Most
 * tests build one SDK object on host and assert its results directly.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;

import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the features rest on. */
public class RulesTest extends HostTestBase {

    @Test
    public void signatureCoversEveryParameterAndTheSecret() throws Exception {
        NoahNetwork network = NoahNetwork.getInstance(host, "example-app", "example-secret", Noah.TYPE_ANDROID);
        // The guid mixes a space, & and +. It must appear encoded as %20, %26 and %2B, which is
        // the form SERVER's own encoder produces when it rebuilds the signature.
        String url = network.getOfferUrl("a b&c+d", "tag");
        assertTrue(url.contains("guid=a%20b%26c%2Bd"));
        assertEquals(200, status(url));
        // Changing one character of the guid while keeping the old signature must fail, because
        // SERVER rebuilds the HMAC over every parameter.
        assertEquals(401, status(url.replace("guid=a%20b%26c%2Bd", "guid=a%20b%26c%2Be")));
        // SERVER signs with the secret in its own settings, so a client that signs with any other
        // secret gets 401.
        network.setSecretKey("other-secret");
        assertEquals(401, status(network.getOfferUrl("a b&c+d", "tag")));
    }

    @Test
    public void bannerSizesMapToApiCodesAndLayouts() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 1.5f;
        // The expected pixel sizes are dp sizes times the density of 1.5. For example, 480 by 75
        // is 320 by 50 dp, and the 224x336 size gives 336 by 504.
        int[][] table = {
            // size, tablet, width, height, fill parent
            {Noah.BANNER_SIZE_STANDARD, 0, 480, 75, 0},
            {Noah.BANNER_SIZE_STANDARD_2X, 1, 960, 150, 0},
            {Noah.BANNER_SIZE_WIDE, 0, 720, 48, 0},
            {Noah.BANNER_SIZE_WIDE_2X_FILL_PARENT_WIDTH, 1, 1440, 96, 1},
            {Noah.BANNER_SIZE_224x336, 0, 336, 504, 0},
            {Noah.BANNER_SIZE_672x448, 1, 1008, 672, 0},
            {Noah.BANNER_SIZE_STANDARD_FILL_PARENT_WIDTH, 0, 480, 75, 1},
        };
        String[] codes = {"N", "N", "W", "W", "NB", "WB", "N"};
        for (int i = 0; i < table.length; i++) {
            BannerParams params = new BannerParams();
            params.setSize(table[i][0]);
            params.setDisplayType("0");
            assertEquals(codes[i], params.getSizeForApi());
            assertEquals(table[i][1] == 1, params.isTablet());
            assertEquals(table[i][2], params.getLayoutWidth(metrics, false));
            assertEquals(table[i][3], params.getLayoutHeight(metrics));
            assertEquals(table[i][4] == 1, params.isFillParent());
            // A two-letter API code marks a large size and a one-letter code marks the default
            // banner, so the codes array drives both checks.
            assertEquals(codes[i].length() == 2, params.isLargeSize());
            assertEquals(codes[i].length() == 1, params.isDefaultBanner());
        }
        // A BannerParams with no size set gives 468 when asked with true, which is 312 times 1.5.
        BannerParams old = new BannerParams();
        assertEquals(468, old.getLayoutWidth(metrics, true));
    }

    @Test
    public void resourcesDownloadOnlyForANewVersion() throws Exception {
        NoahResourceManager resources = NoahResourceManager.getInstance(host);
        // SERVER serves the zip at /resource/resource.zip under this base.
        resources.setResourceInfo("1.0.0", SERVER.base() + "/resource");
        assertFalse(resources.isLatestVersionDownloaded());
        assertTrue(resources.downloadResources());
        assertTrue(resources.isLatestVersionDownloaded());
        assertTrue(resources.init());
        assertEquals("Recommended apps", resources.getText(NoahResourceManager.TEXT_WALL_TITLE));
        assertTrue(near("#1b5e20", resources.getImage(NoahResourceManager.IMG_REWARD).getPixel(5, 5)));
        // Only the version changes, and that alone makes the stored download count as stale.
        resources.setResourceInfo("1.0.1", SERVER.base() + "/resource");
        assertFalse(resources.isLatestVersionDownloaded());
    }

    @Test
    public void zipIsJudgedByItsLastEntry() throws Exception {
        NoahResourceManager resources = NoahResourceManager.getInstance(host);
        ZipOutputStream zip = new ZipOutputStream(host.openFileOutput("noah_resource.dat", 0));
        zip.putNextEntry(new ZipEntry("agreement.txt"));
        zip.write("terms".getBytes());
        zip.putNextEntry(new ZipEntry("unknown.bin"));
        // unknown.bin is the last entry and holds no data. init must report failure, yet
        // agreement.txt, which was read before it, stays loaded.
        zip.close();
        assertFalse(resources.init());
        assertEquals("terms", resources.getAgreement());
    }

    @Test
    public void alertInfoRefusesAMissingKey() throws Exception {
        try {
            // Unlike the entries in the next test, this entry has no btn key, which must raise
            // JSONException.
            NoahAlertInfoImpl.createFromJSONArray(new JSONArray("[{\"flg\":true,\"title\":\"t\",\"msg\":\"m\"}]"));
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void alertDialogSkipsEntriesWithoutTheFlag() throws Exception {
        NoahAlertInfoImpl[] infos = NoahAlertInfoImpl.createFromJSONArray(new JSONArray(
                "[{\"flg\":false,\"title\":\"off\",\"msg\":\"m\",\"btn\":\"b\"},"
                + "{\"flg\":true,\"title\":\"on\",\"msg\":\"m\",\"btn\":\"b\"}]"));
        // Only the entry with flg true may show, so the dialog's title is "on".
        NoahAlertDialog dialog = new NoahAlertDialog(host, infos);
        dialog.show();
        assertEquals("on", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Closed with its info kept, the same alert shows again.
        dialog.close(false);
        idle();
        dialog.show();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("on", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
