/*
 * Shows an offer page in a full-screen WebView, using the URL, user id and orientation passed as
 * intent extras. A terms-of-use dialog may appear over the page, and the user's answer is posted
 * to the server in the background. The inner WebViewClient sends special links (close, external
 * browser, store, mail) through actionLink. It shows a grey progress overlay while a page loads
 * and arms a 30-second timer for each load. The timer, a load error or an SSL error each replace
 * the page with error HTML from NoahResourceManager, and the lifecycle callbacks pass pause,
 * resume and destroy on to the WebView.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * - オファーWebViewアクティビティ
 *
 */
public class NoahOfferActivity extends Activity {

    private String mUrl = null; // WebViewで開くURL
    private WebView mWebView = null; // WebView
    /**
     * Inner classes and callbacks use this field to reach the activity instead of a qualified
     * this.
     */
    private NoahOfferActivity mActivity = this; // 自分のインスタンス
    private LinearLayout mProgressLayout = null; // インジケータのレイアウト
    private NoahOfferWebViewClient mWebViewClient = null; // タイムアウトのタイマーを持つWebViewClient

    /**
     * User id from the intent, sent with the agreement answer; it is null if the extra is missing.
     */
    private String mUid = null;

    protected static final String KEY_UID = "uid";
    protected static final String KEY_URL = "URL";
    protected static final String KEY_USER_AGENT = "userAgent";
    protected static final String KEY_ORIENTATION = "orientation";
    /**
     * DIALOG_AGREEMENT is a dialog id for showDialog, while CONFIRM_CANCEL and CONFIRM_OK are
     * answer codes sent to the server, so their shared value 0 doesn't clash.
     */
    private static final int DIALOG_AGREEMENT = 0;
    private static final int CONFIRM_CANCEL = 0;
    private static final int CONFIRM_OK = 1;
    /**
     * A page that hasn't finished loading 30000 ms (30 seconds) after its first start event is
     * treated as failed.
     */
    private static final long TIMEOUT_MS = 30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        mUrl = intent.getStringExtra(KEY_URL);
        mUid = intent.getStringExtra(KEY_UID);
        // -1 matches no Noah orientation constant, so a missing extra makes setOrientation fall
        // back to the sensor.
        int orientation = intent.getIntExtra(KEY_ORIENTATION, -1);

        setOrientation(orientation);
        // オファーWebViewを構築する。
        createOfferView();
        // オファーWebViewを表示する。

        Logger.v(false, "LOAD URL:" + mUrl);
        // mWebView and mWebViewClient exist only after createOfferView, so the load must come
        // after it; the client's onPageStarted then shows the overlay and starts the timeout.
        mWebView.loadUrl(mUrl);

        // 利用規約を表示する
        if (NoahOfferManager.getInstance().isDisplayAgreement()) {
            // The page load has already begun, so the dialog appears over the loading page.
            // Dialogs shown through showDialog are built once by onCreateDialog and then reused.
            showDialog(DIALOG_AGREEMENT);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume and onPause exist only from API 11, hence the version checks here and
        // in onPause; resumeTimers applies to every WebView in the process.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            mWebView.onResume();
        }
        mWebView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // A page still loading keeps its timeout timer and WebView; both go with the activity.
        mWebViewClient.stopTimer();
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * Builds the dialog on the first showDialog call for an id, and unknown ids get null. The
     * agreement text comes from the downloaded resources, so it is null if
     * NoahResourceManager.init has not loaded it.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_AGREEMENT:
            NoahResourceManager resManager = NoahResourceManager.getInstance(this);
            TextView msg = new TextView(this);
            String agreement = resManager.getText(NoahResourceManager.TEXT_AGREEMENT);
            msg.setText(agreement);
            msg.setTextColor(Color.WHITE);
            ScrollView sv = new ScrollView(this);
            sv.setPadding(10, 0, 10, 0);
            sv.addView(msg);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(resManager.getText(NoahResourceManager.TEXT_TERMS_OF_USE));
            builder.setView(sv);
            // The dialog can't be cancelled, so the back key can't dismiss it and the user must
            // pick a button.
            builder.setCancelable(false);

