/*
 * Downloads a zip of offer resources into the app's private files and records which version and
 * URL it came from. On init it unpacks the texts, agreement, error HTML and bitmaps into memory.
 * Callers set the latest version and URL with setResourceInfo, compare with
 * isLatestVersionDownloaded, call downloadResources when they differ, then call init. getText and
 * getImage serve the loaded values and return null for anything not loaded, while bitmaps and
 * version data live in static fields that outlive the instance clear drops.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * - リソース管理クラス
 */
class NoahResourceManager {

    private static NoahResourceManager INSTANCE;
    private Context mContext;
    /**
     * Each name's position is its IMG_ constant below; for example, "reward" at 16 is IMG_REWARD,
     * so both lists must change together.
     */
    private static final String[] IMAGE_FILE_NAME = {
            "ba_close32", "ba_close44", "blank_banner_lan_half", "blank_banner_por_half",
            "navi_back_hr", "navi_back_vt", "navi_btn_back_hr", "navi_btn_back_press_hr",
            "navi_btn_back_vt", "navi_btn_back_press_vt", "navi_btn_sq_hr",
            "navi_btn_sq_press_hr", "navi_btn_sq_vt", "navi_btn_sq_press_vt",
            "getFreeS3", "getFreeS4",
            "reward",
            "new1", "new2", "new3"
    };
    public static final int IMG_CLOSE_BUTTON_32 = 0;
    public static final int IMG_CLOSE_BUTTON_44 = 1;
    public static final int IMG_BLANK_BANNER_LAND_HALF = 2;
    public static final int IMG_BLANK_BANNER_PORT_HALF = 3;
    public static final int IMG_NAV_BACK_HORIZONTAL = 4;
    public static final int IMG_NAV_BACK_VERTICAL = 5;
    public static final int IMG_NAV_BTN_BACK_HORIZONTAL = 6;
    public static final int IMG_NAV_BTN_BACK_PRESS_HR = 7;
    public static final int IMG_NAV_BTN_BACK_VERTICAL = 8;
    public static final int IMG_NAV_BTN_BACK_PRESS_VT = 9;
    public static final int IMG_NAV_BTN_SQ_HORIZONTAL = 10;
    public static final int IMG_NAV_BTN_SQ_PRESS_HR = 11;
    public static final int IMG_NAV_BTN_SQ_VERTICAL = 12;
    public static final int IMG_NAV_BTN_SQ_PRESS_VT = 13;
    public static final int IMG_NAV_BTN_GET_FREE_S3 = 14;
    public static final int IMG_NAV_BTN_GET_FREE_S4 = 15;
    public static final int IMG_REWARD = 16;
    public static final int IMG_NEW_1 = 17;
    public static final int IMG_NEW_2 = 18;
    public static final int IMG_NEW_3 = 19;

    /**
     * Static, so decoded bitmaps stay after clear; the array is sized from the name list and holds
     * null for images not found in the zip.
     */
    private static Bitmap[] IMAGES = new Bitmap[IMAGE_FILE_NAME.length];
    private String agreementText = null;
    private String errorHtml = null;
    /**
     * Keys are the TEXT_ codes 0 to 13, filled from lang.txt; TEXT_AGREEMENT and TEXT_ERROR_HTML
     * are kept in their own fields.
     */
    private Map<Integer, String> wordList = new TreeMap<Integer, String>();
    public static final int TEXT_CANCEL = 0;
    public static final int TEXT_BACK = 1;
    public static final int TEXT_NOTIFY_REWARD = 2;
    public static final int TEXT_TERMS_OF_USE = 3;
    public static final int TEXT_DO_NOT_USE = 4;
    public static final int TEXT_DO_AUTH = 5;
    public static final int TEXT_AGREE = 6;
    public static final int TEXT_DISAGREE = 7;
    public static final int TEXT_WALL_TITLE = 8;
    public static final int TEXT_WALL_READ_MORE = 9;
    public static final int TEXT_WALL_APP_NOT_FOUND = 10;
    public static final int TEXT_ERROR_TITLE = 11;
    public static final int TEXT_ERROR_CONNECTION_FAILURE = 12;
    public static final int TEXT_CONFIRM = 13;
    public static final int TEXT_AGREEMENT = 100;
    public static final int TEXT_ERROR_HTML = 101;
    private static final String NOAH_RESOURCE_ZIP_FILE = "noah_resource.dat";
    private static final String NOAH_RESOURCE_VERSION_FILE = "noah_res_ver.dat";

