package jp.synotia.sdk;

/**
 * singleton class.
 */
class NoahShopManager {

	/**
	 * singleton instance.
	 */
	private static NoahShopManager INSTANCE = null;
	
	/**
	 * 広告の表示を許可するフラグ.
	 */
	private static boolean mAllowDisplay = true;
	
	/**
	 * ForApi 通貨名.
	 */
	private static String mCurrencyName = "";
	
	/**
	 * whether display agreement message or not
	 */
	private static boolean mDisplayAgreement = true;
	
	/**
	 * constructor.
	 */
	private NoahShopManager() {
	}

	/**
	 * Called from other classes to access to singleton instance.
	 * @return singleton instance
	 */
	public synchronized static NoahShopManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new NoahShopManager();
		}
		return INSTANCE;
	}
	
	/**
	 * clear.
	 */
	public void clear() {
		// The currency name becomes null, not "", while both flags keep their values.
		INSTANCE = null;
		mCurrencyName = null;
	}
	
	/**
	 * set automatically access to ads or not.
	 * @param flag allow it or not
	 */
	public void setAllowDisplay(final boolean flag) {
		mAllowDisplay = flag;
	}
	
	/**
	 * @return whether access to ads is allowed or not.
	 */
	public boolean isAllowDisplay() {
		return mAllowDisplay;
	}

	/**
	 * @param currencyName the mCurrencyName to set
	 */
	public void setCurrencyName(String currencyName) {
		mCurrencyName = currencyName;
	}

	/**
	 * @return the mCurrencyName
	 */
	public String getCurrencyName() {
		return mCurrencyName;
	}
	
	/**
	 * set whether display agreement message or not
	 * @param flag display it or not
	 */
	public void setDisplayAgreement(final boolean flag) {
		mDisplayAgreement = flag;
	}
	
	/**
	 * @return whether display shop agreement message or not
	 */
	public boolean isDisplayAgreement() {
		return mDisplayAgreement;
	}
	
}
