package jp.synotia.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Provides the IDs used by the SDK. The old type of ID is taken from the subscriber ID or the MAC address.
 * The new type of ID is taken from the advertising ID or the Android ID.
 */
class NoahID {

	/**
	 * Each of these three files holds the last seen value of its source ID, so the current value
	 * can be compared with it to detect a change.
	 */
	private static final String FILE_NAME_SUBSCRIBE_ID = "noah_sub_id.dat";
	private static final String FILE_NAME_MAC_ADDRESS = "noah_mac_add.dat";
	private static final String FILE_NAME_AD_ID = "noah_ad_id.dat";
	
	/**
	 * Only the _a file is ever written, by setNoahId. The _s and _m files are only read, as a
	 * fallback picked by mIsSubscriberId.
	 */
	private static final String FILE_NAME_NOAH_ID_SUB = "noah_id_s.dat";
	private static final String FILE_NAME_NOAH_ID_MAC = "noah_id_m.dat";
	private static final String FILE_NAME_NOAH_ID_AD = "noah_id_a.dat";
	/**
	 * Every raw ID goes through Encryption.encrypt with this key, so cached, saved and sent IDs
	 * are all in encrypted form. Changing the key changes every ID, and saved files would stop
	 * matching.
	 */
	private static final String ENCRYPTION_SECRET_KEY = "PLACEHOLDER_KEY0";
	
	/**
	 * These values may also arrive through setUidType. Any other value makes getUID return null.
	 */
	private static final int UID_TYPE_UNDEFINED = 0;
	private static final int UID_TYPE_ADID = 1;
	private static final int UID_TYPE_ANDROID_ID = 2;
	
	private static NoahID INSTANCE;

	private Context mContext;
	
	/**
	 * Defaults to true until getOldUID runs. It selects both the saved old-UID file and the noah
	 * ID fallback file.
	 */
	private boolean mIsSubscriberId = true;
	
	private String mUid = null;
	
	private String mAdId = null;
	private String mPrevAdId = null;
	
	private String mNoahId = null;
	
	private boolean mUsesOldUID = false;
	/**
	 * Set when the advertising ID differs from one saved earlier. The next getNoahId call consumes
	 * it.
	 */
	private boolean mNeedsResetNoahID = false;
	
	/*
	 * UID_TYPE_ADID uses the advertising ID, UID_TYPE_ANDROID_ID uses the Android ID.
	 */
	private int mUidType = UID_TYPE_UNDEFINED;
	
	private NoahID(Context context) {
		mContext = context;
	}
	
	/**
	 * Only the first caller's context is kept. Later contexts are ignored until clear().
	 */
	public static synchronized NoahID getInstance(Context context) {
		if(INSTANCE == null) {
			INSTANCE = new NoahID(context);
		}
		return INSTANCE;
	}
	
	/**
	 * Bypasses the manufacturer check in getUidType. Setting UNDEFINED lets the next getUidType
	 * call decide again.
	 */
	public void setUidType(int uidType) {
		mUidType = uidType;
	}
	
	/**
	 * Returns the UID type, deciding it once when undefined: Android ID on Amazon devices, advertising ID otherwise.
	 * @return
	 */
	public int getUidType() {
		// The decision is stored in mUidType, so the manufacturer is checked once per instance.
		if(mUidType == UID_TYPE_UNDEFINED) {
			if(Build.MANUFACTURER.equals("Amazon")) {
				mUidType = UID_TYPE_ANDROID_ID;
			} else {
				mUidType = UID_TYPE_ADID;
			}
		}
		Logger.d(false, "UID Type: " + mUidType);
		return mUidType;
	}
	
