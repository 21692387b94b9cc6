/*
 * Builds signed GET requests for the SDK's server endpoints and sends them. Every request method
 * starts from the sorted map that initParams returns, which holds the common OAuth and locale
 * fields. It then adds the fields for its endpoint, usually the UID from NoahID, signs the map
 * with createOauthSignature using the same host and path, and passes the map and signature to
 * Http.get. getOfferUrl and getShopUrl instead return a URL with the signature appended. All
 * configuration lives in static fields that the constructor, getInstance and the setters fill, so
 * the app id and secret key must be set before any request is signed.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.WebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

/**
 * A singleton, but its state is static: every instance method reads and writes the same
 * class-level fields.
 */
class NoahNetwork {
 
	/**
	 * Created by whichever getInstance overload runs first and set back to null by clear, after
	 * which the next getInstance builds a new instance and re-reads the device fields and user
	 * agent.
	 */
	private static NoahNetwork INSTANCE = null;
	
	//パラメータキー定数
	private static final String KEY_CONSUMER_KEY = "oauth_consumer_key";	
	private static final String KEY_NONCE = "oauth_nonce";
	private static final String KEY_SIGNATURE_METHOD = "oauth_signature_method";	
	private static final String KEY_OAUTH_SIGNATURE = "oauth_signature";	
	private static final String KEY_TIMESTAMP = "oauth_timestamp";
	private static final String KEY_VERSION = "oauth_version";
	private static final String KEY_UID = "uid";
	private static final String KEY_GUID = "guid";
	//spend に必要
	private static final String KEY_AMOUNT = "amount";

	private static final String KEY_NOAH_VERSION = "ver";
	private static final String KEY_NOAH_ID = "noahid";
	//バナー取得APIに必要
	private static final String KEY_SIZE = "size";
	//checkDeviceに必要
	private static final String KEY_SUPPORT_SDK = "support_sdk";
	
	//commitに必要
	private static final String KEY_ACTION_ID = "action_id";
	
	//connで使用
	private static final String KEY_ADID = "adid";
	
	/**
	 * connect fills this with the old UID when NoahID.usesOldUID() is true, and with an empty
	 * string otherwise.
	 */
	private static final String KEY_DID = "did";
	
	private static final String KEY_COUNTRY_ISO = "country_iso";
	private static final String KEY_SIM_OP_NAME = "sim_op_name";
	private static final String KEY_BRAND = "brand";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_PRODUCT = "product";
	private static final String KEY_RELEASE_VERSION = "release_ver";
	/**
	 * connectSetDevice sends Build.MODEL under this key, while connectCheckDevice sends the cached
	 * model under "device".
	 */
	private static final String KEY_MODEL = "model2";
	private static final String KEY_OS_VERSION = "os_ver";
	private static final String KEY_APP_VERSION = "app_ver";
	private static final String KEY_DEBUG_MODE = "debug_mode";
	private static final String KEY_LANGUAGE = "lang";
	private static final String KEY_TIMEZONE = "timezone";

	private static final String KEY_ORIENTATION = "orientation";
	/**
	 * Sent only by getBannerWall, and only when the cursor is nonzero.
	 */
	private static final String KEY_NEXT_CURSOR = "cursor";
	private static final String KEY_TRACKING_TAG = "tracking_tag";
	private static final String KEY_DIALOG_ID = "dialog_id";
	private static final String KEY_DIALOG_VER = "dialog_ver";
	private static final String KEY_USER_SELECTED = "user_selected";
	
	//パラメータ値定数
	private static final String VALUE_SIGNATURE_METHOD = "HMAC-SHA1";
	/**
	 * Sent as oauth_version on every request through initParams.
	 */
	private static final String VALUE_METHOD_VERSION = "1.0";
	
	//ユーザーエージェント
	private static String mUserAgent = null;
	