    private static String mLatestResourceVersion = null;
    private static String mResourceUrl = null;
    private static String mUserAgent = null;

    /**
     * The WebView is built only to read the default user agent that downloadResources sends. Each
     * new instance overwrites the static field.
     */
    private NoahResourceManager(Context context) {
        mContext = context;
        mUserAgent = new WebView(context).getSettings().getUserAgentString();
    }

    /**
     * Returns false when the file can't be opened or parsed, when a lang.txt key is missing, or
     * when the last entry handled had an unknown name. An empty zip also gives false, since the
     * flag starts false, and values parsed before a failure stay in place.
     */
    protected boolean init() {
        InputStream is = null;
        ZipInputStream zis = null;
        ByteArrayOutputStream baos = null;
        boolean result = true;

        try {
            // 最後に読んだエントリが既知のリソースだったかどうか
            boolean isSafe = false;
            byte[] data;
            byte[] buf;
            int size;
            is = mContext.openFileInput(NOAH_RESOURCE_ZIP_FILE);
            zis = new ZipInputStream(is);
            ZipEntry ze;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the stored pixel size instead of scaling by screen density.
            options.inScaled = false;

            while ((ze = zis.getNextEntry()) != null) {
                // Entries under __MACOSX are skipped without touching the flag, so they never
                // decide the result.
                if (ze.getName().indexOf("__MACOSX") != -1) {
                    continue;
                }
                baos = new ByteArrayOutputStream();
                buf = new byte[1024];
                isSafe = false;

                // Reads the whole entry into memory in 1024-byte steps before deciding what it is.
                while ((size = zis.read(buf, 0, 1024)) != -1) {
                    baos.write(buf, 0, size);
                }

                data = baos.toByteArray();
                baos.close();
                zis.closeEntry();

                // Names are matched by substring, so a path prefix is allowed; offer_def entries
                // are recognised but their data is dropped.
                if (ze.getName().indexOf("offer_def") != -1) {
                    isSafe = true;
                } else if (ze.getName().indexOf("agreement.txt") != -1) {
                    isSafe = true;
                    // Decoded with the platform default charset, while lang.txt below is read as
                    // UTF-8.
                    agreementText = new String(data);
                } else if (ze.getName().indexOf("error.html") != -1) {
                    isSafe = true;
                    errorHtml = new String(data);
                } else if (ze.getName().indexOf("lang.txt") != -1) {
                    isSafe = true;
                    String langTempTxt = new String(data, "UTF-8");
                    // getString throws for a missing key, which ends the loop in the catch and
                    // makes init return false.
                    JSONObject obj = new JSONObject(langTempTxt);

                    wordList.put(TEXT_CANCEL, obj.getString("cancel"));
                    wordList.put(TEXT_BACK, obj.getString("back"));
                    wordList.put(TEXT_NOTIFY_REWARD, obj.getString("notify_reward"));
                    wordList.put(TEXT_TERMS_OF_USE, obj.getString("tos"));
                    wordList.put(TEXT_DO_NOT_USE, obj.getString("dont_use"));
                    wordList.put(TEXT_DO_AUTH, obj.getString("do_auth"));
                    wordList.put(TEXT_AGREE, obj.getString("agree"));
                    wordList.put(TEXT_DISAGREE, obj.getString("disagree"));
                    wordList.put(TEXT_WALL_TITLE, obj.getString("bannerwall_title"));
                    wordList.put(TEXT_WALL_READ_MORE, obj.getString("bannerwall_other_apps"));
                    wordList.put(TEXT_WALL_APP_NOT_FOUND, obj.getString("bannerwall_apps_not_found"));
                    wordList.put(TEXT_ERROR_TITLE, obj.getString("error_title"));
                    wordList.put(TEXT_ERROR_CONNECTION_FAILURE, obj.getString("error_connection_failure"));
                    wordList.put(TEXT_CONFIRM, obj.getString("confirm"));
                } else {
                    // The first name in the array found in the entry name wins. A bitmap that
                    // fails to decode is logged and left null, but its entry still counts as
                    // known.
                    for (int i = 0; i < IMAGE_FILE_NAME.length; i++) {
                        if (ze.getName().indexOf(IMAGE_FILE_NAME[i]) != -1) {
                            isSafe = true;
                            IMAGES[i] = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            if (IMAGES[i] == null) {
                                Logger.v(false, "Could not decode bitmap image");
                            }
                            break;
                        }
                    }
                }
            }

            if (!isSafe) {
                result = false;
            }
            is.close();
            zis.close();
        } catch (Exception e) {
            Logger.e(false, e.getMessage(), e);
            result = false;
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e1) {
                    // 無視する
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    // 無視する
                }
            }
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e1) {
                    // 無視する
                }
            }
        }
        return result;
    }

    /**
     * Only the first context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized NoahResourceManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new NoahResourceManager(context);
        }
        return INSTANCE;
    }

    /**
     * Only the instance is dropped; the static images, version and URL remain. The next
     * getInstance builds an instance with empty texts until init runs again.
     */
    public void clear() {
        INSTANCE = null;
        System.gc();
    }

    /**
     * Throws IOException when there is no network, and returns false without touching any file on
     * a non-200 status. On 200 the zip file is overwritten. The version file is written only after
     * the copy completes, so a failed copy leaves isLatestVersionDownloaded false.
     */
    public boolean downloadResources() throws ClientProtocolException, IOException {
        if (Http.isNetworkAvailable(mContext)) {
            HttpResponse response = Http.get(mUserAgent, mResourceUrl);

            if (response.getStatusLine().getStatusCode() == 200) {
                // The length may be unknown (-1) or 0, so the buffer has a size of its own.
                byte[] res = new byte[8192];
                InputStream is = response.getEntity().getContent();

                FileOutputStream fos = mContext.openFileOutput(NOAH_RESOURCE_ZIP_FILE,
                        Context.MODE_PRIVATE);

                int size = 0;
                int length = 0;
                try {
                    while ((size = is.read(res)) != -1) {
                        fos.write(res, 0, size);
                        length += size;
                    }
                    Logger.v(false, "File length:" + length);
                    fos.flush();
                } finally {
                    fos.close();
                    is.close();
                }
            } else {
                Logger.e(false, "Tried to download resource file, but server response is "
                        + response.getStatusLine().getStatusCode());
                Logger.e(false, "The reason is " + response.getStatusLine().getReasonPhrase());
                return false;
            }
        } else {
            throw new IOException("Network is not available.");
        }

        Logger.v(false, "NoahResourceManager.downlaodResources DONE");
        // ダウンロード成功したので、リソースのバージョン情報を保存する。
        FileIO.writeToFile(mContext, NOAH_RESOURCE_VERSION_FILE, mLatestResourceVersion
                + mResourceUrl);
        return true;
    }

    /**
     * With no version file it writes 0.0.0 but returns "-", which can never equal a version joined
     * to a URL. The next call then returns 0.0.0 from the file.
     */
    protected String getDownloadedResourceVersion() {
        String version = FileIO.readFromFile(mContext, NOAH_RESOURCE_VERSION_FILE);
        if (null == version) {
            FileIO.writeToFile(mContext, NOAH_RESOURCE_VERSION_FILE, "0.0.0");
            version = "-";
        }

        return version;
    }

    protected boolean isLatestVersionDownloaded() {
        String version = getDownloadedResourceVersion();

        Logger.v(false, "Noah Resource: current version = " + version
                + " : latest version = " + mLatestResourceVersion + mResourceUrl);

        if (version.equals(mLatestResourceVersion + mResourceUrl)) {
            return true;
        }

        return false;
    }

    protected void setResourceInfo(String version, String url) {
        mLatestResourceVersion = version;
        // A URL ending in .zip is used as it is; otherwise it is treated as a folder, so cdn/res
        // becomes cdn/res/resource.zip.
        if (url.endsWith(".zip")) {
            mResourceUrl = url;
        } else {
            mResourceUrl = url + "/resource.zip";
        }
    }

    /**
     * Returns null for codes with no loaded text, which includes every code before init has run.
     */
    protected String getText(int index) {
        if (index == TEXT_AGREEMENT) {
            return agreementText;
        }
        if (index == TEXT_ERROR_HTML) {
            return errorHtml;
        }
        return wordList.get(index);
    }

    /**
     * An index outside 0 to 19 throws ArrayIndexOutOfBoundsException; a missing image is logged
     * and returned as null.
     */
    protected Bitmap getImage(int index) {
        if (IMAGES[index] == null) {
            Logger.v(false, "Image is null");
        }
        return IMAGES[index];
    }

    protected String getAgreement() {
        return getText(TEXT_AGREEMENT);
    }

    protected String getErrorHtml() {
        return getText(TEXT_ERROR_HTML);
    }
}