	/**
	 * needsFetched allows a blocking advertising ID lookup. With false, only an already cached ID
	 * is returned. In ADID mode a missing ID becomes "", while in Android ID mode null can come
	 * back.
	 */
	public String getUID(boolean needsFetched) {
		String uid = null;
		switch(getUidType()) {
		case UID_TYPE_ADID:
			uid = getAdvertisingId(needsFetched);
			if(uid == null) {
				uid = "";
			}
			break;
		case UID_TYPE_ANDROID_ID:
			uid = getAndroidId();
			break;
		case UID_TYPE_UNDEFINED:
		default:
			break;
		}
		return uid;
	}

	
	/*
	 * Old UID taken from the subscriber ID or the MAC address. Null if it doesn't match the saved one.
	 */
	public String getOldUID() {
		// The result is cached only when it matches the saved file. On a mismatch mUid is reset to
		// null, so every later call reads the device and the file again.
		if(mUid == null) {
			// The subscriber ID is preferred, and the MAC address is used only when there is none.
			// mIsSubscriberId must be set before getIdFromFile, which uses it to pick the file.
			mUid = getSubscriberId();
			mIsSubscriberId = true;
			if(mUid == null) {
				mIsSubscriberId = false;
				mUid = getMacAddress();
			}
		
			Logger.v(false, "old UID:" + mUid);
		
			if(mUid == null) {
				return null;
			}
		
			String idFromFile = getIdFromFile();
			// A different SIM or MAC than the saved one yields null rather than a new ID. On first
			// run getIdFromFile saves mUid and returns it, so that call always matches.
			if(!mUid.equals(idFromFile)) {
				mUid = null;
			}
		}
		return mUid;
	}
	