            builder.setNegativeButton(resManager.getText(NoahResourceManager.TEXT_DISAGREE),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The answer is sent without waiting; the activity closes with
                            // STATUS_CLOSE at once, whatever the request's outcome.
                            sendConfirmResult(CONFIRM_CANCEL);
                            mActivity.setResult(Noah.STATUS_CLOSE);
                            finish();
                        }
                    });

            builder.setPositiveButton(resManager.getText(NoahResourceManager.TEXT_AGREE),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the answer is sent; the dialog closes and the offer page stays
                            // open.
                            sendConfirmResult(CONFIRM_OK);
                        }
                    });

            return builder.create();

        default:
            break;
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // バックキーで戻れるならば処理する。
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Runs the confirm request on the shared pool so network I/O stays off the UI thread. Any
     * failure, including a null response, is only logged, and nothing retries it.
     */
    private void sendConfirmResult(final int result) {
        NoahThreadManager.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse resp = NoahNetwork.getInstance(mActivity).confirm(mUid, result);
                    // The body is read only for logging, and reading it consumes the entity.
                    Logger.v(false, "HTTP BODY(CONFIRM): "
                            + EntityUtils.toString(resp.getEntity(), "UTF-8"));
                } catch (Exception ex) {
                    Logger.e(false, ex.getMessage(), ex);
                }
            }
        });
    }

    @SuppressLint("InlinedApi")
    private void setOrientation(int orientation) {
        // 画面の向きを設定する
        int ori;

        switch (orientation) {
        case Noah.SCREEN_ORIENTATION_PORTRAIT:
            ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        case Noah.SCREEN_ORIENTATION_LANDSCAPE:
            ori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        case Noah.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            ori = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
        case Noah.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            ori = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            break;
        case Noah.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            ori = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            break;
        case Noah.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            ori = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            break;
        default:
            // それ以外はセンサーに従う。
            ori = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            break;
        }
        setRequestedOrientation(ori);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createOfferView() {
        // 表示に必要なViewを作る
        // メインコンテンツ部分のWebViewを作る
        WebView wv = new WebView(this);
        // ScrollBarのstyleはoverlayを使う
        wv.setVerticalScrollbarOverlay(true);
        wv.setFocusable(true);
        wv.setFocusableInTouchMode(true);
        wv.requestFocus();

        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        // window.openによる別ウインドを禁止する
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        mWebViewClient = new NoahOfferWebViewClient();
        wv.setWebViewClient(mWebViewClient);
        // レイアウトをセットする
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                0, 1.0f);
        wv.setLayoutParams(lparam);
        mWebView = wv;

        // メインコンテンツ部分をリニアレイアウトに追加する
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(wv);

        // プログレスバーを表示するレイアウトを作る
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        final LinearLayout pl = new LinearLayout(this);
        pl.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // An alpha of 127 out of 255 is about half opaque, so the page stays visible under the
        // spinner.
        pl.setBackgroundColor(Color.argb(127, 200, 200, 200));
        pl.setGravity(Gravity.CENTER);
        pl.setVisibility(View.INVISIBLE);
        pl.addView(pb);
        mProgressLayout = pl;

        // メインレイアウトを構築する
        FrameLayout mainLayout = new FrameLayout(this);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundColor(Color.WHITE);
        mainLayout.addView(contentLayout);
        // The overlay is added after the content, so it is drawn on top of the WebView.
        mainLayout.addView(pl);
        setContentView(mainLayout);
    }

    /**
     * Using the asset folder as the base lets relative references in the error HTML load files
     * bundled with the app.
     */
    private void loadErrorContent() {
        NoahResourceManager resManager = NoahResourceManager.getInstance(this);
        String errorHtml = resManager.getText(NoahResourceManager.TEXT_ERROR_HTML);
        mWebView.loadDataWithBaseURL("file:///android_asset/", errorHtml, "text/html", "utf-8",
                null);
    }

    /**
     * Returns true when the link was handled here, so the WebView must not load it. False lets the
     * WebView load the URL itself, which includes an open-browser link that is malformed or fails
     * to decode.
     */
    private boolean actionLink(String linkUrl) {
        if (linkUrl.startsWith("close-webview:")) {
            mActivity.setResult(Noah.STATUS_CLOSE);
            finish();
            return true;

        } else if (linkUrl.startsWith("open-browser:")) {
            int idx = linkUrl.indexOf('?');
            // More than five characters must follow the position of '?', because the first five
            // (the '?' and four unchecked characters) are skipped. For example,
            // open-browser:?url=abc has '?' at 13 and length 21, so substring(18) gives abc, which
            // is then URL-decoded.
            if (0 <= idx && 5 < linkUrl.length() - idx) {
                try {
                    String url = URLDecoder.decode(linkUrl.substring(idx + 5), "utf-8");
                    Logger.v(false, "LOAD URL:" + url);
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    mActivity.startActivity(intent);
                    return true;
                } catch (UnsupportedEncodingException e) {
                    Logger.e(false, e.getMessage(), e);
                }
            } else {
                Logger.w(false, "invalid linkUrl: " + linkUrl);
            }

        } else if (linkUrl.startsWith("market:")
                || linkUrl.startsWith("http://market.android.com")
                || linkUrl.startsWith("https://play.google.com")) {
            Uri uri = Uri.parse(linkUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mActivity.startActivity(intent);
            return true;

        } else if (linkUrl.startsWith("mailto:")) {
            Uri uri = Uri.parse(linkUrl);
            // ACTION_SENDTO with a mailto URI limits the choice to mail apps.
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * 内部クラス：<br>
     * WebViewClientの実装。<br>
     * 特定のリンクを処理するため、shouldOverrideUrlLoadingをオーバーライドしている。
     *
     */
    private class NoahOfferWebViewClient extends WebViewClient {
        /**
         * Non-null exactly while a page load is being timed. onPageStarted and onPageFinished test
         * it to tell the first start of a load from a load already ended by a timeout or error.
         */
        Timer mTimer = null;

        // The timeout runs on the timer's thread and the page events on the UI thread.
        private synchronized void stopTimer() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.v(false, "WebView.shouldOverrideUrlLoading:" + url);
            try {
                // Only ActivityNotFoundException is caught here; other exceptions from actionLink
                // propagate.
                return mActivity.actionLink(url);
            } catch (ActivityNotFoundException e) {
                // No app on the device handles the link, so the page stays as it is.
                Logger.e(false, e.getMessage(), e);
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Redirects fire onPageStarted again within one load; returning early keeps the first
            // timer, so the 30-second window is not restarted.
            if (mTimer != null) {
                return;
            }

            mProgressLayout.setVisibility(View.VISIBLE);
            // The timer runs on a daemon thread, so a pending timeout doesn't keep the process
            // alive.
            mTimer = new Timer(true);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Clearing the timer first makes the later onPageFinished for the failed load
                    // return early. The views may only be touched on the UI thread, hence
                    // runOnUiThread.
                    stopTimer();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressLayout.setVisibility(View.INVISIBLE);
                            // Loading the error HTML starts a new page, which arms a fresh timer
                            // through onPageStarted and ends it in onPageFinished.
                            mActivity.loadErrorContent();
                        }
                    });
                }
            }, TIMEOUT_MS);
        }

        private void onError() {
            stopTimer();
            mProgressLayout.setVisibility(View.INVISIBLE);
            mActivity.loadErrorContent();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After a timeout or error the timer is already gone, so the overlay stays as onError
            // or the timeout left it.
            if (mTimer == null) {
                return;
            }

            stopTimer();
            mProgressLayout.setVisibility(View.INVISIBLE);

            // Runs only on API 15 and only when there is forward history, that is, after the user
            // went back. Handler() binds to the UI thread's looper here, and posting runs the
            // scroll after the current work.
            if (Build.VERSION.SDK_INT == 15 && mWebView.canGoForward()) {
                // API 15ではスクロール位置を先頭に戻す
                new Handler().post(new Runnable() {
                    public void run() {
                        mWebView.scrollTo(0, 0);
                    }
                });
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            onError();
        }

        @Override
        @SuppressLint("NewApi")
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the request, so the page is not shown,
            // and the error page replaces it.
            super.onReceivedSslError(view, handler, error);
            onError();
        }
    }
}
