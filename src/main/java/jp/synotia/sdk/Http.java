/*
 * Static HTTP helpers on the Apache HttpClient API. Every GET overload builds a query with
 * retrieveParams and ends in get(ua, url, redirect, header). That method, like post and upload,
 * creates a new DefaultHttpClient per call with 30-second connect and read timeouts and the
 * caller's User-Agent. post sends a UTF-8 form body, and upload sends a multipart body built in
 * memory by createFileUploadBody. Responses are handed back unread.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP通信を扱うクラス
 * 
 * 
 */
class Http {

	/** TimeOutする時間 */
	private static final int TIMEOUT = 30 * 1000;

	/** バッファサイズ */
	private static final int BYTES = 8192;

	/**
	 * ネットワークのチェック
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 判定結果
	 */
	public static boolean isNetworkAvailable(Context context) {

		/* パーミッションチェック */
		if (context
				.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {
			// When the app cannot read network state, the network is treated as available and the
			// caller goes ahead.
			return true;
		}

		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network means none is connected and gives false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * GETリクエスト送信
	 * 
	 * @param baseUrl
	 *            接続URL
	 * @param map
	 *            リクエストパラメータMap
	 * @return HTTPレスポンス
	 * @throws ClientProtocolException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static HttpResponse get(String ua, String baseUrl,
			Map<String, String> map, String oath) throws ClientProtocolException,
			UnsupportedEncodingException, IOException {

		// URL　信号つけ
		String Url = baseUrl + "?" + retrieveParams(map) + "&oauth_signature="
				+ oath;

		// GETリクエスト送信
		return get(ua, Url);
	}

	/**
	 * Header overload: redirects are always followed and the given headers are sent.
	 */
	public static HttpResponse get(String ua, String baseUrl,
			Map<String, String> map, Header[] header) throws ClientProtocolException,
			IOException {
		// Builds "base?query" in the map's iteration order: entries a=1 and b="x y" end the URL in
		// "?a=1&b=x%20y". An empty map leaves a trailing "?".
		String Url = baseUrl + "?" + retrieveParams(map);
		return get(ua, Url, true, header);
	}
	/**
	 * GETリクエスト送信
	 * 
	 * @param baseUrl
	 *            接続URL
	 * @param map
	 *            リクエストパラメータMap
	 * @return HTTPレスポンス
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static HttpResponse get(String ua, String baseUrl,
			Map<String, String> map, boolean redirect) throws ClientProtocolException,
			IOException {

		// URL　信号つけ
		String Url = baseUrl + "?" + retrieveParams(map);
		// No extra headers; the redirect flag is passed through.
		return get(ua, Url, redirect, null);
	}

	/**
	 * GETリクエスト送信
	 * 
	 * @param baseUrl
	 *            接続URL
	 * @param map
	 *            リクエストパラメータMap
	 * @return HTTPレスポンス
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static HttpResponse get(String ua, String baseUrl,
			Map<String, String> map) throws ClientProtocolException,
			IOException {

		// URL　信号つけ
		String Url = baseUrl + "?" + retrieveParams(map);

		// GETリクエスト送信
		return get(ua, Url);
	}

	/**
	 * GETリクエスト送信
	 * 
	 * @param url
	 *            接続URL
	 * @return HTTPレスポンス
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static HttpResponse get(String ua, String url)
			throws ClientProtocolException, IOException {
		// Defaults: follow redirects, no extra headers.
		return get(ua, url, true, null);
	}
	
	/**
	 * GETリクエスト送信
	 * 
	 * @param url
	 *            接続URL
	 * @return HTTPレスポンス
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static HttpResponse get(String ua, String url, boolean redirect, Header[] header)
			throws ClientProtocolException, IOException {

		Logger.v(Config.DEBUG,"UA:" + ua);
		Logger.v(Config.DEBUG,"URL:" + url);

		// GETリクエスト送信
		final HttpGet get = new HttpGet(url);
		// setHeaders replaces any headers already on the request with this array.
		if(header != null) {
			get.setHeaders(header);
		}
		
		// A new client per request, so cookies and connections are not shared with earlier calls.
		final DefaultHttpClient client = new DefaultHttpClient();
		final HttpParams params = client.getParams();

		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		// With redirect false, a 3xx response is returned to the caller instead of being followed.
		HttpClientParams.setRedirecting(params, redirect);
		params.setParameter(CoreProtocolPNames.USER_AGENT, ua);

		return client.execute(get);
	}

	/**
	 * POSTリクエスト送信
	 * 
	 * @param url
	 *            接続URL
	 * @param nvps
	 *            送信データ
	 * @return HTTPレスポンス
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static HttpResponse post(String ua, String url,
			List<NameValuePair> nvps) throws ClientProtocolException,
			IOException {
		return post(ua, url, nvps, true);
	}

	/**
	 * POSTリクエスト送信
	 * 
	 * @param url
	 *            接続URL
	 * @param nvps
	 *            送信データ
	 * @param isHttpRedirect
	 *            http Redirect
	 * @return HTTPレスポンス
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static HttpResponse post(String ua, String url,
			List<NameValuePair> nvps, boolean isHttpRedirect)
			throws ClientProtocolException, IOException {

		// POSTリクエスト
		final HttpPost request = new HttpPost(url);
		// UrlEncodedFormEntity encodes names and values itself, so nvps must hold raw, unencoded
		// text.
		request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

		HttpResponse response = null;

		try {
			// The timeouts and User-Agent go into params passed to the client constructor;
			// protocol version and cookie policy are then set on the client's own params.
			HttpParams params = new BasicHttpParams();

			// パラメーター設定
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			HttpClientParams.setRedirecting(params, isHttpRedirect);
			params.setParameter(CoreProtocolPNames.USER_AGENT, ua);

			// POST HTTPクライアント
			DefaultHttpClient client = new DefaultHttpClient(params);

			// プロトコルのバージョン設定
			client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);

			// クッキー設定
			client.getParams().setParameter(ClientPNames.COOKIE_POLICY,
					CookiePolicy.RFC_2109);

			// POSTリクエスト送信
			response = client.execute(request);

			// The catch blocks rethrow the same exception, so callers see exactly what execute
			// throws.
			return response;
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * ファイルアップロード
	 * 
	 * @param url
	 *            接続URL
	 * @param paramName
	 *            Content-Disp(paramName)
	 * @param paramFile
	 *            Content-Disp(paramFile)
	 * @param paramData
	 *            upsファイル内容
	 * @param contentType
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static HttpResponse upload(String ua, String url,
			String paramName, String paramFile, byte[] paramData,
			String contentType, Header[] header) throws ClientProtocolException, IOException {

		// バウンダリ指定
		String boundary = "----------------" + System.currentTimeMillis();
		// The boundary is a dash prefix plus the current time in milliseconds, and the whole body,
		// file included, is held in memory before sending.
		byte[] requestBody = createFileUploadBody(boundary, paramName, paramFile,
				paramData, contentType);
		final HttpPost request = new HttpPost(url);
		if(header != null) {
			request.setHeaders(header);
		}
		
		final ByteArrayEntity entry = new ByteArrayEntity(requestBody);
		// The header must carry the same boundary that separates the parts in the body.
		entry.setContentType("multipart/form-data; boundary=" + boundary);
		request.setEntity(entry);

		HttpResponse response = null;

		try {
			// Unlike post, redirect handling is not set here and stays at the library default.
			HttpParams params = new BasicHttpParams();

			// パラメーター設定
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			params.setParameter(CoreProtocolPNames.USER_AGENT, ua);

			// POST クライアント
			DefaultHttpClient client = new DefaultHttpClient(params);

			// プロトコルのバージョン設定
			client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);

			// クッキー設定
			client.getParams().setParameter(ClientPNames.COOKIE_POLICY,
					CookiePolicy.RFC_2109);

			// ファイルアップロード送信
			response = client.execute(request);

			return response;
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * パラメタ取得 (取得時に URL Encode)
	 * 
	 * @param parameters
	 *            パラメタ
	 * @return 取得したパラメタ
	 * @throws UnsupportedEncodingException
	 */
	public static String retrieveParams(Map<String, String> parameters)
			throws UnsupportedEncodingException {

		// Keys are appended as given while values go through urlEncode, and a null value becomes
		// empty. For example, entries id=7 then q=null give "id=7&q=".
		String result = "";

		// 最初のパラメタの前には「&」を付けない
		boolean hasParam = false;

		// パラメタ連結
		Iterator<Map.Entry<String, String>> iter = parameters.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();

			String encodedKey = entry.getKey();
			String encodedValue = entry.getValue();

			// URLエンコード行う
			if (encodedValue == null) {
				encodedValue = "";
			} else {
				encodedValue = urlEncode(encodedValue);
			}

			// 連結
			if (!hasParam) {
				// The first pair gets no leading "&"; every later pair does.
				result += encodedKey + "=" + encodedValue;
				hasParam = true;
			} else {
				result += "&" + encodedKey + "=" + encodedValue;
			}
		}

		return result;
	}

	/**
	 * URLエンコードする
	 * 
	 * @param str
	 *            変換文字列
	 * @return 結果
	 * @throws UnsupportedEncodingException
	 *             正しくないエンコードの時親に伝える
	 */
	public static String urlEncode(String str)
			throws UnsupportedEncodingException {

		// URLEncoder writes a space as "+" and a literal plus as "%2B", so replacing every "+"
		// touches only spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
		String encodedString = URLEncoder.encode(str, "UTF-8");

		// URLEncoderはスペースを｢+｣に変換するので
		// スペースの場合は｢%20｣に再度変換する。
		if (encodedString.indexOf("+") != -1) {

			encodedString = encodedString.replaceAll("\\+", "%20");

		}

		return encodedString;
	}

	/**
	 * ファイルアップロード用文字列作成
	 * 
	 * @param boundary
	 *            バウンダリーの指定
	 * @param paramName
	 *            DIP(name)
	 * @param paramFile
	 *            DIP(Filename)
	 * @param paramData
	 *            upsファイル内容
	 * @param contentType
	 * @return
	 * @throws IOException
	 */
	private static byte[] createFileUploadBody(String boundary, String paramName,
			String paramFile, byte[] paramData, String contentType)
			throws IOException {

		// Body layout: "--boundary", a Content-Disposition line with the field name and filename,
		// a Content-Type line, a blank line, the data, CRLF, and the closing "--boundary--".
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		BufferedInputStream upload = null;
		try {
			File file = new File(paramFile);

			// 内容幕込み
			writer.write(("--" + boundary + "\r\n").getBytes());
			writer.write(("Content-Disposition: form-data; name=\""
					+ paramName + "\"").getBytes());
			// Only the last path element becomes the filename, so "/data/x/log.txt" is sent as
			// "log.txt".
			writer.write(("; filename=\"" + file.getName() + "\"").getBytes());
			writer.write("\r\n".getBytes());
			writer.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes());

			// Without paramData, the file at paramFile is read in 8192-byte chunks. With
			// paramData, the file is never opened and paramFile only supplies the filename.
			if (paramData == null) {

				// byte bufferで読み取り
				byte[] buffer = new byte[BYTES];
				int readBytes;
				upload = new BufferedInputStream(new FileInputStream(file));
				// read returns -1 at end of stream, which ends the loop.
				while ((readBytes = upload.read(buffer, 0, BYTES)) >= 0) {
					writer.write(buffer, 0, readBytes);

				}

			} else {

				writer.write(paramData);

			}

			writer.write("\r\n".getBytes());
			writer.write(("--" + boundary + "--\r\n").getBytes());
			return writer.toByteArray();

		} finally {
			// The file stream is closed even when building the body throws.
			if (upload != null) {
				upload.close();
			}

			writer.close();
		}
	}
}
