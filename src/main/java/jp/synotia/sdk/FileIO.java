/*
 * Reads and writes whole files in the app's private storage through the Context. Failures are
 * logged only when Config.DEBUG is true and are otherwise swallowed. A failed read returns null,
 * and a failed write gives the caller no sign.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * ファイル入出力を扱うクラス
 * 
 * 
 */
class FileIO {

	/* ファイルの読み込み */
	protected static String readFromFile(Context context, String name) {
		/* 受け取った引数をログに出力 */
		Logger.d(Config.DEBUG,"FileIO.readFromFile("  + context.toString() + ", " + name + ");");

		String result = null;
		FileInputStream fis = null;

		try {

			// アプリ配下のファイルを取得する
			fis = context.openFileInput(name);

			/* ストリームから取得した文字列をとりあえずバッファに貯めておく */
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			StringBuffer disp = new StringBuffer();

			/* 文字列をとりあえず連結 */
			String line;
			// Lines are joined without separators, so "a\nb" reads back as "ab".
			while ((line = reader.readLine()) != null) {
				disp.append(line);
			}
			reader.close();

			/* バッファの内容を文字列に変換 */
			result = disp.toString();
		} catch(FileNotFoundException e) {
			Logger.e(Config.DEBUG,e.getMessage(), e);
		} catch(IOException e) {
			Logger.e(Config.DEBUG,e.getMessage(), e);
		} finally {
			// Closing the underlying stream here also covers the exception paths where
			// reader.close() is skipped.
			close(fis);
		}

		return result;
	}

	/* ファイルに情報を出力 */
	protected static void writeToFile(Context context, String name, String dat) {
		// The string is encoded with the platform default charset.
		writeToFile(context, name, dat.getBytes());
	}

	/* ファイルに情報を出力 */
	protected static void writeToFile(Context context, String name, byte[] dat) {
		/* 受け取った引数をログに出力 */
		Logger.d(Config.DEBUG,"FileIO.writeToFile context:" + context.toString());
		Logger.d(Config.DEBUG,"FileIO.writeToFile filename:" + name);
		Logger.d(Config.DEBUG,"FileIO.writeToFile data:" + new String(dat));

        FileOutputStream fos = null;           // ファイル書き込みの為
          try {
        	  // MODE_PRIVATE replaces any existing file content rather than appending.
        	  fos = context.openFileOutput(name, Context.MODE_PRIVATE);
              fos.write(dat);
          } catch (IOException e) {
              Logger.e(Config.DEBUG,e.getMessage(), e);
          } finally {
              close(fos);
          }
          
	}

	/* ストリームを閉じる */
	private static void close(java.io.Closeable stream) {
		// Null is ignored, so the finally blocks can call this when opening failed.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Logger.e(Config.DEBUG,e.getMessage(), e);
			}
		}
	}

}