	//API定数
	private static final String API_CONNECT = "/connect";
	private static final String API_SET_GUID = "/connect/setguid";
	private static final String API_SET_DEVICE = "/connect/setdevice";
	private static final String API_CONNECT_COMMIT = "/connect/commit";
	private static final String API_CONNECT_DELETE = "/connect/delete";
	private static final String API_CONNECT_CHECKDEVICE = "/connect/checkdevice";
	private static final String API_CONNECT_STATUS = "/connect/status";
	private static final String API_CONNECT_ADIDPOPUP = "/connect/adidpopup";
	private static final String API_BANNER_GETBANNER = "/banner/getbanner";
	private static final String API_BANNER_WALL = "/banner/getbannerwall";
	private static final String API_OFFER_SHOWOFFER = "/offer/showoffer";
	private static final String API_REVIEW = "/review";
	private static final String API_POINTS_GETPOINTS = "/points/getpoints";
	private static final String API_POINTS_SPEND = "/points/spend";
	private static final String API_SHOP_SHOWITEMS = "/shop/showitems";
	private static final String API_SHOP_GETPURCHASED = "/shop/getpurchased";
	private static final String API_CONFIRM = "/confirm";
	
	/**
	 * Used twice for each request, as the prefix of the request URL and inside the signature base
	 * string, so a setHost call affects both for every later request.
	 */
	private static String mHost = Config.HOST;
	
	private static Context mContext = null;
	private static String mAppId = null;
	/**
	 * The HMAC key used by createOauthSignature; it stays unset when only the one-argument
	 * getInstance has run and setSecretKey has not been called.
	 */
	private static String mSecretKey = null;
	private static int mAppType = 0;
	/**
	 * The app's versionName, or "0" when the package lookup fails; initParams sends it as app_ver.
	 */
	private static String mAppVersion = null;
	private static boolean mIsDebugMode = false;
	/**
	 * Cached once in the constructor and sent by connectCheckDevice; connectSetDevice reads Build
	 * directly instead.
	 */
	private static String mDeviceName = null;
	private static String mOsVersion = null;

	/**
	 * Runs only when getInstance finds no instance, and fills the device fields and user agent
	 * that every later request reuses.
	 */
	private NoahNetwork(Context context) {
		mContext = context;
		mDeviceName = Build.MODEL;
		mOsVersion = Build.VERSION.RELEASE;
		// A temporary WebView supplies the default web user-agent string, which is then passed to
		// every Http.get call.
		WebView webView = new WebView(context);
		mUserAgent = webView.getSettings().getUserAgentString();
		
		try {
			String packageName = context.getPackageName();
			// The package's own versionName; if the package is not found, the catch logs the error
			// and stores "0" so initParams never sends a missing version.
			mAppVersion = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(false, e.getMessage(), e);
			mAppVersion = "0";
		}
	}
	
	/**
	 * Stores appId, secretKey and appType only when this call creates the instance. If the
	 * instance already exists, for example from the one-argument overload, these arguments are
	 * ignored and the setters must be used instead.
	 */
	public static synchronized NoahNetwork getInstance(Context context, String appId, String secretKey, int appType) {
		if(INSTANCE == null) {
			INSTANCE = new NoahNetwork(context);
			mAppId = appId;
			mSecretKey = secretKey;
			mAppType = appType;
		}
		return INSTANCE;
	}
	
	/**
	 * Sets no credentials. If this creates the instance, mAppId and mSecretKey keep whatever
	 * static values they already hold, null at first.
	 */
	public static synchronized NoahNetwork getInstance(Context context) {
		if(INSTANCE == null) {
			INSTANCE = new NoahNetwork(context);
		}
		return INSTANCE;
	}
	
	/**
	 * Resets the singleton and most configuration. mHost, mAppType, mIsDebugMode and mUserAgent
	 * keep their values into the next instance.
	 */
	public void clear() {
		INSTANCE = null;
		mContext = null;
		mAppId = null;
		mSecretKey = null;
		mAppVersion = null;
		mDeviceName = null;
		mOsVersion = null;
	}
	
	/**
	 * Only requests built after this call use the new host, in both the URL and the signature.
	 */
	public void setHost(String host) {
		Logger.v(false, "Changing host from " + mHost + " to " + host);
		mHost = host;
	}
	
	public String getHost() {
		return mHost;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}
	
	public String getAppId() {
		return mAppId;
	}
	
