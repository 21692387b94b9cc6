/*
 * Implements a static client for a remote ad and reward service. Every public call works on shared
 * static state and reports its result through one NoahCallbackHandler. connect() runs a
 * three-request handshake on a pool thread and copies server flags into shared managers. It then
 * sends an IS_CONNECT message, and the handler marks the session connected and calls the
 * listeners. Most other calls return early unless mIsConnected is true. They do their network work
 * on a pool thread and send a status code to the same handler. onPause() tears the session down,
 * so a new connect() is needed before anything else works.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every field and method is static, and the private constructor prevents
 * instances. Callers move the single shared session through connect(), the feature calls and
 * onPause().
 */
public class Noah {
	/**
	 * getVersion() returns this string.
	 */
	public static final String VERSION_2 = "1.7.0";

	/** バナーのサイズ（320*48） */
	@Deprecated
	public static final int BANNER_SIZE_NOMAL = 100;
	/** バナーのサイズ（320*48） */
	@Deprecated
	public static final int NOAH_BANNER_SIZE_STANDARD = BANNER_SIZE_NOMAL;
	/** バナーのサイズ（320*48) */
	public static final int BANNER_SIZE_STANDARD = BANNER_SIZE_NOMAL;

	/** バナーのサイズ(640*96) */
	@Deprecated
	public static final int BANNER_SIZE_NOMAL2X = 101;
	/** バナーのサイズ(640*96) */
	@Deprecated
	public static final int NOAH_BANNER_SIZE_STANDARD_2X = BANNER_SIZE_NOMAL2X;
	/** バナーのサイズ(640*96) */
	public static final int BANNER_SIZE_STANDARD_2X = BANNER_SIZE_NOMAL2X;

	/** バナーのサイズ（480*32） */
	@Deprecated
	public static final int NOAH_BANNER_SIZE_WIDE = 102;
	/** バナーのサイズ（480*32） */
	public static final int BANNER_SIZE_WIDE = NOAH_BANNER_SIZE_WIDE;

	/** バナーのサイズ(960*64) */
	public static final int NOAH_BANNER_SIZE_WIDE_2X = 103;
	/** バナーのサイズ(960*64) */
	public static final int BANNER_SIZE_WIDE_2X = NOAH_BANNER_SIZE_WIDE_2X;

	/** バナーのサイズ(224*336) */
	public static final int BANNER_SIZE_224x336 = 200;
	/** バナーのサイズ(320*50) */
	@Deprecated
	public static final int NOAH_BANNER_SIZE_STANDARD_FILL_PARENT_WIDTH = 201;
	/** バナーのサイズ(320*50) */
	@Deprecated
	public static final int BANNER_SIZE_320x50 = NOAH_BANNER_SIZE_STANDARD_FILL_PARENT_WIDTH;
	/** バナーのサイズ(320*50) */
	public static final int BANNER_SIZE_STANDARD_FILL_PARENT_WIDTH = NOAH_BANNER_SIZE_STANDARD_FILL_PARENT_WIDTH;
	/** バナーのサイズ(448*672) */
	public static final int BANNER_SIZE_448x672 = 202;
	/** バナーのサイズ(640*100) */
	@Deprecated
	public static final int BANNER_SIZE_640x100 = 203;
	/** バナーのサイズ(640*100) */
	@Deprecated
	public static final int NOAH_BANNER_SIZE_STANDARD_2X_FILL_PARENT_WIDTH = BANNER_SIZE_640x100;
	/** バナーのサイズ(640*100) */
	public static final int BANNER_SIZE_STANDARD_2X_FILL_PARENT_WIDTH = NOAH_BANNER_SIZE_STANDARD_2X_FILL_PARENT_WIDTH;

	/** バナーのサイズ(336*224) */
	public static final int BANNER_SIZE_336x224 = 300;
	/** バナーのサイズ(480*32) */
	@Deprecated
	public static final int BANNER_SIZE_480x32 = 301;
	/** バナーのサイズ(480*32) */
	public static final int NOAH_BANNER_SIZE_WIDE_FILL_PARENT_WIDTH = 301;
	/** バナーのサイズ(480*32) */
	public static final int BANNER_SIZE_WIDE_FILL_PARENT_WIDTH = NOAH_BANNER_SIZE_WIDE_FILL_PARENT_WIDTH;
	/** バナーのサイズ(672*448) */
	public static final int BANNER_SIZE_672x448 = 302;
	/** バナーのサイズ(960*64) */
	@Deprecated
	public static final int BANNER_SIZE_960x64 = 303;
	/** バナーのサイズ(960*64) */
	@Deprecated
	public static final int NOAH_BANNER_SIZE_WIDE_2X_FILL_PARENT_WIDTH = BANNER_SIZE_960x64;
	/** バナーのサイズ(960*64) */
	public static final int BANNER_SIZE_WIDE_2X_FILL_PARENT_WIDTH = NOAH_BANNER_SIZE_WIDE_2X_FILL_PARENT_WIDTH;

	/** バナーのアニメーション効果を指すパラメーター（下に流れて消える）*/
	public static final int BANNER_EFFECT_DOWN = 400;
	/** バナーのアニメーション効果を指すパラメーター（上に流れて消える）*/
	public static final int BANNER_EFFECT_UP = 401;
	/** リワードのアニメーション効果を指すパラメーター（下に流れて消える）*/
	public static final int REWARD_EFFECT_DOWN = 400;
	/** リワードのアニメーション効果を指すパラメーター（上に流れて消える）*/
	public static final int REWARD_EFFECT_UP = 401;
	/** Noah Foundのオファーボタン（白背景）*/
	public static final int OFFER_BUTTON_WHITE = 500;
	/** Noah Foundのオファーボタン（黒背景）*/
	public static final int OFFER_BUTTON_BLACK = 501;

	/** commit()のコールバックの返り値（コミット済み判定） */
	@Deprecated
	public static final int COMMIT_OVER = 600;
	/** 不足ポイントの判定 */
	@Deprecated
	public static final int LACK_OF_POINT = 700;
	/** 不適切なポイント消費数 */
	public static final int MISMATCHING = 701;
	/** Noahにオンラインに繋がってないときの返り値 */
	@Deprecated
	public static final int UNCONNECTED = 800;
	/** 成功判定 */
	@Deprecated
	public static final int SUCCESS = 900;
	/** 失敗判定 */
	@Deprecated
	public static final int FAILURE = 901;
	/** OKのボタンを押された判定（Noahレビューダイアログ） */
	@Deprecated
	public static final int OK = 902;
	/** Closeボタンを押されたは判定（Noahレビューダイアログ） */
	@Deprecated
	public static final int CLOSE = 903;
	/** バナーのリフレッシュ判定（バナーが内容変更したはず） */
	@Deprecated
	public static final int CHANGE = 904;

	/** commit()のコールバックの返り値（コミット済み判定） */
	public static final int STATUS_COMMIT_OVER = 600;
	/** 不足ポイントの判定 */
	public static final int STATUS_LACK_OF_POINT = 700;
	/** 不適切なポイント消費数 */
	public static final int STATUS_MISMATCHING = 701;
	/** Noahにオンラインに繋がってないときの返り値 */
	public static final int STATUS_UNCONNECTED = 800;
	/** 成功判定 */
	public static final int STATUS_SUCCESS = 900;
	/** 失敗判定 */
	public static final int STATUS_FAILURE = 901;
	/** OKのボタンを押された判定（Noahレビューダイアログ） */
	public static final int STATUS_TOUCHED = 902;
	/** Closeボタンを押されたは判定（Noahレビューダイアログ） */
	public static final int STATUS_CLOSE = 903;
	/** バナーのリフレッシュ判定（バナーが内容変更したはず） */
	public static final int STATUS_CHANGE = 904;

	/** 画面向きを指定（横向き） **/
	public static final int SCREEN_ORIENTATION_LANDSCAPE	= 1;
	/** 画面向きを指定（縦向き） **/
	public static final int SCREEN_ORIENTATION_PORTRAIT		= 0;
	/** 画面向きを指定（逆横向き） **/
	public static final int SCREEN_ORIENTATION_REVERSE_LANDSCAPE	= 3;
	/** 画面向きを指定（逆縦向き） **/
	public static final int SCREEN_ORIENTATION_REVERSE_PORTRAIT		= 2;
	/** 画面向きを指定（センサーによる横/逆横） **/
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE		= 5;
	/** 画面向きを指定（センサーによる縦/逆縦） **/
	public static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT		= 4;
	/** 画面向きを指定（指定しない＞縦/横/逆縦/逆横） **/
	public static final int SCREEN_ORIENTATION_SENSOR = 6;

	/** ANDROIDアプリを指定するフラグ */
	@Deprecated
	public static final int ANDROID = 0;
	/** ANDROIDアプリを指定するフラグ */
	public static final int TYPE_ANDROID = 0;
	/** UnityアプリをViewのコールバックでつかうためのフラグ */
	@Deprecated
	public static final int UNITY = 1;
	/** UnityアプリをViewのコールバックでつかうためのフラグ */
	public static final int TYPE_UNITY = 1;

	/** Offerの未表示アイテムが存在する場合の赤背景アイコン */
	public static final int BADGE_DEFAULT_RED = 0;
	/** Offerの未表示アイテムが存在する場合の青背景アイコン */
	public static final int BADGE_DEFAULT_BLUE = 1;
	/** Offerの未表示アイテムが存在する場合のグレー背景アイコン */
	public static final int BADGE_DEFAULT_GRAY = 2;

	/** JSONオブジェクト用のキー（display_time） */
	private static final String KEY_DISPLAY_TIME = "display_time";
	/** JSONオブジェクト用のキー（display_type） */
	private static final String KEY_DISPLAY_TYPE = "display_type";
	/**
	 * These key names serve two roles. They are read from the server JSON in createBanner, and the
	 * same names are used as Bundle keys that the handler reads back in attachGetBannerResult.
	 */
	private static final String KEY_LINK_URL = "link_url";
	private static final String KEY_ACTION_URL = "action_url";
	private static final String KEY_INFO_TEXT = "info_text";
	private static final String KEY_API_TYPE = "api_type";
	private static final String KEY_BANNER_SIZE= "banner_size";
	/**
	 * The tracking tag comes from the caller, not from the server. It is carried in the Bundle so
	 * a later refresh can repeat the original request with the same tag.
	 */
	private static final String KEY_TRACKING_TAG = "tracking_tag";
	private static final String KEY_IMAGE_URL = "image_url";
	/**
	 * The decoded banner Bitmap travels under this key. It is present only for non-HTML banners;
	 * HTML banners carry KEY_IMAGE_URL instead.
	 */
	private static final String KEY_IMAGE = "image";
	/** JSONオブジェクト用のキー（banner_flag） */
	private static final String KEY_BANNER_FLAG = "banner_flag";
	/** JSONオブジェクト用のキー（new_reward_num） */
	private static final String KEY_NEW_REWARD_NUM = "new_reward_num";
	/** JSONオブジェクト用のキー（reward_info_flag） */
	private static final String KEY_REWARD_INFO_FLAG = "reward_info_flag";
	/** JSONオブジェクト用のキー（new_reward_str） */
	private static final String KEY_NEW_REWARD_STR = "new_reward_str";
	/** JSONオブジェクト用のキー（bannerwall_flag） */
	private static final String KEY_BANNERWALL_FLAG = "bannerwall_flag";
	/**
	 * Carries the check_token from the connect response to the handler, which stores it in
	 * mIDCheckToken.
	 */
	private static final String KEY_CHECK_TOKEN = "check_token";
	/**
	 * Carries the parsed alert-dialog array from the connect worker to the handler, which builds
	 * mAlertDialog from it.
	 */
	private static final String KEY_DIALOGS = "dialogs";
	/**
	 * When present in an IS_CONNECT bundle, the handler calls commit() with this id after marking
	 * the session connected. IS_COMMIT bundles also carry it so onCommit can report it back.
	 */
	private static final String KEY_ACTION_ID = "action_id";

	/** Displayを許可する場合（展開の種類） */
	public static final int DISPLAY_NOT_ALLOWED = 0;
	/**
	 * getOfferIntent compares the server's offer_flag only against DISPLAY_BROWSER. This value,
	 * like any other value besides DISPLAY_BROWSER, leads to the in-app NoahOfferActivity.
	 */
	public static final int DISPLAY_WEBVIEW = 1;
	/**
	 * An offer_flag equal to this value makes getOfferIntent build an ACTION_VIEW intent for an
	 * external browser instead of NoahOfferActivity.
	 */
	public static final int DISPLAY_BROWSER = 2;

	/**
	 * Holds the last error from any API call, not only connect. Each failure overwrites it, and
	 * the handler resets it to null on successful results. Callers read it through
	 * getLastErrorMessage().
	 */
	private static String mConnectErrorMsg = null;

	/** アプリケーションのコンテキスト */
	private static Context mContext = null;
	/** アプリケーションID */
	private static String mAppId = null;
	/** アプリケーションのシークレットキー */
	private static String mSecretKey = null;
	/** Boolean型のフラグ。Noah SDKがNoahサーバーに接続された場合True */
	private static boolean mIsConnected = false;
	/** Boolean型のフラグ。Noah SDKがNoahサーバーに接続中である場合True */
	private static boolean mIsConnecting = false;
	/** Boolean型のフラグ。Noah SDKがNoahサーバーからバナーイメージを取得してる場合True */
	private static boolean mIsGettingBanner = false;
	/** Boolean型のフラグ。バナー取得がキャンセルされた場合True */
	private static volatile boolean mIsBannerCanceled = false;
	/** Noahの15分経過のタイマー */
	private static Timer mTimer = null;
	/** Debugモードを表すフラグ */
	private static boolean mIsDebugMode = false;
	/** バナーをカバーするレイアウト */
	private static NoahBannerView mNoahBannerView = null;
	/** ネットワーク処理用のハンドラー */
	private static Handler mCallbackHandler = null;
	/** Noahのサーバー接続後に呼ばれるリスナー */
	private static OnConnectedListener mOnConnectedListener = null;
	/** 購入完了、アプリ起動完了後に呼ばれるリスナー */
	private static OnCommittedListener mOnCommittedListener = null;
	/** 15分経過後に呼ばれるリスナー */
	private static On15minutesListener mOn15minutesListener = null;
	/** バナー広告を取得後に呼ばれるリスナー */
	private static OnBannerListener mOnBannerListener = null;
	/** バナービュー広告を取得後に呼ばれるリスナー */
	private static OnBannerViewListener mOnBannerViewListener = null;
	/** ユーザー削除後に呼ばれるリスナー */
	private static OnDeletedListener mOnDeletedListener = null;
	/** ポイント取得後に呼ばれるリスナー */
	private static OnGetPointListener mOnGetPointListener = null;
	/** GUID（ユーザーを一意にするid)発行後に呼ばれるリスナー */
	private static OnGUIDListener mOnGUIDListener = null;
	/** サーバー側で購入したアイテムを取得後に呼ばれるリスナー */
	private static OnPurchasedListener mOnPurchasedListener = null;
	/** 評価依頼の準備完了後に呼ばれるリスナー */
	private static OnReviewListener mOnReviewListener = null;
	/** リワードメッセージ(new outer)のコールバック用のリスナー */
	private static OnRewardViewListener mOnRewardViewListener = null;
	/** ポイント消費を試みた後に呼ばれるリスナー */
	private static OnUsePointListener mOnUsePointListener = null;
	/** リワードのNew落書きのviewを制御するクラス */
	private static NoahRewardManager mRewardManager = null;
	/** バナーウォールの表示可否*/
	private static boolean mBannerWallFlag = false;
	/**
	 * Set by the handler from the connect response's check_token, or null when the response lacked
	 * it. getValidityCheckToken() exposes it only while connected.
	 */
	private static String mIDCheckToken = null;

