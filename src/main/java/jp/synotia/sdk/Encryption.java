/*
 * Static crypto helpers: HMAC-SHA1 over a string, SHA-1 and SHA-256 digests as lowercase hex, and
 * AES encryption to hex with decryption back from hex. The AES methods catch every exception, log
 * it and return null. The hash methods pass NoSuchAlgorithmException on to the caller. toHexString
 * and fromHexString are the shared text form between encrypt and decrypt.
 */
package jp.synotia.sdk;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号のエンジンクラス
 * 
 * 
 */
class Encryption {
	/**
	 * HMAC-SHA1ハッシュメソッド
	 * 
	 * @param key
	 *            　秘密鍵
	 * @param data
	 *            暗号する文字列
	 * @return 
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public static byte[] hmacSha1(String key, String data)
			throws NoSuchAlgorithmException, InvalidKeyException {

		// The key is always extended by "&" before use, so a key "abc" is used as "abc&". Both
		// strings become bytes in the platform default charset.
		key = key + "&";
		SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(spec);
		return mac.doFinal(data.getBytes());
	}

	/**
	 * SHA-1ハッシュ
	 * 
	 * @param data
	 *            暗号する文字列
	 * @return 
	 * @throws NoSuchAlgorithmException
	 */
	public static String sha1(String data) throws NoSuchAlgorithmException {

		return oneWayEncrypt(data, "SHA-1");
	}

	/**
	 * SHA-256ハッシュ
	 * 
	 * @param data
	 *            暗号する文字列
	 * @return 
	 * @throws NoSuchAlgorithmException
	 */
	public static String sha256(String data) throws NoSuchAlgorithmException {

		return oneWayEncrypt(data, "SHA-256");
	}


	/**
	 * AES暗号
	 * 
	 * @param byte[] Plain Data
	 * @param byte[] Key
	 * @return
	 */
	public static String encrypt(byte[] plain, byte[] key) {

		SecretKeySpec rawKey = new SecretKeySpec(key, "AES");
		Cipher cipher;
		try {
			// AES keys must be 16, 24 or 32 bytes; any other length makes init throw, which ends
			// in a null result.
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, rawKey);
			byte[] encrypt = cipher.doFinal(plain);
			return toHexString(encrypt);
		} catch (Exception e) {
			Logger.e(Config.DEBUG,e.getMessage(), e);
		}

		return null;
	}

	/**
	 * AES暗号の復元
	 * 
	 * @param String Encrypted Data
	 * @param byte[] Key
	 * @return
	 */
	public static byte[] decrypt(String encryptedText, byte[] key) {

		SecretKeySpec rawKey = new SecretKeySpec(key, "AES");
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, rawKey);
			return cipher.doFinal(fromHexString(encryptedText));
		} catch (Exception e) {
			Logger.e(Config.DEBUG,e.getMessage(), e);
		}

		return null;
	}

	/**
	 * 一方向の暗号
	 * 
	 * @param text
	 *            暗号する文字列
	 * @param algo
	 *            暗号アルゴリズム名
	 * @return 
	 * @throws NoSuchAlgorithmException
	 */
	private static String oneWayEncrypt(String text, String algo)
			throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algo);
		md.update(text.getBytes());
		byte[] result = md.digest();
		return toHexString(result);
	}

	/**
	 * Byte to HexString
	 * 
	 * @param buffer
	 * @return
	 */
	private static String toHexString(byte buffer[]) {
		String s;
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < buffer.length; i++) {
			// Masking with 0xFF avoids sign extension of negative bytes, and single-digit results
			// get a leading zero: byte -1 gives "ff" and byte 10 gives "0a".
			s = Integer.toHexString(0xFF & buffer[i]);
			str.append(s.length() < 2 ? ('0' + s) : s);
		}

		return new String(str);
	}

	/**
	 * HexString To Byte
	 * 
	 * @param buffer
	 * @return
	 */
	private static byte[] fromHexString(String buffer) {
		// Reads two characters per byte, so with an odd length the last character is ignored. A
		// non-hex pair throws NumberFormatException, which decrypt turns into null.
		byte[] bb = new byte[buffer.length() / 2];
		for (int i = 0; i < buffer.length() / 2; i++) {
			bb[i] = Integer.valueOf(
					Integer.parseInt(
							buffer.substring(i * 2, i * 2 + 2), 16))
					.byteValue();
		}

		return bb;
	}
}