	public void setSecretKey(String secretKey) {
		mSecretKey = secretKey;
	}
	
	public String getSecretKey() {
		return mSecretKey;
	}
	
	public void setAppType(int appType) {
		mAppType = appType;
	}
	
	public int getAppType() {
		return mAppType;
	}
	
	public String getUserAgent() {
		return mUserAgent;
	}
	
	public void setDebugMode(boolean isDebugMode) {
		mIsDebugMode = isDebugMode;
	}
	
	public boolean isDebugMode() {
		return mIsDebugMode;
	}
	
	
	
	/**
	 * Sends the current UID under both uid and adid, together with the noah id. getUID(false) uses
	 * only an advertising ID NoahID has already cached, so the UID may be empty.
	 */
	public HttpResponse connect() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, ClientProtocolException, IOException, InvalidKeyException {
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		// getUID can return null when the Android ID is unavailable; the empty string keeps the
		// map value non-null.
		if(uid == null) {
			uid = "";
		}
		
		String adId = uid;
		String did = "";
		// did stays empty unless the app has enabled the old UID through NoahID.setUsesOldUID.
		if(NoahID.getInstance(mContext).usesOldUID()) {
			did = NoahID.getInstance(mContext).getOldUID();
		}
		
		oauthParams.put(KEY_UID, uid);
		oauthParams.put(KEY_ADID, adId);
		oauthParams.put(KEY_DID, did);
		
		// NoahID returns "0" when no noah id is stored, or once right after the advertising ID has
		// changed.
		String noahId = NoahID.getInstance(mContext).getNoahId();
		oauthParams.put(KEY_NOAH_ID, noahId);
		
		// The signature covers exactly this map, so a parameter added after signing would make the
		// server's recomputed signature differ.
		String oauthSignature = createOauthSignature(API_CONNECT, oauthParams);
		String url = mHost + API_CONNECT;
		
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}

	/**
	 * Reports carrier and build details read at call time: the network country ISO and SIM
	 * operator name from TelephonyManager, and the brand, device, product, release and model from
	 * Build.
	 */
	public HttpResponse connectSetDevice() throws ClientProtocolException, IOException, NoSuchAlgorithmException, InvalidKeyException {
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		oauthParams.put(KEY_UID, uid);

		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String networkCountryIso = telephonyManager.getNetworkCountryIso();
		oauthParams.put(KEY_COUNTRY_ISO, networkCountryIso);
		String simOpName = telephonyManager.getSimOperatorName();
		oauthParams.put(KEY_SIM_OP_NAME, simOpName);
		String brand = Build.BRAND;
		oauthParams.put(KEY_BRAND, brand);
		String device = Build.DEVICE;
		oauthParams.put(KEY_DEVICE, device);
		String product = Build.PRODUCT;
		oauthParams.put(KEY_PRODUCT, product);
		String releaseVersion = Build.VERSION.RELEASE;
		oauthParams.put(KEY_RELEASE_VERSION, releaseVersion);
		String model = Build.MODEL;
		oauthParams.put(KEY_MODEL, model);

		String oauthSignature = createOauthSignature(API_SET_DEVICE, oauthParams);
		String url = mHost + API_SET_DEVICE;
		
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}
	
	public HttpResponse connectCheckDevice() throws NoSuchAlgorithmException, ClientProtocolException, IOException, InvalidKeyException {
		Map<String, String> oauthParams = initParams();
		// This is the only request that passes true, which lets NoahID query the advertising ID
		// service. NoahID caches that result, so the getUID(false) calls in later requests can
		// return it.
		String uid = NoahID.getInstance(mContext).getUID(true);
		oauthParams.put(KEY_UID, uid);
		
		// An appType of 1 selects the alternate support_sdk value. Any other value, including the
		// default 0, reports "android".
		if(mAppType == 1) {
			oauthParams.put(KEY_SUPPORT_SDK, "android-unity");
		} else {
			oauthParams.put(KEY_SUPPORT_SDK, "android");
		}
		
		//端末情報
		oauthParams.put(KEY_DEVICE, mDeviceName);
		oauthParams.put(KEY_OS_VERSION, mOsVersion);
		
		String oauthSignature = createOauthSignature(API_CONNECT_CHECKDEVICE, oauthParams);
		String url = mHost + API_CONNECT_CHECKDEVICE;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}
	