	/**
	 * Keeps the submitted connect task. A new connect() is refused while this task is still
	 * running, even after onPause() has already cleared mIsConnecting.
	 */
	private static Future<?> mConnectFuture = null;

	/**
	 * Built by the handler from the server's dialogs array on each connect. It is closed and
	 * replaced on the next connect and closed by onPause(). getAlertMessage() returns clones of
	 * its entries.
	 */
	private static NoahAlertDialog mAlertDialog = null;

	/**
	 * Created on the handler thread by showAdIdPopup when connect stops on the ad-id error.
	 * onPause() closes it.
	 */
	private static NoahAlertDialog mAdIdDialog = null;

	/**
	 * Constructor（実際に外部から呼ぶことはない)
	 */
	private Noah() {}

	/**
	 * Noahのコネクション状態を取得する
	 * @return True : ネットワークが接続済み<br/>False : Noahのサーバーに接続されていない
	 */
	public static boolean isConnect() {
		// The flag becomes true only inside the handler's IS_CONNECT branch. It goes false again
		// in onPause(), after a successful delete, and when a banner call finds no banner view.
		return mIsConnected;
	}

	/** Noah.connect()
	 * Noahのサーバーに接続する（非同期）<br/>
	 * @param context アプリケーションのActivity
	 * @param appId アプリケーションのユニークID
	 * @param secretKey アプリケーションのシークレットキー
	 * @param appType TYPE_ANDROID: ANDROIDアプリ<br>
	 * 				 TYPE_UNITY : Unityアプリ
	 **/
	public static void connect(Context context, String appId, String secretKey, int appType) {
		// Passes a null action id, so no commit follows the connection.
		connect(context, appId, secretKey, appType, null);
		return;
	}