	/*
	 * Return android ID and its for the New UID just like advertising ID
	 */
	public String getAndroidId() {
		// Read and encrypted on every call, with no caching. Null when the setting is absent.
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId != null) {
			byte[] src = androidId.getBytes();
			byte[] key = ENCRYPTION_SECRET_KEY.getBytes();
			String encrypted = Encryption.encrypt(src, key);
			return encrypted;
		}
		return null;
	}
	
	
	public String getAdvertisingId(boolean needsFetched) {
		// Outside ADID mode this returns null without touching the service or the files.
		if(getUidType() != UID_TYPE_ADID) {
			return null;
		}
		if(mAdId == null) {
			if(!needsFetched) {
				return null;
			}
			String retrieved = getAdvertisingIdFromService();
			// A failed lookup leaves mAdId null, so a later call with needsFetched true tries
			// again.
			if(retrieved == null) {
				return null;
			}
			mAdId = retrieved;
		}
		
		if(mPrevAdId == null) {
			mPrevAdId = getAdIdFromFile();
		}
		
		// Example: saved "A", now "B" means the file gets "B" and a reset is flagged. With no
		// saved file, "A" is written without a reset, so the very first ID never resets the noah
		// ID.
		if(mAdId != null && !mAdId.equals(mPrevAdId)) {
			FileIO.writeToFile(mContext, FILE_NAME_AD_ID, mAdId);
			//Advertising ID changed
			//Reset noahId
			mNeedsResetNoahID = mPrevAdId != null;
			// After this both values are equal, so the write and the reset happen once per change.
			mPrevAdId = mAdId;
		}
		return mAdId;
	}
	
	//Google Advertising ID return as Adid
	/**
	 * returns advertisingId and used for new UID system.
	 * @return
	 */
	private String getAdvertisingIdFromService() {
		String result = null;
		try {
			// Loaded by reflection so the SDK also runs without the Play services library. A
			// missing class lands in the catch and yields null.
			Class<?> AdvertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			
			// This call blocks, and the library rejects it on the main thread.
			Object advertisingIdInfoObject = AdvertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, mContext);
			
			Object isLimitAdTrackingEnabledResult = advertisingIdInfoObject.getClass().getMethod("isLimitAdTrackingEnabled", (Class<?>[])null).invoke(advertisingIdInfoObject, (Object[])null);
			
			// The ID is used only when limit ad tracking is explicitly false. True, or a
			// non-Boolean result, gives null, the same as a failure.
			if(isLimitAdTrackingEnabledResult != null
				&& isLimitAdTrackingEnabledResult instanceof Boolean
				&& !((Boolean)isLimitAdTrackingEnabledResult).booleanValue()) {
				Object obj = advertisingIdInfoObject.getClass().getMethod("getId", (Class<?>[])null).invoke(advertisingIdInfoObject, (Object[])null);
				
				if(obj != null && obj instanceof String) {
					String str = (String)obj;
					result = Encryption.encrypt(str.getBytes(), ENCRYPTION_SECRET_KEY.getBytes());
				}
			}
		} catch (Exception ex) {
			Logger.e(false, "failed to getting advertising id", ex);
		}
		return result;
	}
	
	public void setNoahId(String newNoahId) {
		// Writes only the _a file, which getNoahId reads first from then on.
		FileIO.writeToFile(mContext, FILE_NAME_NOAH_ID_AD, newNoahId);
		mNoahId = newNoahId;
	}
	
	public String getNoahId() {
		// Returns "0" instead of the saved ID after an advertising ID change. The file still holds
		// the old value, but "0" stays cached in memory until setNoahId is called.
		if(mNeedsResetNoahID) {
			mNoahId = "0";
			mNeedsResetNoahID = false;
			return mNoahId;
		}
		// Load order is the _a file, then the old-UID file chosen by mIsSubscriberId, then "0"
		// meaning no ID yet.
		if(mNoahId == null) {
			mNoahId = FileIO.readFromFile(mContext, FILE_NAME_NOAH_ID_AD);
			if(mNoahId == null){
				mNoahId = FileIO.readFromFile(mContext, getNoahIdFileName());
				if(mNoahId == null) {
					mNoahId = "0";
				}
			}
		}
		return mNoahId;
	}
	
	/**
	 * return whether the old UID is the subscriber ID
	 * @return
	 */
	public boolean isSubscriberId() {
		return mIsSubscriberId;
	}
	
	/**
	 * return Subscriber ID
	 * @return
	 */
	private String getSubscriberId() {
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String id = tm.getSubscriberId();
		
		// An empty ID counts as none, so getOldUID falls back to the MAC address.
		if(id == null || id.equals("")) {
			return null;
		}
		byte[] src = id.getBytes();
		byte[] key = ENCRYPTION_SECRET_KEY.getBytes();
		String encrypted = Encryption.encrypt(src, key);
		
		return encrypted;
	}
	
	private String getMacAddress() {
		WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		String macAddress = info.getMacAddress();
		if(macAddress == null) {
			return null;
		}
		byte[] src = macAddress.getBytes();
		byte[] key = ENCRYPTION_SECRET_KEY.getBytes();
		String encrypted = Encryption.encrypt(src, key);
		return encrypted;
	}
	
	/*
	 * Reads the saved old UID, the subscriber ID from "noah_sub_id.dat" or the mac address from "noah_mac_add.dat".
	 * If nothing is saved yet, the current old UID is saved and returned.
	 */
	private String getIdFromFile() {
		String id = null;
		if(mIsSubscriberId) {
			id = FileIO.readFromFile(mContext, FILE_NAME_SUBSCRIBE_ID);
			Logger.v(false, "Saved subscriber id:" + id);
			// An empty or missing file stores the current value. The saved value is therefore the
			// first one ever seen.
			if(id == null || id.equals("")) {
				FileIO.writeToFile(mContext, FILE_NAME_SUBSCRIBE_ID, mUid);
				id = mUid;
			}
		} else {
			id = FileIO.readFromFile(mContext, FILE_NAME_MAC_ADDRESS);
			Logger.v(false, "Saved mac address:" + id);
			if(id == null || id.equals("")) {
				FileIO.writeToFile(mContext, FILE_NAME_MAC_ADDRESS, mUid);
				id = mUid;
			}
		}
		return id;
	}
	
	private String getAdIdFromFile() {
		String id = null;
		id = FileIO.readFromFile(mContext, FILE_NAME_AD_ID);
		Logger.v(false, "Saved advertising id:" + id);
		return id;
	}
	
	private String getNoahIdFileName() {
		String fileName = null;
		if(mIsSubscriberId) {
			fileName = FILE_NAME_NOAH_ID_SUB;
		} else {
			fileName = FILE_NAME_NOAH_ID_MAC;
		}
		return fileName;
	}
	
	public boolean usesOldUID() {
		return mUsesOldUID;
	}
	
	/**
	 * Sets whether this app uses the old UID. Stays false when READ_PHONE_STATE or ACCESS_WIFI_STATE is denied.
	 * @param usesOldUID
	 */
	public void setUsesOldUID(boolean usesOldUID) {
		if(usesOldUID) {
			int permissionReadPhoneState = mContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
			int permissionAccessWifiState = mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE);
			
			// -1 is PackageManager.PERMISSION_DENIED. Both permissions are required because the
			// old UID may come from either source.
			boolean hasUnknownPermission = (permissionReadPhoneState == -1) || (permissionAccessWifiState == -1);
			if(hasUnknownPermission) {
				usesOldUID = false;
				Logger.v(false, "Permission denied. Cannot use old uid.");
			}
		}
		mUsesOldUID = usesOldUID;
	}
	
	public static synchronized void clear() {
		// Cached IDs and the reset flag are dropped with the instance, but the saved files remain.
		INSTANCE = null;
	}
}