	public HttpResponse connectStatus() throws PackageManager.NameNotFoundException, ClientProtocolException, IOException, NoSuchAlgorithmException, InvalidKeyException {
		Map<String, String> oauthParams = initParams();
		
		// Sent as the text "true" or "false".
		oauthParams.put(KEY_DEBUG_MODE, String.valueOf(mIsDebugMode));
		
		String oauthSignature = createOauthSignature(API_CONNECT_STATUS, oauthParams);
		String url = mHost + API_CONNECT_STATUS;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}
	
	/**
	 * Sends only the common initParams fields, with no UID.
	 */
	public HttpResponse connectAdIDPopup() throws PackageManager.NameNotFoundException, ClientProtocolException, IOException, NoSuchAlgorithmException, InvalidKeyException {
		Map<String, String> oauthParams = initParams();
		
		String oauthSignature = createOauthSignature(API_CONNECT_ADIDPOPUP, oauthParams);
		String url = mHost + API_CONNECT_ADIDPOPUP;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}

	
	/**
	 * Reports a completed action by its actionId, together with the current UID.
	 */
	public HttpResponse commit(String actionId) throws NoSuchAlgorithmException, ClientProtocolException, IOException, InvalidKeyException {
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		
		oauthParams.put(KEY_UID, uid);
		oauthParams.put(KEY_ACTION_ID, actionId);
		
		String oauthSignature = createOauthSignature(API_CONNECT_COMMIT, oauthParams);
		String url = mHost + API_CONNECT_COMMIT;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}

	public HttpResponse delete() throws NoSuchAlgorithmException, ClientProtocolException, IOException, InvalidKeyException {
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		
		oauthParams.put(KEY_UID, uid);
		
		String oauthSignature = createOauthSignature(API_CONNECT_DELETE, oauthParams);
		String url = mHost + API_CONNECT_DELETE;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}

	public HttpResponse getBanner(String size, String trackingTag)
		throws NoSuchAlgorithmException,
			ClientProtocolException,
			IOException,
			InvalidKeyException {
		// A null tag is replaced by an empty string so the map and the signed query never hold a
		// null value.
		if(trackingTag == null) {
			trackingTag = "";
		}
		
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		
		oauthParams.put(KEY_UID, uid);
		oauthParams.put(KEY_SIZE, size);
		oauthParams.put(KEY_TRACKING_TAG, trackingTag);
		
		String oauthSignature = createOauthSignature(API_BANNER_GETBANNER, oauthParams);
		String url = mHost + API_BANNER_GETBANNER;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}
	