	/** Noah.connect()
	 * Noahのサーバーに接続する（非同期）<br/>
	 * @param context アプリケーションのActivity
	 * @param appId アプリケーションのユニークID
	 * @param secretKey アプリケーションのシークレットキー
	 * @param appType TYPE_ANDROID: ANDROIDアプリ<br>
	 * 				 TYPE_UNITY : Unityアプリ
	 * @param actionId (optional)インアプリ課金の際にトランザクションを処理する上で必要なキー
	 **/
	public static void connect(final Context mContext, final String mAppId, final String mSecretKey,
			final int appType, final String actionId) {
		// コールバック内で使うハンドラを作る
		if (Noah.mCallbackHandler == null) {
			// The handler is created lazily. A Handler built without an explicit Looper binds to
			// the calling thread's Looper, so the first caller decides which thread runs every
			// listener callback.
			Noah.mCallbackHandler = new NoahCallbackHandler();
		}

		// 既に接続済みの場合には処理を中止する
		if (Noah.mIsConnected) {
			// The session is already live, so the handshake is skipped. The caller still gets
			// onConnect, answered from the values stored during the earlier connect.
			Logger.v("Already connected.");
			// インアプリ決済のトランザクション処理本体
			if (actionId != null) {
				// commit() sends its own IS_COMMIT message, so the caller gets onCommit apart from
				// the onConnect below.
				Noah.commit(actionId);
			}

			// The already-connected path still answers with IS_CONNECT. The handler reads the
			// permission flags from this bundle, so the session's current values are put back
			// into it. No action id is put here, so the commit above is not repeated by the
			// handler.
			Message msg = new Message();
			msg.what = NoahCallbackHandler.IS_CONNECT;
			Bundle data = new Bundle();
			data.putInt("result", STATUS_SUCCESS);
			data.putBoolean(KEY_BANNER_FLAG, Noah.mNoahBannerView.isAllowDisplay());
			data.putInt(KEY_NEW_REWARD_NUM, Noah.mRewardManager.getNumReward());
			data.putBoolean(KEY_REWARD_INFO_FLAG, Noah.mRewardManager.isAllowDisplay());
			data.putBoolean(KEY_BANNERWALL_FLAG, Noah.mBannerWallFlag);
			data.putString(KEY_CHECK_TOKEN, Noah.mIDCheckToken);
			msg.setData(data);
			Noah.mCallbackHandler.sendMessage(msg);
			return;
		}

		// すでに接続作業中の場合、または前回のコネクトが完了していない場合には重複処理を避ける
		if (Noah.mIsConnecting || (Noah.mConnectFuture != null && !Noah.mConnectFuture.isDone())) {
			// Returns silently with no callback. The caller gets the single onConnect of the
			// connect already in progress.
			Logger.v("The process Noah.connect() is already running on the background thread.");
			return;
		}

		// Set before the task is submitted. The worker re-checks this flag after each network
		// request, and onPause() clears it, which makes the worker give up at its next check.
		Noah.mIsConnecting = true;
		// 接続に必要な変数を初期化
		Noah.mContext = mContext;
		// The parameters shadow the static fields of the same names. The Noah. prefix is what
		// writes the statics, and the worker below reads only the statics.
		Noah.mAppId = mAppId;
		Noah.mSecretKey = mSecretKey;

		// Called only for its side effect of obtaining the resource manager with this context,
		// before the worker needs it.
		NoahResourceManager.getInstance(mContext);

		// Each value is set again after getInstance, so this call's app id, key, type and debug
		// flag are the ones the requests use.
		final NoahNetwork network = NoahNetwork.getInstance(mContext, mAppId, mSecretKey, appType);
		network.setAppId(mAppId);
		network.setSecretKey(mSecretKey);
		network.setAppType(appType);
		network.setDebugMode(Noah.mIsDebugMode);

		// Handing the view the callback handler lets the view send messages into the same queue
		// that delivers every listener callback.
		Noah.mNoahBannerView = NoahBannerView.getInstance(mContext);
		Noah.mNoahBannerView.setHandler(Noah.mCallbackHandler);

		// An existing manager is kept; setRewardEffect() may have created it before connect.
		// onPause() discards it.
		if (Noah.mRewardManager == null) {
			Noah.mRewardManager = new NoahRewardManager();
		}

		// Application#OnConnectedListenerなどのリスナーインターフェースをキャスト
		Noah.castListenerInterface(mContext);

		// ネットワーク性能が悪いとUIスレッドがブロックされるので非同期化
		Noah.mConnectFuture = NoahThreadManager.getThreadPool().submit(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				// One Message is built up front. Every exit from the task either fills and sends
				// it or passes it to onFailure, which rewrites its data to a FAILURE result. The
				// caller therefore gets exactly one onConnect.
				Message msg = new Message();
				msg.what = NoahCallbackHandler.IS_CONNECT;
				Bundle data = new Bundle();
				Logger.d(false, "Noah.connect was called with appId:"+ Noah.mAppId);

				// 接続に必要なパラメータの正当性の確認
				if (!Noah.isValid()) {
					String errorMsg = "Noah.connect() was failed with invalid arguments. Please check your arguments when you call Noah.connect()";
					Logger.e(errorMsg);
					Noah.setLastErrorMessage(errorMsg);
					Noah.onFailure(msg);
					return;
				}

				try {
					// The handshake is three requests in a fixed order: connectStatus, then
					// connectCheckDevice, then connect. Each request is followed by an abort check
					// and a status-code check.
					NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);
					// レスポンスメッセージを取得
					HttpResponse response = network.connectStatus();

					// コネクト処理を途中でやめた場合
					if (!Noah.mIsConnecting) {
						// onPause() cleared mIsConnecting while the request was in flight. The
						// attempt is reported as a failure rather than finishing with torn-down
						// state.
						String errorMsg = "Noah.onPause has been called.Noah Connection is aborted.";
						Logger.w(errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					// ステータスコードのチェック
					if (response.getStatusLine().getStatusCode() != 200) {
						String errorMsg = "Noah Connection failed with status code:" + response.getStatusLine().getStatusCode();
						Logger.e(errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					// 取得したJSONデータをパース(パラメータ・デバイス情報ガイドの解析)
					String httpBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Logger.v(false, "HTTP BODY:" + httpBody);
					JSONObject json = new JSONObject(httpBody);
					// The server's debug_mode replaces whatever setDebugMode() set before connect.
					// A missing key throws JSONException, which the outer catch reports as a
					// connect failure.
					Noah.mIsDebugMode = json.getBoolean("debug_mode");
					network.setDebugMode(Noah.mIsDebugMode);
					// The host comes from this first response and is applied before the other two
					// requests are made.
					network.setHost(json.getString("host_url"));
					// old_id_request is optional. A missing key is only logged and leaves the
					// value false.
					boolean oldIdRequest = false;
					try {
						oldIdRequest = json.getBoolean("old_id_request");
					} catch (JSONException e) {
						Logger.e(false, e.getMessage(), e);
					}
					NoahID.getInstance(Noah.mContext).setUsesOldUID(oldIdRequest);

					// The second request uses the host and debug settings applied from the first
					// response.
					response = network.connectCheckDevice();

					// コネクト処理を途中でやめた場合
					if (!Noah.mIsConnecting) {
						String errorMsg = "Noah.onPause has been called.Noah Connection is aborted.";
						Logger.w(errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					// ステータスコードのチェック
					if (response.getStatusLine().getStatusCode() != 200) {
						String errorMsg = "Noah Connection failed with status code:" + response.getStatusLine().getStatusCode();
						Logger.e(errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					// デバイスの対応チェック
					httpBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Logger.v(false, "HTTP BODY:" + httpBody);
					json = new JSONObject(httpBody);
					// Only the exact text "true" passes; false or any other value fails the
					// connect. A missing support_flag key throws and ends in the outer catch.
					if (!(json.getString("support_flag").equals("true"))) {
						String errorMsg = "This device is not supported by Noah SDK";
						Logger.i(true, errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					// The ad-id popup settings are optional, but they are read as a group. If any
					// of the four keys is missing, every value returns to its default and the
					// popup stays disabled.
					boolean isAdIdPopupExists = false;
					String adIdTitle = "";
					String adIdContent = "";
					String adIdButtonText = "";

					try {
						isAdIdPopupExists = json.getBoolean("adid_popup_flag");
						adIdTitle = json.getString("adid_popup_title");
						adIdContent = json.getString("adid_popup_text");
						adIdButtonText = json.getString("adid_popup_btn_label");
					} catch (JSONException e) {
						Logger.e(false, e.getMessage(), e);
						isAdIdPopupExists = false;
						adIdTitle = "";
						adIdContent = "";
						adIdButtonText = "";
					}

					// リソースのバージョンチェック＆取得
					NoahResourceManager resourceManager = NoahResourceManager.getInstance(Noah.mContext);
					// The version and URL come from the check-device response. Resources are
					// downloaded only when isLatestVersionDownloaded says the stored copy is
					// older, and a failed download fails the whole connect.
					resourceManager.setResourceInfo(
							json.getString("resource_version"),
							json.getString("resource_url"));

					if (!resourceManager.isLatestVersionDownloaded()) {
						if (!resourceManager.downloadResources()) {
							String errorMsg = "Failed to downlaod resources.";
							Logger.e(errorMsg);
							Noah.setLastErrorMessage(errorMsg);
							Noah.onFailure(msg);
							return;
						}
					}
			
					// レスポンスメッセージを取得
					response = network.connect();

					// コネクト処理を途中でやめた場合
					if (!Noah.mIsConnecting) {
						String errorMsg = "Noah.onPause has been called.Noah Connection is aborted.";
						Logger.w(errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					// ステータスコードのチェック
					if (response.getStatusLine().getStatusCode() != 200) {
						String errorMsg = "Noah Connection failed with status code:" + response.getStatusLine().getStatusCode();
						Logger.e(errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					// 取得したJSONデータをパース(パラメータ・デバイス情報ガイドの解析)
					httpBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Logger.v(false, "HTTP BODY:" + httpBody);
					json = new JSONObject(httpBody);
					// A positive status means errors. Each error overwrites the last error
					// message. Only error code 2001 combined with the popup flag stops here, after
					// the popup is queued. For any other code the loop only logs, and the code
					// below goes on to read the success fields.
					if (json.getInt("status") > 0) {
						// エラー処理
						JSONArray errors = json.getJSONArray("errors");
						for (int i = 0; i < errors.length(); ++i) {
							JSONObject error = errors.getJSONObject(i);
							String errorMsg = "Noah Connect failed: " + error.getString("message");
							Logger.e(errorMsg);
							Noah.setLastErrorMessage(errorMsg);
							// コネクトの問題点を通知
							// コード2001はAD IDを取得できなかった場合に受け取る
							if (error.getInt("code") == 2001 && isAdIdPopupExists) {
								// The popup is posted to the handler thread before onFailure is
								// sent, so the dialog is queued ahead of the onConnect(FAILURE)
								// callback.
								showAdIdPopup(adIdTitle, adIdContent, adIdButtonText);
								Noah.onFailure(msg);
								return;
							}
						}
					}

					// noah_id is required. Without it the outer catch reports a failure.
					NoahID.getInstance(Noah.mContext).setNoahId(json.getString("noah_id"));

					// The offer and shop managers are shared singletons and receive the server's
					// flags here. The getters such as getOfferFlag() read them only after the
					// handler has marked the session connected.
					NoahOfferManager offerManager = NoahOfferManager.getInstance();
					offerManager.setHasNewOfferItem(json.getBoolean("exist_new_reward"));
					offerManager.setOfferDisplayType(json.getInt("offer_flag"));
					offerManager.setCurrencyName(json.getString("currency_name"));
					offerManager.setDisplayAgreement(json.getBoolean("agreement_flag"));
					String dialogId = json.optString("dialog_id"); // このAPIレスポンスにdialog_idがない場合は空文字
					String dialogVer = json.optString("dialog_ver"); // このAPIレスポンスにdialog_verがない場合は空文字
					offerManager.setDialogId(dialogId);
					offerManager.setDialogVer(dialogVer);

					NoahShopManager shopManager = NoahShopManager.getInstance();
					shopManager.setAllowDisplay(json.getBoolean("shop_flag"));
					shopManager.setCurrencyName(json.getString("currency_name"));
					shopManager.setDisplayAgreement(json.getBoolean("agreement_flag"));


					NoahReview.getInstance(Noah.mContext).setAllowDisplay(json.getBoolean("review_flag"));

					// The view hierarchy may only be changed on the thread that owns it. The
					// detach is therefore posted to the handler's thread instead of being done on
					// this worker.
					if (Noah.mNoahBannerView != null) {
						if (Noah.mNoahBannerView.isAttachedToWindow()) {
							Noah.mCallbackHandler.post(new Runnable() {
								public void run() {
									((ViewGroup)Noah.mNoahBannerView.getParent()).removeView(Noah.mNoahBannerView);
								}
							});
						}
					}

					// init runs after connect succeeds and after any download, so it loads the
					// current resource files. If loading fails, the connect fails even though the
					// server accepted it.
					if (!resourceManager.init()) {
						String errorMsg = "Failed to load resources.";
						Logger.e(errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}
					// コネクト処理を途中でやめた場合
					if (!Noah.mIsConnecting) {
						String errorMsg = "Noah.onPause has been called.Noah Connection is aborted.";
						Logger.w(errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					long millis;

					// 15分後に呼ばれるコールバックのセット
					try {
						// The delay is read as a string and parsed. A missing key falls back to
						// 1000*60*15 = 900000 ms, which is fifteen minutes. A non-numeric value
						// throws NumberFormatException, which is not caught here, so the outer
						// catch fails the connect.
						millis = Long.parseLong(json.getString("and_refund_time"));
					} catch (JSONException e) {
						millis = 1000*60*15;
						Logger.e(false, e.getMessage(), e);
					}

					// A daemon Timer keeps its thread from holding the process alive. The task
					// fires once after millis and then sends IS_15MINUTES to the handler, which
					// calls on15minutes().
					Noah.mTimer = new Timer(true);
					Noah.mTimer.schedule(new TimerTask() {
						public void run() {
							try {
								// 接続の問題で、接続前にタイマーをクリアした場合の回避策
								if (Noah.mTimer == null) {
									return;
								}
								// The timer cancels and drops itself before notifying. onPause()
								// then finds mTimer null and skips it. A failure while sending,
								// for example with no handler left, is caught and only logged.
								Noah.mTimer.cancel();
								Noah.mTimer.purge();
								Noah.mTimer = null;
								Message msg = new Message();
								msg.what = NoahCallbackHandler.IS_15MINUTES;
								Noah.mCallbackHandler.sendMessage(msg);
							} catch (Exception e) {
								Logger.e(false, e.getMessage(), e);
								Logger.e(Noah.mIsDebugMode, "Failed to notify on 15 minutes.");
							}
						}
					}, millis);

					// 端末情報を送信したいかの判定
					if (json.getBoolean("device_info_flag")) {
						NoahThreadManager.getThreadPool().submit(new Runnable() {

							@Override
							public void run() {
								try {
									NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);
									HttpResponse response = network.connectSetDevice();
									Logger.v(false, "HTTP BODY(SET_DEVICE on background): " +
											EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
								} catch (Exception e) {
									Logger.e(false, e.getMessage(), e);
								}
							}

						});
					}

					// These literal keys equal the KEY_ constants the handler reads with.
					// banner_flag, new_reward_num and reward_info_flag are required, because a
					// missing one throws and fails the connect. The keys in the separate try
					// blocks below are optional.
					data.putInt("result", STATUS_SUCCESS);
					data.putBoolean("banner_flag", json.getBoolean(KEY_BANNER_FLAG));
					data.putInt("new_reward_num", json.getInt(KEY_NEW_REWARD_NUM));
					data.putBoolean("reward_info_flag", json.getBoolean(KEY_REWARD_INFO_FLAG));
					try {
						data.putString("new_reward_str", json.getString(KEY_NEW_REWARD_STR));
					} catch (JSONException e) {
						Logger.v("Noah server does not include custom text for reward noitification. This time, the SDK will use default notification message.");
					}
					try {
						// When bannerwall_flag is missing the key stays absent, and the handler's
						// getBoolean default then turns the banner wall on.
						data.putBoolean("bannerwall_flag", json.getBoolean(KEY_BANNERWALL_FLAG));
					} catch (JSONException e) {
						Logger.e(false, e.getMessage(), e);
					}
					
					try {
						// A missing check_token leaves the key absent, and the handler then stores
						// null as the token.
						data.putString(KEY_CHECK_TOKEN, json.getString(KEY_CHECK_TOKEN));
					} catch (JSONException e) {
						Logger.e(false, e.getMessage(), e);
					}

					try {
						// The dialogs array is parsed here on the worker, and only the parsed
						// array crosses to the handler. A missing array means no alert dialog is
						// shown.
						data.putSerializable(KEY_DIALOGS, NoahAlertInfoImpl.createFromJSONArray(json.getJSONArray(KEY_DIALOGS)));
					} catch (JSONException e) {
						Logger.e(false, e.getMessage(), e);
					}

					// The commit is deferred to the handler. commit() reports UNCONNECTED unless
					// mIsConnected is true, and that flag is set only once the handler processes
					// this message.
					if (actionId != null) {
						data.putString(KEY_ACTION_ID, actionId);
					}
					msg.setData(data);
					Noah.mCallbackHandler.sendMessage(msg);
					return;
				} catch (Exception e) {
					String errorMsg = "Noah.connect() failed." + e.getMessage();
					Logger.e(false, e.getMessage(), e);
					Noah.setLastErrorMessage(errorMsg);
					Noah.onFailure(msg);
				}
			}
		});
	}


	/**
	 * Builds a one-entry alert array from the server's popup texts and shows it on the handler's
	 * thread. It then reports to the server on a pool thread that the popup was shown; that result
	 * is only logged.
	 */
	private static void showAdIdPopup(final String title, final String text, final String buttonText) {
		final NoahAlertInfoImpl[] info = new NoahAlertInfoImpl[1];
		info[0] = new NoahAlertInfoImpl(true, title, text, buttonText);
		// Without a handler there is no thread to show the dialog on, so nothing is displayed and
		// nothing is reported.
		if (mCallbackHandler == null) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				Noah.mAdIdDialog = new NoahAlertDialog(Noah.mContext, info);
				Noah.mAdIdDialog.show();

				NoahThreadManager.getThreadPool().submit(new Runnable() {

					@Override
					public void run() {
						try {
							NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);
							HttpResponse response = network.connectAdIDPopup();
							Logger.v(false, "HTTP BODY(adidpopup on background): " +
									EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
						} catch (Exception e) {
							Logger.e(false, e.getMessage(), e);
						}
					}

				});
			}
		});
	}

	/**
	 * Noah.commit() インアプリ決済処理<br>
	 * @param actionId コマンド命令
	 */
	public static void commit(final String actionId) {
		// msg and data are final because the worker below fills them in. The action id is put in
		// first, so both the unconnected path and the HTTP-failure path return it to onCommit.
		final Message msg = new Message();
		msg.what = NoahCallbackHandler.IS_COMMIT;
		final Bundle data = new Bundle();
		data.putString(KEY_ACTION_ID, actionId);

		// Even when the session is not connected, the result goes through the handler.
		// onCommit(UNCONNECTED, actionId) therefore arrives later on the handler's thread, never
		// inside this call.
		if (!Noah.mIsConnected) {
			data.putInt("result", STATUS_UNCONNECTED);
			msg.setData(data);

			// Handlerがnullだったらつくる
			if (Noah.mCallbackHandler == null) {
				Noah.mCallbackHandler = new NoahCallbackHandler();
			}

			Noah.mCallbackHandler.sendMessage(msg);
			return;
		}

		NoahThreadManager.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);
					// レスポンスメッセージを取得
					HttpResponse response = network.commit(actionId);

					// ステータスコードのチェック
					if (response.getStatusLine().getStatusCode() != 200) {
						// A non-200 answer reports FAILURE but keeps the action id in the bundle.
						// It also does not touch the last error message.
						Logger.v(false, "Noah commit(ACTION_ID=" + actionId +") failed with response code:" + response.getStatusLine().getStatusCode());
						data.putInt("result", FAILURE);
						msg.setData(data);

						if (Noah.mCallbackHandler != null) {
							Noah.mCallbackHandler.sendMessage(msg);
						}
						return;
					}

					// 取得したJSONデータをパース
					String httpBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Logger.v(false, "HTTP BODY:" + httpBody);
					JSONObject json = new JSONObject(httpBody);

					// commit_over is compared as text. "true" gives COMMIT_OVER (600) and anything
					// else gives SUCCESS (900). The handler clears the last error message for both
					// results.
					if (json.getString("commit_over").equals("true")) {
						data.putInt("result", COMMIT_OVER);
					} else {
						data.putInt("result", SUCCESS);
					}
					msg.setData(data);

					if (Noah.mCallbackHandler != null) {
						Noah.mCallbackHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					String errorMsg = "Noah commit error." + e.getMessage();
					Logger.e(false, e.getMessage(), e);
					Logger.e(Noah.mIsDebugMode,"Noah commit error");
					Noah.setLastErrorMessage(errorMsg);
					// onFailure replaces the bundle, so on this exception path onCommit receives
					// FAILURE with a null action id.
					Noah.onFailure(msg);
				}
			}
		});
	}

	/**
	 * Noah.delete() サーバーの該当ユーザーデータ全削除
	 */
	public static void delete() {
		final Message msg = new Message();
		msg.what = NoahCallbackHandler.IS_DELETE;
		final Bundle data = new Bundle();

		// The handler is created before the debug-mode check, because that check's failure also
		// has to be delivered through it.
		if(Noah.mCallbackHandler == null){
			Noah.mCallbackHandler = new NoahCallbackHandler();
		}

		// DebugMode以外では、delete()を実行しない
		if (!Noah.mIsDebugMode) {
			String errorMsg = "Call setDebugMode(true) before calling Noah.delete().";
			Logger.e(true, errorMsg);
			Noah.setLastErrorMessage(errorMsg);
			Noah.onFailure(msg);
			return;
		}

		if (!Noah.mIsConnected) {
			Logger.e(true,"Noah is not connected to Noah server. Please call connect before delete()");
			data.putInt("result", STATUS_UNCONNECTED);
			msg.setData(data);
			if (Noah.mCallbackHandler == null) {
				Noah.mCallbackHandler = new NoahCallbackHandler();
			}
			Noah.mCallbackHandler.sendMessage(msg);
			return;
		}

		NoahThreadManager.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);
					HttpResponse response = network.delete();

					// ステータスコードのチェック
					if (response.getStatusLine().getStatusCode() != 200) {
						String errorMsg = "Noah delete failed with response code:" + response.getStatusLine().getStatusCode();
						Logger.v(false, errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					Logger.v(false, "RESPONSE BODY:" + EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
					// On success the handler sets mIsConnected to false and the stored id to "0".
					// It applies these changes only when an OnDeletedListener is set.
					data.putInt("result",STATUS_SUCCESS);
					msg.setData(data);
					if (Noah.mCallbackHandler != null) {
						Noah.mCallbackHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					String errorMsg = "Noah.delete() causes Exception." + e.getMessage();
					Logger.e(false, e.getMessage(), e);
					Logger.e(Noah.mIsDebugMode, "Noah.delete() causes Exception.");
					Noah.setLastErrorMessage(errorMsg);
					Noah.onFailure(msg);
				}
			}
		});
	}

	/**
	 * 未開封の報酬のメッセージ数を取得する
	 * @return 未開封のリワードの件数
	 */
	public static int getRewardNum() {
		// Returns the count received at connect time through the handler. It is not refreshed from
		// the server here.
		if (!Noah.mIsConnected) return 0;
		
		return Noah.mRewardManager.getNumReward();
	}

	/**
	 * 新着アイテムがあるかを確認する
	 * @return true 新着あり、false 新着なし
	 */
	@Deprecated
	public static boolean hasNewReward() {
		return Noah.hasNewOffer();
	}

	/**
	 * オファーの新着アイテムがあるかを確認する
	 * @return true 新着あり、false 新着なし
	 */
	public static boolean hasNewOffer() {
		if (!Noah.mIsConnected) return false;

		// Reflects exist_new_reward from the last successful connect.
		return NoahOfferManager.getInstance().hasNewOfferItem();
	}

	/**
	 * リワードのUIアクションを変更する<br>
	 * @param rewardEffect リワードのアニメーション効果
	 */
	public static void setRewardEffect(int rewardEffect) {
		// Creating the manager here lets the effect be set before connect, and connect keeps this
		// instance. onPause() discards it along with the effect.
		if(Noah.mRewardManager == null) {
			Noah.mRewardManager = new NoahRewardManager();
		}
		Noah.mRewardManager.setRewardEffect(rewardEffect); 
	}

	/**
	 * Noah.getRewardView() リワード（報酬）機能<br>
	 * コネクト時点で未開封の報酬アイテム数を表示するViewを取得する
	 */
	public static void getRewardView() {
		// No network request is made. The handler builds the view with
		// mRewardManager.getRewardView() and passes it to onRewardView on SUCCESS, and passes null
		// otherwise.
		final Message msg = new Message();
		msg.what = NoahCallbackHandler.IS_REWARD_VIEW;
		final Bundle data = new Bundle();

		if (!Noah.mIsConnected) {
			data.putInt("result", STATUS_UNCONNECTED);
			msg.setData(data);
			if (Noah.mCallbackHandler == null) {
				Noah.mCallbackHandler = new NoahCallbackHandler();
			}
			Noah.mCallbackHandler.sendMessage(msg);
			return;
		}

		// リワード機能が可能かどうかの判定
		if (Noah.mRewardManager == null || !Noah.mRewardManager.isAllowDisplay()) {
			String errorMsg = "Reward is disable by settings. Please check your application settings on Noah Admin.";
			Logger.e(true,errorMsg);
			Noah.setLastErrorMessage(errorMsg);
			Noah.onFailure(msg);
			return;
		}

		data.putInt("result", STATUS_SUCCESS);
		msg.setData(data);
		if (Noah.mCallbackHandler == null) {
			Noah.mCallbackHandler = new NoahCallbackHandler();
		}
		Noah.mCallbackHandler.sendMessage(msg);
		return;
	}

	/**
	 * 指定した大きさのバナーを取得する
	 * @param bannerSize バナーのサイズ
	 */
	public static void getBannerView(int bannerSize) {
		// A null tag is passed through to createBanner and later stored on the view, so a refresh
		// repeats the request with a null tag.
		getBannerView(bannerSize, null);
	}

	/**
	 * 指定した大きさのバナーを取得する<br>
	 * @param bannerSize バナーのサイズ
	 * @param trackTag トラックタグ
	 */ 
	@SuppressLint("NewApi")
	public static void getBannerView(final int bannerSize, final String trackTag) {
		Logger.v(false, "Noah.getBannerView is called:" + bannerSize);
		final Message msg = new Message();
		msg.what = NoahCallbackHandler.IS_BANNER_VIEW;
		final Bundle data = new Bundle();

		// A missing banner view also counts as unconnected, and the connected flag is forced false
		// here. Other getters then report disconnected until connect() runs again.
		if (!Noah.mIsConnected || Noah.mNoahBannerView == null) {
			Noah.mIsConnected = false;
			data.putInt("result", STATUS_UNCONNECTED);
			msg.setData(data);
			if (Noah.mCallbackHandler == null) {
				Noah.mCallbackHandler = new NoahCallbackHandler();
			}
			Noah.mCallbackHandler.sendMessage(msg);
			return;
		}

		// Noahダッシュボードでバナーの有効化をチェック
		if (!Noah.mNoahBannerView.isAllowDisplay()) {
			Noah.mNoahBannerView.closeBanner();
			return;
		}

		// 前に呼び出したものが読み込み中の場合、前のものを使うようにする。
		// refreshの場合には新しく呼ぶように判断する
		if (Noah.mNoahBannerView.isAttachedToWindow() || mIsGettingBanner) {
			if (mIsGettingBanner && !Noah.mNoahBannerView.isRefresh()) {
				return;
			}
			if (Noah.mNoahBannerView.getSize() == bannerSize) {
				data.putInt("result", STATUS_SUCCESS);
				data.putBoolean("isShowing", true);
				msg.setData(data);
				if (Noah.mCallbackHandler == null) {
					Noah.mCallbackHandler = new NoahCallbackHandler();
				}
				Noah.mCallbackHandler.sendMessage(msg);
			} else {
				Noah.setLastErrorMessage("View`s size is not fit to banner.");
				Noah.onFailure(msg);
			}
			return;
		}

		// TYPE_ANDROID makes the fetch answer with IS_BANNER_VIEW. The handler then hands the view
		// to OnBannerViewListener and does not attach it itself.
		createBanner(trackTag, TYPE_ANDROID, bannerSize);
	}

	/**
	 * 指定した大きさのバナーを取得する
	 * @param bannerSize バナーのサイズ
	 * @return Viewの独自クラス
	 */
	public static View getBanner(int bannerSize) {
		// Delegates with a null tracking tag.
		return getBanner(bannerSize, null);
	}

	/**
	 * 指定した大きさのバナーを取得する
	 * @param bannerSize バナーのサイズ
	 * @return Viewの独自クラス
	 */
	@SuppressLint("NewApi")
	public static View getBanner(final int bannerSize, final String trackTag) {
		// Same gatekeeping as getBannerView, but the shared banner view is returned at once while
		// its content arrives later. Results go to OnBannerListener, and on success the handler
		// attaches the view itself.
		Logger.v(false, "Noah.getBanner:" + bannerSize);
		final Message msg = new Message();
		msg.what = NoahCallbackHandler.IS_BANNER;
		final Bundle data = new Bundle();

		if (!Noah.mIsConnected || Noah.mNoahBannerView == null) {
			Noah.mIsConnected = false;
			data.putInt("result", STATUS_UNCONNECTED);
			msg.setData(data);
			if (Noah.mCallbackHandler == null) {
				Noah.mCallbackHandler = new NoahCallbackHandler();
			}
			Noah.mCallbackHandler.sendMessage(msg);
			return null;
		}

		// Noahダッシュボードでバナーの有効化をチェック
		if (!Noah.mNoahBannerView.isAllowDisplay()) {
			Noah.mNoahBannerView.closeBanner();
			Logger.e("Banner is disabled by settings. Please check your application settings on Noah Admin.");
			return null;
		}

		// 前に呼び出したものが読み込み中の場合、前のものを使うようにする。
		// refreshの場合には新しく呼ぶように判断する
		if (Noah.mNoahBannerView.isAttachedToWindow() || mIsGettingBanner) {
			// A fetch is already in flight, so the shared view is returned without sending any
			// callback for this call.
			if (mIsGettingBanner && !mNoahBannerView.isRefresh()) {
				return mNoahBannerView;
			}
			if (Noah.mNoahBannerView.getSize() == bannerSize) {
				data.putInt("result", STATUS_SUCCESS);
				data.putBoolean("isShowing", true);
				msg.setData(data);
				if (Noah.mCallbackHandler == null) {
					Noah.mCallbackHandler = new NoahCallbackHandler();
				}
				Noah.mCallbackHandler.sendMessage(msg);
			} else {
				Noah.setLastErrorMessage("View`s size is not fit to banner.");
				Noah.onFailure(msg);
				// Unlike getBannerView, a size mismatch also closes the current banner right away,
				// not only through the handler's FAILURE branch.
				Noah.mNoahBannerView.closeBanner();
				return null;
			}
			return mNoahBannerView;
		}

		// TYPE_UNITY routes the result to IS_BANNER, which is handled by OnBannerListener.
		createBanner(trackTag, TYPE_UNITY, bannerSize);

		return mNoahBannerView;
	}

	/**
	 * Fetches banner data on the executor from getBannerThread, separate from the general pool. A
	 * cancel or onPause() that comes while a request runs stops the work at the next check. On
	 * success the handler receives either an image URL or a decoded Bitmap, plus the request
	 * parameters.
	 */
	private static void createBanner(final String trackTag, final int apiType,final int bannerSize) {
		// Cleared on the caller's thread before submission. A closeBanner() that comes after this
		// point sets it again and stops the fetch at its next check.
		mIsBannerCanceled = false;
		// バナー情報をサーバーから読み込み
		NoahThreadManager.getBannerThread().submit(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				// The API type picks the message kind, so the result reaches the listener family
				// of the method that started the fetch.
				if (apiType == TYPE_UNITY) {
					msg.what = NoahCallbackHandler.IS_BANNER;
				} else {
					msg.what = NoahCallbackHandler.IS_BANNER_VIEW;
				}

				Bundle data = new Bundle();
				
				// closeBanner() ran between submission and the start of this task. This check is
				// outside the try, so it does not touch mIsGettingBanner.
				if (mIsBannerCanceled) {
					String errorMsg = "Getting banner was canceled.";
					Logger.v(errorMsg);
					Noah.setLastErrorMessage(errorMsg);
					Noah.onFailure(msg);
					return;
				}
				// バナーイメージの準備中にイメージ取得の命令がきている
				if (mIsGettingBanner) {
					Logger.v("Getting banner on another process. It may cause problem.");
					return;
				}
				// このタイミングで、終了処理が入った場合には処理をやめる必要がある
				mIsGettingBanner = true;
				// onPause nulls the banner view. This check and the ones after each request stop a
				// fetch that outlived the session. This one is outside the try below, so it
				// releases the flag itself.
				if (mNoahBannerView == null) {
					mIsGettingBanner = false;
					String errorMsg = "Getting banner is failed, maybe Noah.onPause has been called.";
					Logger.v(errorMsg);
					Noah.setLastErrorMessage(errorMsg);
					Noah.onFailure(msg);
					return;
				}
				// isRefresh tells a timed refresh apart from a first load. The handler uses it to
				// choose between refreshBanner and attachBanner.
				Logger.v(false, "Noah.createBanner() BEGIN, isRefresh? " + mNoahBannerView.isRefresh());

				NoahNetwork network = NoahNetwork.getInstance(mContext);
				try {
					// BannerParams turns the SDK size constant into the value the banner API
					// expects, based on the API type set first.
					BannerParams params = new BannerParams();
					params.setSdkApiType(apiType);
					params.setSize(bannerSize);

					HttpResponse response = network.getBanner(params.getSizeForApi(), trackTag);

					// The request may take long, so the cancel flag is checked again before the
					// response is used.
					if (mIsBannerCanceled) {
						String errorMsg = "Getting banner was canceled.";
						Logger.v(errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}
					// ステータスコードのチェック
					if (response.getStatusLine().getStatusCode() != 200) {
						String errorMsg = "Network failure when getting an banner ad." + "Status code:" + response.getStatusLine().getStatusCode();
						Logger.e(true,  errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}
					// 取得したJSONデータをパース
					String httpBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Logger.v(false, "HTTP BODY:" + httpBody);
					JSONObject json = new JSONObject(httpBody);
					// エラーはJSONで返るので、その場合の処理
					try {
						// Every error message overwrites the last error, so the last entry in the
						// array is the one kept. onBanner/onBannerView is told FAILURE once, after
						// the loop. A body without status throws and is reported the same way.
						if (json.getInt("status") > 0) {
							//エラー処理
							JSONArray errors = json.getJSONArray("errors");
							// エラーは一件以上あるらしいので、最低一回はこのループが実行される
							for (int i = 0 ;i < errors.length();i++) {
								String errorMsg = "Getting banner is failed.ERROR Code:" + errors.getJSONObject(i).getInt("code") + ", Message: " +errors.getJSONObject(i).getString("message");
								// デバッグモードの場合はすべてのエラーをログ出力
								Noah.setLastErrorMessage(errorMsg);
								if (Noah.mIsDebugMode) {
									Logger.e(true,  errorMsg);
								}
							}
							Noah.onFailure(msg);
							return;
						}
					} catch (JSONException e) {
						String errorMsg = "Getting banner is failed." + e.getMessage();
						Logger.e(false, e.getMessage(),e );
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					// The view is re-checked after the request, because onPause() may have nulled
					// it while the request was running.
					if (mNoahBannerView == null) {
						String errorMsg = "Getting banner is failed, maybe Noah.onPause has been called.";
						Logger.v(errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					String displayType = json.getString(KEY_DISPLAY_TYPE);
					// display_time is read as text and parsed, for example "30" gives 30. The
					// handler passes it to setRefreshRate. A non-numeric value throws and is
					// caught by the outer handler as a failure.
					data.putInt(KEY_DISPLAY_TIME, Integer.parseInt(json.getString(KEY_DISPLAY_TIME)));
					data.putString(KEY_DISPLAY_TYPE, displayType);
					data.putString(KEY_LINK_URL, json.getString(KEY_LINK_URL));
					data.putString(KEY_ACTION_URL, json.getString(KEY_ACTION_URL));
					data.putString(KEY_INFO_TEXT, json.getString(KEY_INFO_TEXT));
					data.putInt(KEY_API_TYPE, apiType);
					data.putInt(KEY_BANNER_SIZE, bannerSize);
					data.putString(KEY_TRACKING_TAG, trackTag);

					String imageUrl = json.getString(KEY_IMAGE_URL);

					// HTML banners carry only their URL. For any other display type the image is
					// downloaded and decoded here on the worker, so the handler only has to attach
					// a ready Bitmap.
					if (BannerParams.DISPLAY_TYPE_HTML.equals(displayType)) {
						data.putString(KEY_IMAGE_URL, imageUrl);
					} else {
						HttpResponse imageResponse = Http.get(network.getUserAgent(), imageUrl);

						if (mIsBannerCanceled) {
							String errorMsg = "Getting banner was canceled.";
							Logger.v(errorMsg);
							Noah.setLastErrorMessage(errorMsg);
							Noah.onFailure(msg);
							return;
						}
						if (imageResponse.getStatusLine().getStatusCode() != 200) {
							String errorMsg = "Failed to get ad image from Noah server." + "response code:" + imageResponse.getStatusLine().getStatusCode();
							Logger.e(errorMsg);
							Noah.setLastErrorMessage(errorMsg);
							Noah.onFailure(msg);
							return;
						}
						// decodeStream returns null for data it cannot decode. That case is
						// reported separately from an HTTP failure.
						Bitmap image = BitmapFactory.decodeStream(imageResponse.getEntity().getContent());
						if (image == null) {
							String errorMsg = "Banner image could not get from Noah server.";
							Logger.e(errorMsg);
							Noah.setLastErrorMessage(errorMsg);
							Noah.onFailure(msg);
							return;
						}
						// The image download can be long, so the cancel flag and the view are
						// checked once more before the result is delivered.
						if (mIsBannerCanceled) {
							String errorMsg = "Getting banner was canceled.";
							Logger.v(errorMsg);
							Noah.setLastErrorMessage(errorMsg);
							Noah.onFailure(msg);
							return;
						}
						if (mNoahBannerView == null) {
							String errorMsg = "Getting banner is failed, maybe Noah.onPause has been called.";
							Logger.v(errorMsg);
							Noah.setLastErrorMessage(errorMsg);
							Noah.onFailure(msg);
							return;
						}
						// A Bitmap is Parcelable, which lets it travel inside the Bundle to the
						// handler.
						data.putParcelable(KEY_IMAGE, image);
					}
					// 成功したのでサーバーから情報をうまく取得できた
					data.putInt("result", STATUS_SUCCESS);
					msg.setData(data);
					if (Noah.mCallbackHandler != null) {
						Noah.mCallbackHandler.sendMessage(msg);
					}
					return;
				} catch (Exception e) {
					String errorMsg = "Noah causes an exception during creating new banner." + "Exception:" + e.getMessage();
					Logger.e(true, errorMsg);
					Noah.setLastErrorMessage(errorMsg);
					Noah.onFailure(msg);
				} finally {
					// Runs for every exit from the try, including the early returns, so a failed
					// fetch never leaves the flag set and blocks later fetches.
					mIsGettingBanner = false;
				}
			}
		});
	}

	/**
	 * バナーのアニメーション効果を設定する<br>
	 * @param bannerEffect バナーのアニメーション効果
	 */
	public static void setBannerEffect(int bannerEffect) {
		// The view exists only after connect() has started and until onPause(), so the effect
		// cannot be set at other times.
		if(mNoahBannerView != null) {
			mNoahBannerView.setEffect(bannerEffect);
		} else {
			Logger.e("Noah is not connected to the Noah Server yet. Please call Noah.connect() first");
		}
	}

	/**
	 * Noah.closeBanner()に呼ばれると現在表示されているバナーが消える
	 */
	public static void closeBanner() {
		// The cancel flag is set even when there is no view, so a fetch still pending on the
		// banner thread stops at its next check.
		mIsBannerCanceled = true;
		if(mNoahBannerView != null) {
			mNoahBannerView.closeBanner();
		} else {
			Logger.e("Noah is not connected to the Noah Server yet. Please call Noah.connect() first");
		}
	}

	/**
	 * Noah.getOfferBitmap() Offerボタンのビットマップを取得する<br>
	 * @param offerButtonType ボタンの背景色設定
	 * @return ビットマップ
	 */
	public static Bitmap getOfferBitmap(int offerButtonType) {
		// Returns null when not connected or when offers are off. OFFER_BUTTON_WHITE (500) and
		// OFFER_BUTTON_BLACK (501) each map to one downloaded image, and any other value gives
		// null.
		if (!Noah.mIsConnected) return null;
		if (!NoahOfferManager.getInstance().isAllowDisplay()) return null;
		
		NoahResourceManager manager = NoahResourceManager.getInstance(Noah.mContext);
		if (offerButtonType == OFFER_BUTTON_WHITE) {
			return manager.getImage(NoahResourceManager.IMG_NAV_BTN_GET_FREE_S3);
		} else if (offerButtonType == OFFER_BUTTON_BLACK) {
			return manager.getImage(NoahResourceManager.IMG_NAV_BTN_GET_FREE_S4);
		}
		return null;
	}

	/**
	 * Noah.getNewBadge() Offerの未表示アイテムが存在する場合のバッジアイコン<br>
	 * @param badgeType ボタンの背景色設定
	 * @return ビットマップ
	 */
	public static Bitmap getNewBadge(int badgeType) {
		// Depends on the reward flag, not the offer flag. BADGE_DEFAULT_RED (0), BLUE (1) and GRAY
		// (2) map to three images, and any other value gives null.
		if (!Noah.mIsConnected) return null;
		if (mRewardManager == null || !mRewardManager.isAllowDisplay()) return null;

		NoahResourceManager manager = NoahResourceManager.getInstance(Noah.mContext);
		if (badgeType == BADGE_DEFAULT_RED) {
			return manager.getImage(NoahResourceManager.IMG_NEW_1);
		} else if (badgeType == BADGE_DEFAULT_BLUE) {
			return manager.getImage(NoahResourceManager.IMG_NEW_2);
		} else if (badgeType == BADGE_DEFAULT_GRAY) {
			return manager.getImage(NoahResourceManager.IMG_NEW_3);
		}

		return null;
	}

	/**
	 * Noah.getPoint() リワード（報酬）機能<br>
	 * 各ユーザーの獲得ポイントと、消費ポイントからサーバーが計算した、残ポイントを取得します。<br>
	 */
	@Deprecated
	public static void getPoint() {
		// The result goes to OnGetPointListener. The point value is meaningful only with SUCCESS,
		// and the handler passes 0 otherwise.
		final Message msg = new Message();
		msg.what = NoahCallbackHandler.IS_GET_POINT;
		final Bundle data = new Bundle();

		if (!Noah.mIsConnected) {
			data.putInt("result", STATUS_UNCONNECTED);
			msg.setData(data);
			if (Noah.mCallbackHandler == null) {
				Noah.mCallbackHandler = new NoahCallbackHandler();
			}
			Noah.mCallbackHandler.sendMessage(msg);
			return;
		}

		NoahThreadManager.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);
					// レスポンスメッセージを取得
					HttpResponse response = network.getPoint();
					// ステータスコードのチェック
					if (response.getStatusLine().getStatusCode() != 200) {
						// Unlike most calls, a non-200 answer here leaves the last error message
						// unchanged.
						Noah.onFailure(msg);
						return;
					}

					// 取得したJSONデータをパース
					String httpBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Logger.v(false,"HTTP BODY:" + httpBody);
					JSONObject json = new JSONObject(httpBody);
					String balance = json.getString("balance");
					// A balance that reads as the text "null" becomes "0". Any other value is
					// parsed as an int, so "120" gives 120, and non-numeric text throws and is
					// reported as FAILURE.
					if (balance.equals("null")) {
						balance = "0";
					}
					data.putInt("point", Integer.parseInt(balance));
					data.putInt("result", SUCCESS);
					msg.setData(data);

					if (Noah.mCallbackHandler != null) {
						Noah.mCallbackHandler.sendMessage(msg);
					}
					return;
				} catch (Exception e) {
					Logger.e(false, e.getMessage(), e);
					Logger.e("Network connection error on getPoint()");
					Noah.onFailure(msg);
				}
			}
		});
	}
	/**
	 * Noah.getPurchased() インアプリ決済処理<br>
	 * 購入済みアイテム（goods_id）の一覧を取得します。<br>
	 */
	@Deprecated
	public static void getPurchased() {
		// Results go to OnPurchasedListener. The list exists only on SUCCESS; on failure the
		// handler passes null.
		final Message msg = new Message();
		msg.what = NoahCallbackHandler.IS_PURCHASED;
		final Bundle data = new Bundle();

		if (!Noah.mIsConnected) {
			// Noahのサーバーに接続されていない
			data.putInt("result", STATUS_UNCONNECTED);
			msg.setData(data);

			if (Noah.mCallbackHandler == null) {
				Noah.mCallbackHandler = new NoahCallbackHandler();
			}

			Noah.mCallbackHandler.sendMessage(msg);
			return;
		}

		NoahThreadManager.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);
					// レスポンスメッセージを取得
					HttpResponse response = network.getPurchased();

					// ステータスコードのチェック
					if (response.getStatusLine().getStatusCode() != 200) {
						Logger.e("Noah getPurchased() failed with response code:"+response.getStatusLine().getStatusCode());
						Noah.onFailure(msg);
						return;
					}

					ArrayList<String> goods_list = new ArrayList<String>();

					// 取得したJSONデータをパース
					String httpBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Logger.v(false, "HTTP BODY:" + httpBody);

					JSONObject json = new JSONObject(httpBody);
					JSONArray goodsArray = json.getJSONArray("user_goods");

					// The goods ids are kept in server order. An empty user_goods array still
					// counts as SUCCESS and gives an empty list.
					for (int i = 0; i < goodsArray.length(); i++) {
						goods_list.add(goodsArray.getJSONObject(i).getString("goods_id"));
						Logger.v(false, "Add to goods list:" + goodsArray.getJSONObject(i).getString("goods_id"));
					}
					data.putInt("result", STATUS_SUCCESS);
					data.putStringArrayList("list", goods_list);
					msg.setData(data);
					if (Noah.mCallbackHandler != null) {
						Noah.mCallbackHandler.sendMessage(msg);
					}
					return;
				} catch (Exception e) {
					Logger.e(false, e.getMessage(), e);
					Logger.e("Network connection failure in getPurchased.");
					Noah.onFailure(msg);
					return;
				}
			}

		});
	}

	/**
	 * SDKのバージョンを取得する
	 * @return バージョン名
	 */
	public static String getVersion() {
		// Returns VERSION_2. The method does not depend on the connection state.
		return VERSION_2;
	}

	/**
	 * Noahのoffer画面を開く
	 */
	public static void offer(String action, int orientation) {
		// Alias of startOfferActivity without a tracking tag.
		startOfferActivity(action, orientation);
	}

	/**
	 * Noahのoffer画面を開く<br>
	 * @param action コマンド命令
	 * @param orientation 開く画面の画面向き
	 */
	public static void startOfferActivity(String action, int orientation) {
		startOfferActivity(action, orientation, null);
	}

	/**
	 * Noahのoffer画面を開く
	 * @param action コマンド命令
	 * @param orientation 開く画面の画面向き
	 */
	public static void startOfferActivity(String action,int orientation, String trackTag) {
		// getOfferIntent does the checks. It returns null on any problem, and
		// startOfferActivity(Intent) then does nothing.
		startOfferActivity(getOfferIntent(action, orientation, trackTag));
	}

	/**
	 * NoahOfferActivityでURLを開くIntentを生成する
	 * @param url 開くURL
	 * @param orientation 開く画面の画面向き
	 * @return Intent
	 */
	private static Intent getOfferActivityIntent(String url, int orientation) {
		// The extras are the uid from getUID(false), the URL, the user agent and the orientation
		// as an int. The shop uses the same builder.
		Intent intent = new Intent(Noah.mContext, NoahOfferActivity.class);
		intent.putExtra("uid", NoahID.getInstance(Noah.mContext).getUID(false));
		intent.putExtra("URL", url);
		intent.putExtra("userAgent", NoahNetwork.getInstance(Noah.mContext).getUserAgent());
		intent.putExtra("orientation", orientation);
		return intent;
	}

	/**
	 * NoahOfferActivity (またはブラウザ) を開く
	 * @param intent 開くIntent
	 */
	private static void startOfferActivity(Intent intent) {
		// null stands for "already rejected and logged" by the intent builders, so nothing is
		// started.
		if (intent == null) return;

		try {
			// Starting an activity from a context that is not an Activity needs
			// FLAG_ACTIVITY_NEW_TASK. Without it the platform refuses the start.
			if(!(Noah.mContext instanceof Activity)){
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// An activity missing from the manifest makes startActivity throw. The exception is
			// caught and logged, so the caller sees no error.
			Noah.mContext.startActivity(intent);
		} catch (Exception e) {
			Logger.e(false, e.getMessage(), e);
			Logger.e("Could not start activity. Please check your AndroidManifest.xml with NoahOfferActivity");
		}
	}

	/**
	 * Delegates with a null tracking tag, which is turned into an empty string below.
	 */
	public static Intent getOfferIntent(String action, int orientation) {
		return getOfferIntent(action, orientation, null);
	}

	/**
	 * NoahのOffer画面を含むIntentを生成する<br>
	 * @param action コマンド命令
	 * @param orientation 開く画面の画面向き
	 * @param trackTag トラックタグ
	 * @return Intent
	 */
	public static Intent getOfferIntent(String action, int orientation, String trackTag) {
		if (!Noah.mIsConnected) {
			Logger.e("Noah.connect() is not called. Please call Noah.connect() before start showing offer page.");
			return null;
		}

		NoahOfferManager manager = NoahOfferManager.getInstance();

		// Offer取得の許可判定
		if (!manager.isAllowDisplay()) {
			Logger.e("Offer is not allow to display. Please check your settings on Noah Admin.");
			return null;
		}

		// null action and tag become empty strings before the URL is built, so getOfferUrl never
		// receives null for either.
		if (action == null) {
			action = "";
		}
		if (trackTag == null) {
			trackTag = "";
		}

		int type = manager.getOfferDisplayType();
		Intent intent = null;
		NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);
		// The server's offer_flag chooses the target. For example, 2 opens the URL in an external
		// browser through ACTION_VIEW, while 0 or 1 opens NoahOfferActivity with the orientation
		// extra.
		if (DISPLAY_BROWSER == type) {
			try {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(network.getOfferUrl(action, trackTag)));
			} catch (Exception e) {
				Logger.e(false, e.getMessage(), e);
				Logger.e("Could not create intent.");
				intent = null;
			}
		} else {
			try {
				intent = getOfferActivityIntent(network.getOfferUrl(action, trackTag), orientation);
			} catch (Exception e) {
				Logger.e(false, e.getMessage(), e);
				Logger.e("Could not create intent.");
				intent = null;
			}
		}

		return intent;
	}

	/**
	 * NoahのBannerWallを開く
	 * @param orientation 開く画面の画面向き
	 */
	public static void startBannerWallActivity(int orientation) {
		// Repeats the checks in getBannerWallIntent so the log messages differ, then opens the
		// wall with rotation off and no tag.
		if (!Noah.mIsConnected) {
			Logger.e("Noah.connect is not called. Please call Noah.connect() first.");
			return;
		}

		if (!Noah.mBannerWallFlag) {
			Logger.e("Banner wall is off. Please check your settings on Noah Admin");
			return;
		}

		Noah.startBannerWallActivity(orientation,false);
		return;
	}

	/**
	 * NoahのBannerWallを開く
	 * @param orientation 開く画面の画面向き
	 * @param rotatable 画面の回転の可否
	 */
	public static void startBannerWallActivity(int orientation,boolean rotatable) {
		startBannerWallActivity(orientation, rotatable, null);
	}

	/**
	 * NoahのBannerWallを開く
	 * @param orientation 開く画面の画面向き
	 * @param rotatable 画面の回転の可否
	 * @param tracktag トラックタグ
	 */
	public static void startBannerWallActivity(int orientation,boolean rotatable,String tracktag) {
		
		// getBannerWallIntent returns null when not connected or when the wall is off, and nothing
		// is started in that case.
		Intent intent = getBannerWallIntent(orientation, rotatable, tracktag);
		if (intent == null) { return; }
		
		if(!(Noah.mContext instanceof Activity)){
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		try {
			Noah.mContext.startActivity(intent);
		} catch (Exception e) {
			Logger.e(false, e.getMessage(), e);
			Logger.e("Could not start activity. Please check your AndroidManifest.xml with NoahBannerWallActivity");
		}
		
		return;
	}

	public static Intent getBannerWallIntent(int orientation) {
		return getBannerWallIntent(orientation, false, null);
	}

	public static Intent getBannerWallIntent(int orientation, boolean rotatable) {
		return getBannerWallIntent(orientation, rotatable, null);
	}
	
	/**
	 * The orientation goes in as a String, unlike the offer intent's int extra. The tablet flag is
	 * computed from the current screen, and a null tag is passed unchanged.
	 */
	public static Intent getBannerWallIntent(int orientation, boolean rotatable, String tracktag) {
		if (!Noah.mIsConnected) {
			Logger.e("Noah.connect() is not called. Please call Noah.connect() before start showing offer page.");
			return null;
		}

		// バナーウォール取得の許可判定
		if (!Noah.mBannerWallFlag) {
			Logger.e("Banner wall is not allowed to display. Please check your settings on Noah Admin.");
			return null;
		}
		Intent intent = new Intent(Noah.mContext, NoahBannerWallActivity.class);
		intent.putExtra("uid", NoahID.getInstance(mContext).getUID(false));
		intent.putExtra("screen_orientation",String.valueOf(orientation));
		intent.putExtra("is_tablet",Noah.isTabletDevice());
		intent.putExtra("is_rotatable",rotatable);
		intent.putExtra("tracking_tag", tracktag);
		
		return intent;
	}

	// noahの終了処理(Noah.connectを呼ぶ前にすべての内部情報を削除)
	public static void onPause() {
		// Ends the session so the next connect() starts fresh. The context and keys are cleared
		// only when the session was connected. The flags, views, dialogs, reward manager, threads,
		// ids, listeners, timer and handler are reset every time.
		Logger.v("Noah.onPause()");

		// Noahがコネクト済みのものだけ、インスタンス変数を初期化
		if (Noah.mIsConnected) {
			// The review singleton is cleared while mContext is still set, before it is nulled on
			// the next line.
			NoahReview.getInstance(mContext).clear();
			mContext = null;

			mAppId = null;
			mSecretKey = null;
		}
		Noah.mIsConnected = false;
		// Clearing this makes a running connect task treat its result as aborted at its next check
		// and report FAILURE.
		Noah.mIsConnecting = false;

		if (mNoahBannerView != null) {
			mNoahBannerView.closeBanner();
			NoahBannerView.getInstance(mContext).clear();
			mNoahBannerView = null;
		}

		if (Noah.mAlertDialog != null) {
			Noah.mAlertDialog.close(true);
			Noah.mAlertDialog = null;
		}

		if (Noah.mAdIdDialog != null) {
			Noah.mAdIdDialog.close(true);
			Noah.mAdIdDialog = null;
		}

		if (Noah.mRewardManager != null) {
			Noah.mRewardManager.clear();
			Noah.mRewardManager = null;
		}

		// Clearing the thread manager and ids means work queued before the pause does not carry
		// over into the next session.
		NoahThreadManager.getInstance().clear();
		NoahID.clear();

		// All listeners are dropped. They must be set again, or picked up from the context by the
		// next connect() through castListenerInterface.
		mOnConnectedListener = null;
		mOnCommittedListener = null;
		mOn15minutesListener = null;
		mOnBannerListener = null;
		mOnBannerViewListener = null;
		mOnDeletedListener = null;
		mOnGetPointListener = null;
		mOnGUIDListener = null;
		mOnPurchasedListener = null;
		mOnReviewListener = null;
		mOnRewardViewListener = null;
		mOnUsePointListener = null;

		// Cancelling keeps on15minutes from firing after the pause.
		if (mTimer != null) {
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}

		// Workers check for a null handler before sending, so results that arrive after this point
		// are dropped. Messages already queued still reach the old handler object, which finds the
		// listeners null and only logs.
		mCallbackHandler = null;
		System.gc();
	}

	/**
	 * Noah SDK Version 1.0 のメソッドの一部<br>
	 * 現在廃止<br>
	 * 内部からはNoah.showReviewDialog()で呼び出してもよい。
	 */
	@Deprecated
	public static void review() {
		// このメソッドは廃止、Noah.showReviewDialog()のみ呼べばよい
		showReviewDialog();
	}

	/**
	 * 評価の依頼用ダイアログの準備
	 ･ @link #setOnReviewListener(OnReviewListener) Noah.OnReviewListener.onReview()のコールバックを受け取りダイアログを表示する。
	 **/
	public static void showReviewDialog() {
		// Delegates with no tracking tag.
		showReviewDialog(null);
	}

	/**
	 * 評価の依頼用ダイアログの準備
	 * @param trackTag (optional)トラックタグを指定<br>
	 * ･ @link #setOnReviewListener(OnReviewListener) Noah.OnReviewListener.onReview()のコールバックを受け取りダイアログを表示する。
	 **/
	public static void showReviewDialog(final String trackTag) {
		// Runs the request on a pool thread. On SUCCESS the handler builds and shows the dialog,
		// and calls onReview before dialog.show().
		final Message msg = new Message();
		msg.what = NoahCallbackHandler.IS_REVIEW;
		final Bundle data = new Bundle();

		if (!Noah.mIsConnected) {
			// Noah の接続チェック
			data.putInt("result", STATUS_UNCONNECTED);
			msg.setData(data);
			if (Noah.mCallbackHandler == null) {
				Noah.mCallbackHandler = new NoahCallbackHandler();
			}
			Noah.mCallbackHandler.sendMessage(msg);
			return;
		}

		// UIスレッドをブロックしないために、別スレッドで処理
		NoahThreadManager.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);
				NoahReview review = NoahReview.getInstance(Noah.mContext);
				review.setUserAgent(network.getUserAgent());
				if (Noah.mCallbackHandler != null) {
					review.setHandler(Noah.mCallbackHandler);
				}

				// Reviewの表示許可判定
				if (!review.isAllowDisplay()) {
					// Review display is controlled by review_flag from connect. When it is off,
					// the caller gets onReview(FAILURE).
					String errorMsg = "Reward is disabled by settings. Please check your application settings on Noah Admin.";
					if (Noah.mIsDebugMode) {
						Logger.e(errorMsg);
					}
					Noah.setLastErrorMessage(errorMsg);
					Noah.onFailure(msg);
					return;
				}

				// 連続クリックを防ぐ
				if (review.isClicked()) {
					Logger.v(false, "Review dialog is displaying now.");
					return;
				}

				// クリックをブロック
				review.setClicked(true);

				try {
					// レスポンスメッセージを取得
					HttpResponse response = network.review(trackTag);
					if (response.getStatusLine().getStatusCode() != 200) {
						String errorMsg = "Network failed on API_REVIEW with response code:" + response.getStatusLine().getStatusCode();
						Logger.v(false,  errorMsg);
						review.setClicked(false);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}

					// 取得したJSONデータをパース
					String httpBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Logger.v(false, "HTTP BODY:" + httpBody);
					JSONObject json = new JSONObject(httpBody);

					// リソースとして保存
					review.setAppName(json.getString("app_name"));
					review.setImageUrl(json.getString("image_url"));
					review.setActionUrl(json.getString("action_url"));
					review.setLinkUrl(json.getString("link_url"));
					review.setInfoText(json.getString("info_text"));
					review.setBackText(json.getString("back_text"));
					review.setLinkText(json.getString("link_text"));

					// Reviewダイアログ用のアイコン画像を取得
					review.setReviewIcon(Http.get(network.getUserAgent(), review.getImageUrl()).getEntity().getContent());

					// 正常終了なので、データ保存してからコールバック
					data.putInt("result", STATUS_SUCCESS);
					msg.setData(data);
					if (Noah.mCallbackHandler != null) {
						Noah.mCallbackHandler.sendMessage(msg);
					}
					return;
				} catch (Exception e) {
					String errorMsg = "Network error occured on Noah.showReviewDialog()." + e.getMessage();
					Logger.e(false, e.getMessage(), e);
					Logger.e("Network error occured on Noah.showReviewDialog()");
					review.setClicked(false);
					Noah.setLastErrorMessage(errorMsg);
					Noah.onFailure(msg);
				}
			}
		});
	}

	/**
	 * Noah.shop()
	 * @param action コマンド命令
	 * @param orientation 開く画面の画面向き
	 * @deprecated
	 */
	@Deprecated
	public static void shop(String action, int orientation) {
		// Deprecated alias of startShopActivity.
		startShopActivity(action, orientation);
	}

	/**
	 * Noah.startShopActivity()
	 * @param action コマンド命令
	 * @param orientation 開く画面の画面向き
	 * @deprecated
	 */
	@Deprecated
	public static void startShopActivity(String action, int orientation) {
		startShopActivity(action, orientation, null);
	}

	/**
	 * Noah.startShopActivity()
	 * @param action コマンド命令
	 * @param orientation 開く画面の画面向き
	 * @param trackTag トラックタグ
	 * @deprecated
	 */
	@Deprecated
	public static void startShopActivity(String action, int orientation, String trackTag) {
		// Uses the shop flag and shop URL but always opens NoahOfferActivity. The offer display
		// type does not apply here.
		if (!Noah.mIsConnected) {
			Logger.e("Noah.connect() is not called. Please call Noah.connect() before start showing shop page.");
			return;
		}

		// Shop取得の許可判定
		if (!NoahShopManager.getInstance().isAllowDisplay()) {
			Logger.e("Shop is not allow to display. Please check your settings on Noah Admin.");
			return;
		}

		if (action == null) {
			action = "";
		}
		if (trackTag == null) {
			trackTag = "";
		}

		Intent intent;
		try {
			intent = getOfferActivityIntent(NoahNetwork.getInstance(Noah.mContext).getShopUrl(action, trackTag), orientation);
		} catch (Exception e) {
			Logger.e(false, e.getMessage(), e);
			Logger.e("Could not create intent.");
			intent = null;
		}
		startOfferActivity(intent);
	}

	/**
	 * Noah.usePoint() ユーザーのポイント消費を行う
	 * @param amount 消費ポイント数
	 * @deprecated
	 */
	@Deprecated
	public static void usePoint(final int amount) {
		// balance is preset to 0, so the UNCONNECTED and MISMATCHING results still report a
		// balance. A negative amount is refused without a request, while zero is sent to the
		// server.
		final Message msg = new Message();
		msg.what = NoahCallbackHandler.IS_USE_POINT;
		final Bundle data = new Bundle();
		data.putInt("balance", 0);

		if(Noah.mCallbackHandler == null){
			Noah.mCallbackHandler = new NoahCallbackHandler();
		}

		if (!Noah.mIsConnected) {
			// Noahのサーバーに接続されていない
			data.putInt("result", STATUS_UNCONNECTED);
			msg.setData(data);
			Noah.mCallbackHandler.sendMessage(msg);
			return;
		}

		if (amount < 0) {
			data.putInt("result", STATUS_MISMATCHING);
			msg.setData(data);
			Noah.mCallbackHandler.sendMessage(msg);
			return;
		}

		NoahThreadManager.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);
					// レスポンスメッセージを取得
					HttpResponse response = network.usePoint(amount);
					int code = response.getStatusLine().getStatusCode();
					// Both 200 and 400 carry a balance. 200 gives SUCCESS and 400 gives
					// STATUS_LACK_OF_POINT, so a 400 answer with balance "50" reaches
					// onUsedPoint(700, 50). Other codes go to onFailure, whose new bundle has no
					// balance, and the handler's getInt then gives 0.
					if (code == HttpStatus.SC_OK || code == HttpStatus.SC_BAD_REQUEST) {
						// 400の場合はユーザーの総獲得ポイントが不足しています
						if (code == HttpStatus.SC_OK) {
							data.putInt("result", STATUS_SUCCESS);
						} else if (code == HttpStatus.SC_BAD_REQUEST) {
							data.putInt("result", STATUS_LACK_OF_POINT);
						}

						// 取得したJSONデータをパース
						String httpBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						Logger.v(false, "HTTP BODY:" + httpBody);
						JSONObject json = new JSONObject(httpBody);
						String balance = json.getString("balance");
						if (balance.equals("null")) {
							balance = "0";
						}
						data.putInt("balance", Integer.parseInt(balance));
						msg.setData(data);
						if (Noah.mCallbackHandler != null) {
							Noah.mCallbackHandler.sendMessage(msg);
						}
					} else {
						// ネットワークエラー
						String errorMsg = "Noah network failed with response code:" + response.getStatusLine().getStatusCode();
						Logger.e(errorMsg);
						Noah.setLastErrorMessage(errorMsg);
						Noah.onFailure(msg);
						return;
					}
				} catch (Exception e) {
					String errorMsg = "Noah usePoint() causes an exception." + e.getMessage();
					Logger.e(false, e.getMessage(), e);
					Logger.e("Noah usePoint() causes an exception.");
					Noah.setLastErrorMessage(errorMsg);
					Noah.onFailure(msg);
				}
			}
		});
	}

	/**
	 * Noahの全ユーザー共通UID取得
	 * @return UID
	 */
	public static String getNoahID() {
		// Returns null when not connected. Otherwise it returns the id stored from noah_id at
		// connect, or "0" after a successful delete.
		if (!Noah.mIsConnected) {
			return null;
		}
		return NoahID.getInstance(Noah.mContext).getNoahId();
	}

	/**
	 * Noah.setGUID() ユーザー登録(会員制サイトなど)<br>
	 * @param guid GUID用の文字列
	 */
	public static void setGUID(final String guid) {
		// Any non-200 status reports FAILURE directly without setting the last error message. Only
		// an exception goes through onFailure.
		final Message msg = new Message();
		msg.what = NoahCallbackHandler.IS_GUID;
		final Bundle data = new Bundle();

		if (!Noah.mIsConnected) {
			// Noahのサーバーに接続されていない
			data.putInt("result", STATUS_UNCONNECTED);
			msg.setData(data);
			if (Noah.mCallbackHandler == null) {
				Noah.mCallbackHandler = new NoahCallbackHandler();
			}
			Noah.mCallbackHandler.sendMessage(msg);
			return;
		}

		NoahThreadManager.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);
					// レスポンスメッセージを取得
					HttpResponse response = network.setGUID(guid);
					// ステータスコードのチェック
					if (response.getStatusLine().getStatusCode() != 200) {
						Logger.v(false, "Network failed on setGUID() with response code:" + response.getStatusLine().getStatusCode());
						data.putInt("result", FAILURE);
					} else {
						Logger.v(false, "HTTP BODY:" + EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
						data.putInt("result", SUCCESS);
					}
					msg.setData(data);
					if (Noah.mCallbackHandler != null) {
						Noah.mCallbackHandler.sendMessage(msg);
					}
					return;
				} catch (Exception e) {
					String errorMsg  = "Network error occurred on setGUID." + e.getMessage();
					Logger.e(false, e.getMessage(), e);
					Logger.e("Network error occurred on setGUID");
					Noah.setLastErrorMessage(errorMsg);
					Noah.onFailure(msg);
				}
			}
		});
	}

	/**
	 * Noah.getBannerFlag() バナーフラグ取得<br>
	 * @return true 取得済、 false 非取得
	 */
	public static boolean getBannerFlag() {
		// Reads the banner view singleton again instead of mNoahBannerView. The value is the
		// banner_flag applied by the handler.
		if (!Noah.mIsConnected) {
			return false;
		}
		return NoahBannerView.getInstance(Noah.mContext).isAllowDisplay();
	}

	/**
	 * Noah.getBannerWallFlag() バナーウォールの表示可否<br>
	 * @return true 取得済、 false 非取得
	 */
	public static boolean getBannerWallFlag() {

		if (!Noah.mIsConnected) {
			return false;
		}
		return Noah.mBannerWallFlag;
	}

	/**
	 * Noah.getOfferFlag() オファーフラグ取得<br>
	 * @return true 取得済、 false 非取得
	 */
	public static boolean getOfferFlag() {
		if (!Noah.mIsConnected) {
			return false;
		}
		return NoahOfferManager.getInstance().isAllowDisplay();
	}

	/**
	 * Noah.getOfferDisplayType() オファーの表示タイプ取得<br>
	 * @return オファーの表示設定の番号
	 */
	public static int getOfferDisplayType() {
		// Unlike the other getters it has no connection check, so it returns whatever the offer
		// manager still holds.
		return NoahOfferManager.getInstance().getOfferDisplayType();
	}

	/**
	 * Noah.getShopFlag() ショップフラグ取得<br>
	 * @return true 取得済、 false 非取得
	 */
	@Deprecated
	public static boolean getShopFlag() {
		if (!Noah.mIsConnected) {
			return false;
		}
		return NoahShopManager.getInstance().isAllowDisplay();
	}

	/**
	 * Noah.getReviewFlag() レビューフラグ取得
	 * @return true 取得済、 false 非取得
	 */
	public static boolean getReviewFlag() {
		if (!Noah.mIsConnected) {
			return false;
		}
		return NoahReview.getInstance(Noah.mContext).isAllowDisplay();
	}

	/**
	 * Noah.getRewardFlag() リワードフラグ取得
	 * @return true 取得済、 false 非取得
	 */
	public static boolean getRewardFlag() {
		if (!Noah.mIsConnected) {
			return false;
		}
		// Reads the reward manager's flag from reward_info_flag.
		return Noah.mRewardManager.isAllowDisplay();
	}

	/**
	 * get validity check token
	 * @return token
	 */
	public static String getValidityCheckToken() {
		if (!Noah.mIsConnected) {
			return null;
		}
		// Null when the connect response had no check_token.
		return mIDCheckToken;
	}
	
	/**
	 * Returns null when not connected, when no alert dialog exists, or when it has no entries.
	 * Otherwise it returns clones, so callers cannot change the array the dialog shows.
	 */
	public static NoahAlertInfo[] getAlertMessage() {
		if (!Noah.mIsConnected) return null;
		if (Noah.mAlertDialog == null) return null;

		NoahAlertInfoImpl[] info = Noah.mAlertDialog.getAlertInfo();
		if (info == null || info.length == 0) return null;

		NoahAlertInfoImpl[] ret = new NoahAlertInfoImpl[info.length];
		for (int i = 0; i < info.length; i++) {
			ret[i] = info[i].clone();
		}

		return ret;
	}

	/**
	 * デバッグモードのフラグを設定する<br>
	 * @param isDebugMode true デバッグモード、 false リリースモード
	 */
	public static void setDebugMode(boolean isDebugMode) {
		// Connect replaces this value with the server's debug_mode. delete() needs it to be true.
		Noah.mIsDebugMode = isDebugMode;
	}

	public static boolean isDebugMode() {
		return mIsDebugMode;
	}

	/**
	 * An explicit setter call before connect() takes precedence, because castListenerInterface
	 * fills only listeners that are still null.
	 */
	public static void setOnConnectedListener(OnConnectedListener onConnectedListener) {
		Noah.mOnConnectedListener = onConnectedListener;
	}

	public static void setOnCommittedListener(OnCommittedListener onCommittedListener) {
		Noah.mOnCommittedListener = onCommittedListener;
	}

	public static void setOn15minutesListener(On15minutesListener on15minutesListener) {
		Noah.mOn15minutesListener = on15minutesListener;
	}

	public static void setOnBannerListener(OnBannerListener onBannerListener) {
		Noah.mOnBannerListener = onBannerListener;
	}

	public static void setOnBannerViewListener(OnBannerViewListener onBannerViewListener) {
		Noah.mOnBannerViewListener = onBannerViewListener;
	}

	public static void setOnDeletedListener(OnDeletedListener onDeletedListener) {
		Noah.mOnDeletedListener = onDeletedListener;
	}

	@Deprecated
	public static void setOnGetPointListener(OnGetPointListener onGetPointListener) {
		Noah.mOnGetPointListener = onGetPointListener;
	}

	public static void setOnGUIDListener(OnGUIDListener onGUIDListener) {
		Noah.mOnGUIDListener = onGUIDListener;
	}

	@Deprecated
	public static void setOnPurchasedListener(OnPurchasedListener onPurchasedListener) {
		Noah.mOnPurchasedListener = onPurchasedListener;
	}

	public static void setOnReviewListener(OnReviewListener onReviewListener) {
		Noah.mOnReviewListener = onReviewListener;
	}

	public static void setOnRewardViewListener(OnRewardViewListener onRewardViewListener) {
		Noah.mOnRewardViewListener = onRewardViewListener;
	}

	@Deprecated
	public static void setOnUsePointListener(OnUsePointListener onUsePointListener) {
		Noah.mOnUsePointListener = onUsePointListener;
	}

	/**
	 * Casts the context to each listener interface in turn, and only for listeners not yet set. A
	 * ClassCastException means the context lacks that interface, so a warning is logged and the
	 * listener stays null.
	 */
	private static void castListenerInterface(Context context) {
		Logger.v(false, "Casting callback interfaces.");

		// The network singleton is read only for the app type, which decides whether the
		// banner-listener warnings below are logged.
		NoahNetwork network = NoahNetwork.getInstance(Noah.mContext);

		// 各CallBackInterfaceをSetしにいく
		try {
			if(Noah.mOnConnectedListener == null) Noah.setOnConnectedListener((OnConnectedListener)context);
		} catch (ClassCastException e) {
			Logger.w(true, "Activity does not implement Application or OnConnectedListener");
		}

		try {
			if(Noah.mOnCommittedListener == null) Noah.setOnCommittedListener((OnCommittedListener)context);
		} catch (ClassCastException e) {
			Logger.w(true, "Activity does not implement Application or OnCommittedListener.");
		}

		try {
			if(Noah.mOn15minutesListener == null) Noah.setOn15minutesListener((On15minutesListener)context);
		} catch (ClassCastException e) {
			// 15minutesListenerはオプション扱い
			Logger.w(true, "Activity does not implement Application or On15minutesListener.");
		}

		try {
			if(Noah.mOnBannerListener == null) Noah.setOnBannerListener((OnBannerListener)context);
		} catch (ClassCastException e) {
			// オプション扱いなので実行時エラーを吐かないようにする必要があるが、Unityのときにもログ出力を行うとデバッグモードが必ず必要。
			if (network.getAppType() != TYPE_UNITY) {
				Logger.w(true, "Activity does not implement Application or OnBannerListener.");
			}
		}

		try {
			if (Noah.mOnBannerViewListener == null) Noah.setOnBannerViewListener((OnBannerViewListener)context);
		} catch (ClassCastException e) {
			// オプション扱いなので実行時エラーを吐かないようにする必要があるが、Unityのときにもログ出力を行うとデバッグモードが必ず必要。
			if (network.getAppType() == TYPE_UNITY) {
				Logger.w(true, "Activity does not implement Application or OnBannerViewListener.");
			}
		}

		try {
			if(Noah.mOnDeletedListener == null) Noah.setOnDeletedListener((OnDeletedListener)context);
		} catch (ClassCastException e) {
			// OnDeletedListenerはオプション扱い
			Logger.w(true, "Activity does not implement Application or OnDeletedListener.");
		}

		try {
			if(Noah.mOnGetPointListener == null) Noah.setOnGetPointListener((OnGetPointListener)context);
		} catch (ClassCastException e) {
			// OnGetPointListenerはオプション扱い
			Logger.w(false, "Activity does not implement Application or OnGetPointListener.");
		}

		try {
			if(Noah.mOnGUIDListener == null) Noah.setOnGUIDListener((OnGUIDListener)context);
		} catch (ClassCastException e) {
			// OnGUIDListenerはオプション扱い
			Logger.w(true, "Activity does not implement Application or OnGUIDListener.");
		}

		try {
			if(Noah.mOnPurchasedListener == null) Noah.setOnPurchasedListener((OnPurchasedListener)context);
		} catch(ClassCastException e) {
			// OnPurchasedListenerはオプション扱い
			Logger.w(false, "Activity does not implement Application or OnPurchasedListener.");
		}

		try {
			if(Noah.mOnReviewListener == null) Noah.setOnReviewListener((OnReviewListener)context);
		} catch(ClassCastException e) {
			// OnReviewListenerはオプション扱い
			Logger.w(true, "Activity does not implement Application or OnReviewListener.");
		}

		try {
			if(Noah.mOnRewardViewListener == null) Noah.setOnRewardViewListener((OnRewardViewListener)context);
		} catch(ClassCastException e) {
			// OnRewardViewListenerはオプション扱い
			Logger.w(true, "Activity does not impelemnt Application or OnRewardViewListener.");
		}

		try {
			if(Noah.mOnUsePointListener == null) Noah.setOnUsePointListener((OnUsePointListener)context);
		} catch(ClassCastException e) {
			// OnUsePointListenerはオプション扱い
			Logger.w(false, "Activity does not implement Application or OnUsePointListener.");
		}
	}

	/**
	 * コールバックメッセージのハンドラークラス
	 */
	static class NoahCallbackHandler extends Handler {
		/**
		 * These codes are also indexes into WHAT, and onFailure uses that table to name the failed
		 * call in the log.
		 */
		static final int IS_CONNECT = 1;
		static final int IS_COMMIT = 2;
		static final int IS_15MINUTES = 3;
		static final int IS_BANNER = 4;
		static final int IS_BANNER_VIEW = 5;
		static final int IS_DELETE = 6;
		static final int IS_GET_POINT = 7;
		static final int IS_GUID = 8;
		static final int IS_PURCHASED = 9;
		static final int IS_REVIEW = 10;
		static final int IS_REWARD_VIEW = 11;
		static final int IS_USE_POINT = 12;
		static final int IS_REFRESH = 13;

		/**
		 * what() falls back to the number itself for out-of-range codes. what(5) gives
		 * "getBannerView()" and what(20) gives "20"; a negative index is also caught as out of
		 * bounds.
		 */
		static final String[] WHAT = { "Unknown", "connect()", "commit()", "on15minutes()", "getBanner()", "getBannerView()", "delete()", "getPoint()", "setGUID()", "purchased", "review", "rewardView()", "usePoint()", "refresh()" };

		public static final String what(int what) {
			try {
				return WHAT[what];
			} catch (IndexOutOfBoundsException e) {
				return String.valueOf(what);
			}
		}

		/**
		 * Runs on the Looper of the thread that created the handler. It is the single place where
		 * results from all workers change session state and reach listeners.
		 */
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			// OnConnectedListener
			if (msg.what == IS_CONNECT) {
				// Cleared for every IS_CONNECT, so a new connect() can start even when no listener
				// exists.
				Noah.mIsConnecting = false;
				// All session setup below, including setting mIsConnected, happens only when an
				// OnConnectedListener is set. Without one, the connect never counts as connected.
				if (Noah.mOnConnectedListener != null) {
					Bundle data = msg.getData();

					// 各種許可情報の取得
					Noah.mNoahBannerView.setAllowDisplay(msg.getData().getBoolean(KEY_BANNER_FLAG));
					// getInt gives 0 when the key is absent.
					Noah.mRewardManager.setNumReward(data.getInt(KEY_NEW_REWARD_NUM));
					Noah.mRewardManager.setAllowDisplay(data.getBoolean(KEY_REWARD_INFO_FLAG));
					if (data.containsKey(KEY_NEW_REWARD_STR)) {
						Noah.mRewardManager.setText(data.getString(KEY_NEW_REWARD_STR));
					}
					// A missing bannerwall_flag defaults to true, so the wall is allowed unless
					// the server says otherwise.
					Noah.mBannerWallFlag = data.getBoolean(KEY_BANNERWALL_FLAG, true);
					// The token becomes null when the connect response lacked check_token.
					Noah.mIDCheckToken = data.getString(KEY_CHECK_TOKEN, null);

					// The dialog from an earlier connect is closed and dropped here, whether or not
					// this response brings new dialogs.
					if (Noah.mAlertDialog != null) {
						Noah.mAlertDialog.close(true);
					}
					Noah.mAlertDialog = null;
					if (data.containsKey(KEY_DIALOGS)) {
						// The serializable array from the worker is cast back and shown right
						// away. This happens even when the connect itself failed later in the same
						// response handling.
						Noah.mAlertDialog = new NoahAlertDialog(Noah.mContext, (NoahAlertInfoImpl[])data.getSerializable(KEY_DIALOGS));
						Noah.mAlertDialog.show();
					}

					// The state changes and the commit below happen only for STATUS_SUCCESS, but
					// the listener is called for every status.
					int status = data.getInt("result");

					if (status == Noah.STATUS_SUCCESS) {
						Noah.mIsConnected = true;
						Noah.setLastErrorMessage(null);
						// The connected flag is already true at this point, so the deferred commit
						// passes its own connection check.
						if (data.containsKey(Noah.KEY_ACTION_ID)) {
							// インアプリ決済のトランザクション処理本体
							Noah.commit(data.getString(Noah.KEY_ACTION_ID));
						}
					}
					Noah.mOnConnectedListener.onConnect(status);
				} else {
					Logger.e("OnConnectedListener is null. No callback method is found.");
				}
			}

			// OnCommittedListener
			else if (msg.what == IS_COMMIT) {
				if (Noah.mOnCommittedListener != null) {
					// Gets FAILURE with a null action id when the commit failed through onFailure.
					Noah.mOnCommittedListener.onCommit(msg.getData().getInt("result"), msg.getData().getString(KEY_ACTION_ID));
				} else {
					Logger.e("OnCommittedListener is null. No callback method is found.");
				}

				// エラーメッセージの削除
				int status = msg.getData().getInt("result");
				// COMMIT_OVER means the transaction was already committed, so it clears the error
				// as well, the same as a success.
				if (status == Noah.STATUS_SUCCESS || status == Noah.COMMIT_OVER) {
					Noah.setLastErrorMessage(null);
				}
			}

			// On15minutesListenrer
			else if (msg.what == IS_15MINUTES) {
				if (Noah.mOn15minutesListener != null) {
					Noah.mOn15minutesListener.on15minutes();
				} else {
					Logger.e("On15MinutesListener is null. No callback method is found.");
				}
			}

			// OnBannerListener
			else if (msg.what == IS_BANNER) {
				// Late results are discarded after onPause() nulled the view, and refresh results
				// are discarded while the view is detached. UNCONNECTED is still delivered,
				// because in that case the view may be null.
				int status = msg.getData().getInt("result");
				// 停止されておらず、終了済みまたはrefresh中で表示されていない場合は何もしない
				if (status != STATUS_UNCONNECTED && (Noah.mNoahBannerView == null
						|| Noah.mNoahBannerView.isRefresh() && !Noah.mNoahBannerView.isAttachedToWindow())) {
					return;
				}

				if (Noah.mOnBannerListener != null) {
					if (status == Noah.STATUS_SUCCESS) {
						attachGetBannerResult(msg.getData());
						// A same-size request only confirms the banner already shown. Otherwise a
						// refresh swaps the content and reports STATUS_CHANGE (904), and a first
						// load attaches the view and reports SUCCESS.
						if (msg.getData().getBoolean("isShowing")) {
							Noah.mOnBannerListener.onBanner(Noah.STATUS_SUCCESS);
						} else if (Noah.mNoahBannerView.isRefresh()) {
							Noah.mNoahBannerView.refreshBanner();
							Noah.mOnBannerListener.onBanner(Noah.STATUS_CHANGE);
						} else {
							Noah.mNoahBannerView.attachBanner();
							Noah.mOnBannerListener.onBanner(Noah.STATUS_SUCCESS);
						}
						// エラーメッセージの削除
						Noah.setLastErrorMessage(null);
					} else {
						Noah.mOnBannerListener.onBanner(status);
						// On FAILURE the banner is closed: with its effect during a refresh, and
						// at once on a first load.
						if (status == Noah.STATUS_FAILURE) {
							if (Noah.mNoahBannerView.isRefresh()) {
								Noah.mNoahBannerView.closeBannerWithEffect();
							} else {
								Noah.mNoahBannerView.closeBanner();
							}
						}
					}
				} else {
					Logger.e("OnBannerListener is null. No callback method is found.");
				}
			}
			
			// OnBannerViewListener
			else if (msg.what == IS_BANNER_VIEW) {
				// Uses the same filter as IS_BANNER, but never attaches the view. On success the
				// view is passed to the listener, and the caller places it.
				int status = msg.getData().getInt("result");
				// 停止されておらず、終了済みまたはrefresh中で表示されていない場合は何もしない
				if (status != STATUS_UNCONNECTED && (Noah.mNoahBannerView == null
						|| Noah.mNoahBannerView.isRefresh() && !Noah.mNoahBannerView.isAttachedToWindow())) {
					return;
				}

				if (Noah.mOnBannerViewListener != null) {
					if (status == Noah.STATUS_SUCCESS) {
						attachGetBannerResult(msg.getData());
						// For a refresh the listener is told STATUS_CHANGE before refreshBanner
						// runs, which is the reverse of the IS_BANNER order.
						if (!msg.getData().getBoolean("isShowing") && Noah.mNoahBannerView.isRefresh()) {
							Noah.mOnBannerViewListener.onBannerView(Noah.STATUS_CHANGE, Noah.mNoahBannerView);
							Noah.mNoahBannerView.refreshBanner();
						} else {
							Noah.mOnBannerViewListener.onBannerView(status, Noah.mNoahBannerView);
						}
						// erase error message
						Noah.setLastErrorMessage(null);
					} else {
						Noah.mOnBannerViewListener.onBannerView(status, null);
						if (status == Noah.STATUS_FAILURE) {
							if (Noah.mNoahBannerView.isRefresh()) {
								Noah.mNoahBannerView.closeBannerWithEffect();
							} else {
								Noah.mNoahBannerView.closeBanner();
							}
						}
					}
				} else {
					Logger.e("OnBannerViewListener is null. No callback method is found.");
				}
			}

			// OnRewardViewListener
			else if (msg.what == IS_REWARD_VIEW) {
				if (Noah.mOnRewardViewListener != null) {
					int status = msg.getData().getInt("result");
					if (status == Noah.STATUS_SUCCESS) {
						// The reward view is built here on the handler's thread, from the count
						// and text stored at connect.
						Noah.mOnRewardViewListener.onRewardView(status, Noah.mRewardManager.getRewardView(Noah.mContext));
						// エラーメッセージの削除
						Noah.setLastErrorMessage(null);
					} else {
						Noah.mOnRewardViewListener.onRewardView(status, null);
					}
				} else {
					Logger.e("OnRewardViewListner is null. No callback method is found.");
				}
			}

			// OnGetPointListener
			else if (msg.what == IS_GET_POINT) {
				if (Noah.mOnGetPointListener != null) {
					int status = msg.getData().getInt("result");
					if (status == Noah.STATUS_SUCCESS) {
						// The point value is passed only on SUCCESS, and 0 otherwise.
						Noah.mOnGetPointListener.onGetPoint((status), msg.getData().getInt("point"));
					} else {
						Noah.mOnGetPointListener.onGetPoint((status), 0);
					}
				} else {
					Logger.e("OnGetPointListener is null. No callback method is found.");
				}
			}

			// OnPurchasedListener
			else if (msg.what == IS_PURCHASED) {
				if (Noah.mOnPurchasedListener != null) {
					int status = msg.getData().getInt("result");
					if (status == Noah.STATUS_SUCCESS) {
						Noah.mOnPurchasedListener.onPurchased(status, msg.getData().getStringArrayList("list"));
					} else {
						Noah.mOnPurchasedListener.onPurchased((status), null);
					}
				} else {
					Logger.e("OnGetPurchasedListener is null. No callback method is found.");
				}
			}

			// OnDeletedListener
			else if (msg.what == IS_DELETE) {
				if (Noah.mOnDeletedListener != null) {
					int status = msg.getData().getInt("result");
					if (status == Noah.STATUS_SUCCESS) {
						// A successful delete ends the session here, so connect() must run again
						// before other calls work.
						Noah.mIsConnected = false;
						NoahID.getInstance(Noah.mContext).setNoahId("0");
						// エラーメッセージの削除
						Noah.setLastErrorMessage(null);
					}
					Noah.mOnDeletedListener.onDelete((status));
				} else {
					Logger.e("OnDeletedListener is null. No callback method is found.");
				}
			}

			// OnReviewListener
			else if (msg.what == IS_REVIEW) {
				if (Noah.mOnReviewListener != null) {
					int status = msg.getData().getInt("result");
					if (status == Noah.STATUS_SUCCESS) {
						// ダイアログを表示
						Dialog dialog = NoahReview.getInstance(Noah.mContext).createDialog();
						// createDialog returning null turns a SUCCESS into FAILURE for the caller,
						// and no dialog is shown.
						if (dialog == null) {
							Noah.mOnReviewListener.onReview(FAILURE);
						} else {
							Noah.mOnReviewListener.onReview(status);
							dialog.show();
						}
						// エラーメッセージの削除
						Noah.setLastErrorMessage(null);
					} else {
						Noah.mOnReviewListener.onReview(status);
					}
				} else {
					Logger.e("OnReviewListener is null. No callback method is found.");
				}
			}

			// OnUsePointListener
			else if (msg.what == IS_USE_POINT) {
				if (Noah.mOnUsePointListener != null) {
					Bundle data = msg.getData();
					// balance is 0 unless the server returned one under status 200 or 400.
					Noah.mOnUsePointListener.onUsedPoint((data.getInt("result")), data.getInt("balance"));
				} else {
					Logger.e("OnUsePointListener is null. No callback method is found.");
				}
			}

			// OnGUIDListener
			else if (msg.what == IS_GUID) {
				if (Noah.mOnGUIDListener != null) {
					Noah.mOnGUIDListener.onGUID((msg.getData().getInt("result")));
				} else {
					Logger.e("OnGUIDListener is null. No callback method is found.");
				}
			}
			//refresh
			else if(msg.what == IS_REFRESH){
				// Viewの書き換えのことを考えてUIスレッドでここに通ってきます
				Noah.createBanner(mNoahBannerView.getTrackingTag(),mNoahBannerView.getSdkApiType(),mNoahBannerView.getSize());
			}
		}

		/**
		 * Copies the fetch result onto the shared view. It also stores size, type and tag, which a
		 * later IS_REFRESH reuses.
		 */
		private void attachGetBannerResult(Bundle data) {
			// A same-size request brings no ad, so the banner keeps what it has.
			if (data.getBoolean("isShowing")) return;
			// 各種動作に必要なパラメータをセット
			Noah.mNoahBannerView.setRefreshRate(data.getInt(Noah.KEY_DISPLAY_TIME));
			Noah.mNoahBannerView.setDisplayType(data.getString(Noah.KEY_DISPLAY_TYPE));
			Noah.mNoahBannerView.setLinkUrl(data.getString(Noah.KEY_LINK_URL));
			Noah.mNoahBannerView.setActionUrl(data.getString(Noah.KEY_ACTION_URL));
			Noah.mNoahBannerView.setInfoText(data.getString(Noah.KEY_INFO_TEXT));
			Noah.mNoahBannerView.setSdkApiType(data.getInt(Noah.KEY_API_TYPE));
			Noah.mNoahBannerView.setSize(data.getInt(KEY_BANNER_SIZE));
			Noah.mNoahBannerView.setTrackingTag(data.getString(Noah.KEY_TRACKING_TAG));

			// A fetch fills only one of the two keys: an image URL for HTML banners, a Bitmap for
			// the others.
			if (data.containsKey(Noah.KEY_IMAGE_URL)) {
				Noah.mNoahBannerView.setImageUrl(data.getString(Noah.KEY_IMAGE_URL));
			}
			if (data.containsKey(Noah.KEY_IMAGE)) {
				Noah.mNoahBannerView.setImage(data.getParcelable(Noah.KEY_IMAGE));
			}
		}
	}

	/**
	 * エラー情報を受け取るための関数
	 */
	private static final void onFailure(Message msg) {
		// Replaces any data already in the message with a new bundle holding only FAILURE (901,
		// equal to STATUS_FAILURE). Earlier keys such as the action id or balance are lost.
		// Nothing is sent once onPause() has nulled the handler.
		Logger.e(false, "Message.what:" + NoahCallbackHandler.what(msg.what) + " is failed.");
		Bundle data = new Bundle();
		data.putInt("result", Noah.FAILURE);
		msg.setData(data);

		if (Noah.mCallbackHandler != null) {
			Noah.mCallbackHandler.sendMessage(msg);
		}
	}

	/**
	 * Lets one class implement every listener at once. castListenerInterface then finds each
	 * interface through its own cast.
	 */
	@Deprecated
	public interface Application
		extends OnConnectedListener, OnCommittedListener, On15minutesListener,
		OnBannerListener, OnBannerViewListener, OnDeletedListener, OnGetPointListener,
		OnGUIDListener, OnPurchasedListener, OnReviewListener, OnRewardViewListener,
		OnUsePointListener{}

	/** Noahのサーバーに接続された後に呼ばれるリスナー */
	public static interface OnConnectedListener {
		/**
		 * result is STATUS_SUCCESS or FAILURE.
		 */
		public void onConnect(int result);
	}

	/** 購入完了後、アプリ起動完了後に呼ばれるリスナー */
	public static interface OnCommittedListener {
		/**
		 * result is UNCONNECTED, SUCCESS, COMMIT_OVER or FAILURE.
		 */
		public void onCommit(int result, String actionId);
	}

	/** バナー広告を取得後に呼ばれるリスナー */
	public static interface OnBannerListener {
		/**
		 * result is SUCCESS, STATUS_CHANGE after a refresh, UNCONNECTED or FAILURE.
		 */
		public void onBanner(int result);
	}

	public static interface OnBannerViewListener {
		/**
		 * result_view is the shared banner view on success or change, and null for every other
		 * result.
		 */
		public void onBannerView(int result, View result_view);
	}

	/** 15分経過後に呼ばれるリスナー */
	public static interface On15minutesListener {
		/**
		 * Called once per connect, after the delay from and_refund_time.
		 */
		public void on15minutes();
	}

	/** ユーザー削除後に呼ばれるリスナー */
	public static interface OnDeletedListener {
		/**
		 * SUCCESS also ends the session and resets the stored id to "0".
		 */
		public void onDelete(int result);
	}

	/** ポイント取得後に呼ばれるリスナー */
	@Deprecated
	public static interface OnGetPointListener {
		public void onGetPoint(int result, int point);
	}

	/** GUID（ユーザーを一意にするid)発行後に呼ばれるリスナー */
	public static interface OnGUIDListener {
		/**
		 * result is UNCONNECTED, SUCCESS or FAILURE.
		 */
		public void onGUID(int result);
	}

	/** サーバー側で購入したアイテムを取得後に呼ばれるリスナー */
	@Deprecated
	public static interface OnPurchasedListener {
		/**
		 * list is null unless result is SUCCESS.
		 */
		public void onPurchased(int result, List<String> list);
	}

	/** 評価依頼の準備完了後に呼ばれるリスナー */
	public static interface OnReviewListener {
		/**
		 * SUCCESS arrives just before the dialog is shown.
		 */
		public void onReview(int result);
	}

	/** リワードメッセージを取得後に呼ばれるリスナー */
	public static interface OnRewardViewListener {
		/**
		 * view is null unless result is SUCCESS.
		 */
		public void onRewardView(int result, View view);
	}

	/** ポイント消費を試みた後に呼ばれるリスナー */
	@Deprecated
	public static interface OnUsePointListener {
		/**
		 * balance comes from the server on SUCCESS and LACK_OF_POINT, and is 0 for the other
		 * results.
		 */
		public void onUsedPoint(int result, int balance);
	}

	// 接続パラメータの検証
	private static boolean isValid() {
		// Every check runs, and none stops at the first problem, so all invalid arguments are
		// logged in one pass.
		boolean isValid = true;
		// アプリケーションのコンテクストを指定されたか確認
		if (Noah.mContext == null) {
			Logger.e("Application context is null");
			isValid = false;
		}
		// アプリケーションのIDが正しく指定されたか確認
		if (Noah.mAppId == null || Noah.mAppId.equals("")) {
			Logger.e("APP_ID is not set");
			isValid = false;
		}
		// アプリケーションのシークレットキーが正しく指定されたか確認
		if (Noah.mSecretKey == null || Noah.mSecretKey.equals("")) {
			Logger.e("SECRET_KEY is not set");
			isValid = false;
		}
		// Devices with an SDK_INT below 7 are refused.
		if (Build.VERSION.SDK_INT < 7) {
			Logger.e("Android SDK Version must be more than 7 (Android 2.1)");
			isValid = false;
		}
		return isValid;
	}

	/**
	 * デバイス情報を解析
	 * @return true タブレット、 false タブレット以外
	 */
	private static boolean isTabletDevice() {
		// Requires both an XLARGE screen layout and one of the listed densities. For example, an
		// XLARGE screen at 480 dpi is not treated as a tablet.
		boolean isLargeScreen = (Noah.mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		if (isLargeScreen) {
			DisplayMetrics displayMetrics = Noah.mContext.getResources().getDisplayMetrics();
			if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || // 160
				displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH || // 240
				displayMetrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT || // 160
				displayMetrics.densityDpi == DisplayMetrics.DENSITY_TV || // 213
				displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH // 320
			) {
				return true;
			}
		}
		return false;
	}

	private static void setLastErrorMessage(String errorMsg) {
		// Each failure overwrites the message, so only the most recent error survives.
		Noah.mConnectErrorMsg = errorMsg;
	}

	/**
	 * Returns null once any later call succeeds, because success paths clear the message.
	 */
	public static String getLastErrorMessage() {
		return Noah.mConnectErrorMsg;
	}
}
