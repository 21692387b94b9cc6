/*
 * Thin wrapper around android.util.Log that writes under Config.TAG only when its flag is true.
 * The boolean overloads take the flag from the caller; the one-argument overloads use
 * Noah.isDebugMode() instead.
 */
package jp.synotia.sdk;

import android.util.Log;

/**
 * ロガークラス 
 */
class Logger {
	
	public static void v(boolean isDebug, String tag)
	{
		if (isDebug) {
			Log.v(Config.TAG, tag);
		}
	}
	
	public static void v(String tag)
	{
		v(Noah.isDebugMode(), tag);
	}

	public static void i(boolean isDebug, String tag)
	{
		if (isDebug) {
			Log.i(Config.TAG, tag);
		}
	}
	
	public static void i(String tag)
	{
		i(Noah.isDebugMode(), tag);
	}
	
	public static void d(boolean isDebug, String tag)
	{
		if (isDebug) {
			Log.d(Config.TAG, tag);
		}
	}
	
	public static void d(String tag)
	{
		d(Noah.isDebugMode(), tag);
	}

	public static void w(boolean isDebug, String tag)
	{
		if (isDebug) {
			Log.w(Config.TAG, tag);
		}
	}
	
	public static void w(String tag)
	{
		w(Noah.isDebugMode(), tag);
	}
	
	/**
	 * Only e has a Throwable form, which logs the stack trace with the message.
	 */
	public static void e(boolean isDebug, String tag, Throwable e)
	{
		if (isDebug) {
			Log.e(Config.TAG, tag, e);
		}
	}
	
	public static void e(boolean isDebug, String tag)
	{
		if (isDebug) {
			Log.e(Config.TAG, tag);
		}
	}
	
	public static void e(String tag)
	{
		e(Noah.isDebugMode(), tag);
	}
		
}