	/**
	 * Returns a string which is navigated when shows offerWall.
	 * @param guid
	 * @param trackingTag
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public String getOfferUrl(String guid, String trackingTag) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
		// Makes no network call. It returns a signed URL built from the same map and host that
		// were signed, so the server can verify it when the URL is opened.
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		
		oauthParams.put(KEY_UID, uid);
		oauthParams.put(KEY_GUID, guid);
		oauthParams.put(KEY_TRACKING_TAG, trackingTag);
		
		String oauthSignature = createOauthSignature(API_OFFER_SHOWOFFER, oauthParams);
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(mHost);
		urlBuilder.append(API_OFFER_SHOWOFFER);
		urlBuilder.append("?");
		
		// Http.retrieveParams serializes the TreeMap in key order, the same form that
		// createOauthSignature encoded into the base string.
		urlBuilder.append(Http.retrieveParams(oauthParams));
		urlBuilder.append("&");
		urlBuilder.append(KEY_OAUTH_SIGNATURE);
		urlBuilder.append("=");
		// The signature is appended unchanged because createOauthSignature has already URL-encoded
		// it.
		urlBuilder.append(oauthSignature);
		String url = urlBuilder.toString();
		return url;
	}
	
	/**
	 * Returns a string which is navigated when shows shopWall.
	 * @param guid
	 * @param trackingTag
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public String getShopUrl(String guid, String trackingTag) throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
		// Works the same way as getOfferUrl, but signs and targets the shop items path.
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		
		oauthParams.put(KEY_UID, uid);
		oauthParams.put(KEY_GUID, guid);
		oauthParams.put(KEY_TRACKING_TAG, trackingTag);
		
		String oauthSignature = createOauthSignature(API_SHOP_SHOWITEMS, oauthParams);
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(mHost);
		urlBuilder.append(API_SHOP_SHOWITEMS);
		urlBuilder.append("?");
		
		urlBuilder.append(Http.retrieveParams(oauthParams));
		urlBuilder.append("&");
		urlBuilder.append(KEY_OAUTH_SIGNATURE);
		urlBuilder.append("=");
		urlBuilder.append(oauthSignature);
		String url = urlBuilder.toString();
		return url;
	}
	
	public HttpResponse getPoint() throws NoSuchAlgorithmException, ClientProtocolException, IOException, InvalidKeyException {
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		
		oauthParams.put(KEY_UID, uid);
		
		String oauthSignature = createOauthSignature(API_POINTS_GETPOINTS, oauthParams);
		String url = mHost + API_POINTS_GETPOINTS;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}
	
	/**
	 * The amount is sent as its decimal text: 150 becomes "150", and a negative amount keeps its
	 * minus sign.
	 */
	public HttpResponse usePoint(int amount) throws InvalidKeyException, NoSuchAlgorithmException, ClientProtocolException, IOException {
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		
		oauthParams.put(KEY_UID, uid);
		oauthParams.put(KEY_AMOUNT, String.valueOf(amount));
		
		String oauthSignature = createOauthSignature(API_POINTS_SPEND, oauthParams);
		String url = mHost + API_POINTS_SPEND;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}
	
	public HttpResponse getPurchased() throws NoSuchAlgorithmException, ClientProtocolException, IOException, InvalidKeyException {
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		
		oauthParams.put(KEY_UID, uid);
		
		String oauthSignature = createOauthSignature(API_SHOP_GETPURCHASED, oauthParams);
		String url = mHost + API_SHOP_GETPURCHASED;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}

	
	public HttpResponse review(String trackingTag)
			throws InvalidKeyException,
				NoSuchAlgorithmException,
				ClientProtocolException,
				IOException {
		if(trackingTag == null) {
			trackingTag = "";
		}
		
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		
		oauthParams.put(KEY_UID, uid);
		oauthParams.put(KEY_TRACKING_TAG, trackingTag);
		
		String oauthSignature = createOauthSignature(API_REVIEW, oauthParams);
		String url = mHost + API_REVIEW;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}
	
	public HttpResponse setGUID(String newGuid) throws NoSuchAlgorithmException, ClientProtocolException, IOException, InvalidKeyException {
		if(newGuid == null) {
			newGuid = "";
		}
		Map<String, String> oauthParams = initParams();
		String uid = NoahID.getInstance(mContext).getUID(false);
		
		oauthParams.put(KEY_UID, uid);
		oauthParams.put(KEY_GUID, newGuid);
		
		String oauthSignature = createOauthSignature(API_SET_GUID, oauthParams);
		String url = mHost + API_SET_GUID;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}
	
	/**
	 * The caller's tag is sent as uid in place of NoahID's UID. A cursor of 0 means the first page
	 * and leaves the cursor parameter out; a cursor of 42 adds cursor=42.
	 */
	public HttpResponse getBannerWall(String tag, String orientation, long cursor, String trackingTag)
		throws InvalidKeyException,
			NoSuchAlgorithmException,
			ClientProtocolException,
			IOException {
		if(trackingTag == null) {
			trackingTag = "";
		}
		
		Map<String, String> oauthParams = initParams();
		oauthParams.put(KEY_UID, tag);
		oauthParams.put(KEY_ORIENTATION, orientation);
		oauthParams.put(KEY_TRACKING_TAG, trackingTag);
		
		if(cursor != 0) {
			oauthParams.put(KEY_NEXT_CURSOR, String.valueOf(cursor));
		}
		
		String oauthSignature = createOauthSignature(API_BANNER_WALL, oauthParams);
		String url = mHost + API_BANNER_WALL;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}
	
