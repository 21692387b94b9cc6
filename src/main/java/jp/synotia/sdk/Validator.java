/*
 * Reports whether a network code's first three digits, its mobile country code, are 440 or 441.
 */
package jp.synotia.sdk;

/**
 * ネットワーク判定クラス（内部クラス).
 */
class Validator {

	/**
	 * 国内の端末か判定する.
	 * <p>
	 * MCCが440または441であれば国内と判定する。<br>
	 * 
	 */
	@Deprecated
	public static boolean isNetworkJapan(final String networkCode) {
		String mcc = networkCode.substring(0, 3);
		if (mcc.equals("440") || mcc.equals("441")) {
			return true;
		}
		return false;
	}

}