	/**
	 * Sends the caller's tag as uid, the dialog id and version currently held by NoahOfferManager,
	 * and the user's selection as decimal text.
	 */
	public HttpResponse confirm(String tag, int selected )
				throws NoSuchAlgorithmException,
					ClientProtocolException,
					IOException,
					InvalidKeyException {
		Map<String, String> oauthParams = initParams();
		oauthParams.put(KEY_UID, tag);
		oauthParams.put(KEY_DIALOG_ID, NoahOfferManager.getInstance().getDialogId());
		oauthParams.put(KEY_DIALOG_VER, NoahOfferManager.getInstance().getDialogVer());
		oauthParams.put(KEY_USER_SELECTED, String.valueOf(selected));
		
		String oauthSignature = createOauthSignature(API_CONFIRM, oauthParams);
		String url = mHost + API_CONFIRM;
		HttpResponse httpResponse = Http.get(mUserAgent, url, oauthParams, oauthSignature);
		return httpResponse;
	}
	
	/**
	 * OAuth認証などに必要なパラメータの初期化
	 * 
	 * @return
	 */
	private static Map<String, String> initParams() {
		// Language and time zone are read each time, so a locale change shows up in the next
		// request.
		String language = Locale.getDefault().getLanguage();
		if(language == null) {
			language = "";
		}
		
		String timeZone = TimeZone.getDefault().getID();
		if(timeZone == null) {
			timeZone = "";
		}
		
		//TreeMapでソートしてくれる
		Map<String, String> oauthParams = new TreeMap<String, String>();
		oauthParams.put(KEY_CONSUMER_KEY, mAppId);
		oauthParams.put(KEY_SIGNATURE_METHOD, VALUE_SIGNATURE_METHOD);
		// The timestamp is in whole seconds: 1234567890123 ms becomes "1234567890".
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000L); 
		oauthParams.put(KEY_TIMESTAMP, timestamp);
		
		// A fresh random UUID makes the nonce unique per request, even for two requests made in
		// the same second.
		oauthParams.put(KEY_NONCE, String.valueOf(UUID.randomUUID()));
		
		oauthParams.put(KEY_VERSION, VALUE_METHOD_VERSION);
		oauthParams.put(KEY_NOAH_VERSION, "1.7.0");
		
		// Null after clear until a new instance runs the constructor again.
		oauthParams.put(KEY_APP_VERSION, mAppVersion);
		
		oauthParams.put(KEY_LANGUAGE, language);
		oauthParams.put(KEY_TIMEZONE, timeZone);
		return oauthParams;
	}
	
	/**
	 * OAuth認証のシグネチャ作成
	 * @param api
	 * @param oauthParams
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 */
	private static String createOauthSignature(String api,  Map<String, String> oauthParams) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
		// Builds the OAuth 1.0 base string "GET&" + encoded URL + "&" + encoded query, then signs
		// it with Encryption.hmacSha1 keyed by mSecretKey. The digest is Base64-encoded and then
		// URL-encoded, because Base64 can contain '+', '/' and '='.
		StringBuilder parseStringBuilder = new StringBuilder();
		parseStringBuilder.append("GET");
		parseStringBuilder.append("&");
		
		// The URL must match the one the request goes to, so it is built from the same mHost and
		// api path the callers use.
		parseStringBuilder.append(Http.urlEncode(mHost + api));
		parseStringBuilder.append("&");
		parseStringBuilder.append(Http.urlEncode(Http.retrieveParams(oauthParams)));
		
		// NO_WRAP keeps Base64 from adding line breaks, which would otherwise end up inside the
		// signature value. A 20-byte SHA-1 digest becomes 28 Base64 characters ending in one '='.
		String base64String = Base64.encodeToString(Encryption.hmacSha1(mSecretKey, parseStringBuilder.toString()), Base64.NO_WRAP);
		String oauthSignature = Http.urlEncode(base64String);
		return oauthSignature;
	}
}
