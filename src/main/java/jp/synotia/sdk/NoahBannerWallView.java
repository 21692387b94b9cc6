/*
 * ListView that fetches the banner wall page by page and fills the adapter with one banner view
 * per entry. load runs the request on the shared thread pool, reads the banners array and
 * next_cursor from the JSON reply, and downloads each image except for HTML banners. It posts one
 * task per banner plus a final task to mHandler; these add the banners, update the adapter's
 * extra-row flags and call the listener. mNextCursor carries the paging state: zero means no
 * further page, and a tap on the last row loads only while it is non-zero. Each constructor ends
 * in addContent, which creates the list and adapter that the other methods use.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 広告バナーウォールを表示するViewです。
 * 
 */
class NoahBannerWallView extends ListView implements AdapterView.OnItemClickListener {

	public static final String SCREEN_ORIENTATION_LANDSCAPE = "1";
	public static final String SCREEN_ORIENTATION_PORTRAIT = "0";
	public static final String SCREEN_ORIENTATION_REVERSE_LANDSCAPE = "3";
	public static final String SCREEN_ORIENTATION_REVERSE_PORTRAIT = "2";
	public static final String SCREEN_ORIENTATION_SENSOR_LANDSCAPE = "5";
	public static final String SCREEN_ORIENTATION_SENSOR_PORTRAIT = "4";

	/**
	 * Read on the pool thread during load to pick the 2X banner sizes.
	 */
	public boolean mIsTablet = false;

	private List<NoahBannerInterface> mBanners = null;
	private NoahBannerWallAdapter mAdapter = null;
	/**
	 * Cursor sent with the next request: zero for the first page and after a failure, otherwise
	 * the next_cursor of the last reply.
	 */
	private long mNextCursor = 0;
	private String mScreenOrientation = SCREEN_ORIENTATION_PORTRAIT;
	private OnBannerWallListener mBannerWallListener = null;
	/**
	 * Created with the constructing thread's looper, so posted tasks run on the thread that built
	 * the view, normally the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Reset to 0 at each load and set to each banner's percentage.
	 */
	private int mProgress = 0;
	private String mTrackingTag = null;
	private String mUid = null;

	/**
	 * デフォルトのコンストラクタ。<br>
	 * <br>
	 * 画面のオリエンテーションは縦で、リスナは後から設定します。<br>
	 * 
	 * @param context コンテキスト
	 */
	public NoahBannerWallView(Context context) {
		// The adapter is made here too, because setIsTablet, load, hasNoItem, onResume and
		// onItemClick all use it.
		super(context);
		addContent();
	}

	/**
	 * 画面のオリエンテーションを指定するコンストラクタです。<br>
	 * 
	 * <br>
	 * リスナを設定する場合は{@link #setListener(OnBannerWallListener)}を呼び出して下さい。<br>
	 * 
	 * @param context コンテキスト
	 * @param screenOrientation 画面のオリエンテーション
	 */
	public NoahBannerWallView(Context context, String screenOrientation) {
		super(context);
		mScreenOrientation = screenOrientation;
		addContent();
	}

	/**
	 * 画面のオリエンテーションと{@link OnBannerWallListener}を設定するコンストラクタです。<br>
	 * 
	 * @param context コンテキスト
	 * @param screenOrientation 画面のオリエンテーション
	 * @param listener {@link OnBannerWallListener}
	 */
	public NoahBannerWallView(Context context, String screenOrientation, OnBannerWallListener listener) {
		super(context);
		mBannerWallListener = listener;
		mScreenOrientation = screenOrientation;
		addContent();
	}

	/**
	 * 画面のオリエンテーションを設定します。<br>
	 * 
	 * @param screenOrientation 画面のオリエンテーション
	 */
	public void setScreenOrientation(String screenOrientation) {
		mScreenOrientation = screenOrientation;
	}

	/**
	 * {@link OnBannerWallListener}を設定します。<br>
	 * 
	 * @param listener {@link OnBannerWallListener}
	 */
	public void setListener(OnBannerWallListener listener) {
		mBannerWallListener = listener;
	}

	/**
	 * タブレットかを指定します。
	 * 
	 * @param flag
	 */
	public void setIsTablet(boolean flag) {
		mIsTablet = flag;
		// Needs the adapter from addContent, which every constructor calls.
		mAdapter.setIsTablet(mIsTablet);
	}
	
	/**
	 * トラッキングパラメータをセットします。
	 */
	public void setTrackingTag(String tag) {
		mTrackingTag = tag;
	}
	
	/**
	 * 設定されたuidをセットします。
	 */
	public void setUID(String uid) {
		mUid = uid;
	}

	/**
	 * バナーのロードを開始します。
	 */
	public void load() {
		Logger.v(false, "Load more banners from cursor=" + mNextCursor);
		// The read-more row is hidden while loading, so it cannot be tapped again until the final
		// posted task restores it.
		mAdapter.setHasNextCursor(false);
		mAdapter.notifyDataSetChanged();
		NoahThreadManager.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				// Progress 0 is posted first, so the listener can open its dialog before any
				// banner arrives.
				mProgress = 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mBannerWallListener != null) {
							mBannerWallListener.onProgressUpdate(0);
						} else {
							Logger.e(false, "No OnBannerWallListener was set. Please set NoahBannerWall.OnBannerWallListener before calling load()");
						}
					}
				});
				String screenType = SCREEN_ORIENTATION_PORTRAIT;
				// Only landscape, reverse landscape and sensor landscape request landscape
				// banners; any other code requests portrait.
				if (mScreenOrientation.equals(NoahBannerWallView.SCREEN_ORIENTATION_LANDSCAPE) || mScreenOrientation.equals(NoahBannerWallView.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) || mScreenOrientation.equals(NoahBannerWallView.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)) {
					screenType = SCREEN_ORIENTATION_LANDSCAPE;
				}
				try {
					NoahNetwork network = NoahNetwork.getInstance(getContext());
					HttpResponse bodyResponse = network.getBannerWall(mUid, screenType, mNextCursor, mTrackingTag);
					
					// A non-200 reply throws into the catch block below and takes the same path as
					// any other failure.
					if (bodyResponse.getStatusLine().getStatusCode() != 200) {
						throw new RuntimeException("getBannerWall failed with " + bodyResponse.getStatusLine().getStatusCode() + "\n" + bodyResponse.getStatusLine().getReasonPhrase());
					}
					
					String body = EntityUtils.toString(bodyResponse.getEntity(), "UTF-8");
					Logger.v(false, "HTTP BODY:" + body);
					
					JSONObject responseBody = new JSONObject(body);
					// getJSONArray throws when the key is missing, which also leads to the failure
					// path.
					JSONArray banners = responseBody.getJSONArray("banners");
					
					final int length = banners.length();
					// The cursor of this page, as mNextCursor is set to the next one below
					// before the posted tasks run.
					final long cursor = mNextCursor;
					for (int i = 0; i < length; i++) {
						JSONObject banner = banners.getJSONObject(i);
						final BannerParams params = new BannerParams();
						
						// JSONからのデータを代入
						final String displayType = banner.getString("display_type");
						params.setDisplayType(displayType);
						params.setLinkUrl(banner.getString("link_url"));
						params.setActionUrl(banner.getString("action_url"));
						params.setInfoText(banner.getString("info_text"));
						params.setSdkApiType(BannerParams.CALL_FROM_BANNER_WALL);
						final String imageUrl = banner.getString("image_url");
						
						// HTMLタイプ("3")の場合は画像を取得しない
						Bitmap tmpImage = null;
						// HTML banners keep a null image and get image_url instead; a failed image
						// download also leaves the image null, but the banner is still added.
						if (BannerParams.DISPLAY_TYPE_HTML.equals(displayType)) {
							tmpImage = null;
						} else {
							// ＨＴＴＰリクエスト
							HttpResponse imageResponse = Http.get(network.getUserAgent(), imageUrl);
							
							if (imageResponse.getStatusLine().getStatusCode() != 200) {
								Logger.w(false, "getBannerWall failed with " + imageResponse.getStatusLine().getStatusCode() + "\n" + imageResponse.getStatusLine().getReasonPhrase());
							} else {
								tmpImage = BitmapFactory.decodeStream(imageResponse.getEntity().getContent());
							}
						}
						
						// サイズを設定する(タブレットと、横幅でサイズが変わる)
						if (screenType.equals(SCREEN_ORIENTATION_LANDSCAPE)) {
							if (mIsTablet) {
								params.setSize(Noah.BANNER_SIZE_WIDE_2X_FILL_PARENT_WIDTH);
							} else {
								params.setSize(Noah.BANNER_SIZE_WIDE_FILL_PARENT_WIDTH);
							}
						} else {
							if (mIsTablet) {
								params.setSize(Noah.BANNER_SIZE_STANDARD_2X_FILL_PARENT_WIDTH);
							} else {
								params.setSize(Noah.BANNER_SIZE_STANDARD_FILL_PARENT_WIDTH);
							}
						}
						
						final Bitmap image = tmpImage;
						// Whole percentage of entries handled, e.g. index 1 of 3 entries gives (1
						// + 1) * 100 / 3 = 66, and the last entry always gives 100.
						final int progress = (i + 1) * 100 / length;
						mProgress = progress;
						// Banner views are built in the handler's thread; each task captures the
						// params, image and imageUrl of its own entry.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Logger.v(false, "PROGRESS UPDATE:" + progress);
								// 表示タイプによってバナーの実装を切り替える
								NoahBannerInterface nbi;
								if (BannerParams.DISPLAY_TYPE_HTML.equals(params.getDisplayType())) {
									nbi = (NoahWebBanner) new NoahWebBanner(getContext());
									((NoahWebBanner) nbi).setImageUrl(imageUrl);
								} else {
									nbi = (NoahBanner) new NoahBanner(getContext());
									((NoahBanner)nbi).setImage(image);
								}
								nbi.setParams(params);
								
								mBanners.add(nbi);
								
								mAdapter.notifyDataSetChanged();
								// For pages after the first, the list is set to scroll to its end
								// as new rows come in.
								if (cursor != 0) {
									setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
								}
								if (mBannerWallListener != null) {
									mBannerWallListener.onProgressUpdate(progress);
								} else {
									Logger.e(false, "No OnBannerWallListener was set. Please set NoahBannerWall.OnBannerWallListener before calling load()");
								}
							}
						});
					}
					// Read after all banner tasks are posted, so if next_cursor is missing the
					// failure path runs while those banners are already queued.
					mNextCursor = responseBody.getLong("next_cursor");
					// Posted after the banner tasks on the same handler, so it runs once they have
					// all added their rows.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// A first page with no banners switches the adapter to its single
							// message row.
							if (length == 0 && mBanners.isEmpty()) {
								mAdapter.setHasNoItem(true);
							}
							// A non-zero cursor brings back the read-more row hidden at the start
							// of load.
							if (mNextCursor != 0) {
								mAdapter.setHasNextCursor(true);
							}
							mAdapter.notifyDataSetChanged();
							if (mBannerWallListener != null) {
								mBannerWallListener.onSuccess();
							} else {
								Logger.e(false, "No OnBannerWallListener was set. Please set NoahBannerWall.OnBannerWallListener before calling load()");
							}
						}
					});
					
				} catch (Exception e) {
					Logger.e(false, e.getMessage(), e);
					// Back to zero, so the next load starts from the first page and taps on the
					// last row stop loading.
					mNextCursor = 0;
					
					if (mBannerWallListener != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mAdapter.setHasNextCursor(false);
								// 1回も成功していなければ
								if (mAdapter.getCount() == 0) {
									mAdapter.setHasNoItem(true);
								}
								mAdapter.notifyDataSetChanged();
								mBannerWallListener.onFailure();
							}
						});
					} else {
						Logger.e(false, "No OnBannerWallListener was set. Please call setListener() before calling load()");
					}
				}
			}
		});
	}

	/**
	 * 次のバナーリクエストで使うカーソルをセットします。<br>
	 * ここで設定されたカーソルを使う場合は{@link #load()}を呼び出して下さい。<br>
	 * 
	 * @param cursor その前のリクエストでレスポンスとして返ってきたカーソル
	 */
	public void setNextCursor(long cursor) {
		mNextCursor = cursor;
	}

	/**
	 * バナーリクエストの次のカーソルを取得します。<br>
	 * 
	 * @return バナーリクエストの次のカーソル
	 */
	public long getNextCursor() {
		return mNextCursor;
	}

	/**
	 * リスト内にアイテムがあるかどうかを返します。
	 * 
	 * @return リスト内にアイテムがなければ、true, あるければfalse
	 */
	public boolean hasNoItem() {
		return mAdapter.hasNoItem();
	}

	/**
	 * Viewにコンテンツを詰め込みます。
	 */
	private void addContent() {

		// The view is its own item listener, for the last-row tap handled in onItemClick.
		setOnItemClickListener(this);
		setScrollbarFadingEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalFadingEdgeEnabled(true);
		setVerticalScrollBarEnabled(true);

		// The adapter gets this list, and load adds banners to it directly before calling
		// notifyDataSetChanged.
		mBanners = new ArrayList<NoahBannerInterface>();
		mAdapter = new NoahBannerWallAdapter(getContext(), mBanners);
		setAdapter(mAdapter);
	}

	public void onResume() {
		mAdapter.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.v(false, "OnClickItem at " + position + " next cursor:" + mNextCursor);
		// Loads only for the last row while a cursor remains and the message row is off, e.g. with
		// 3 banners and a cursor, a tap at position 3 loads the next page.
		if (!mAdapter.hasNoItem() && mNextCursor != 0 && position == mAdapter.getCount() - 1) {
			load();
		}
	}

	/**
	 * NoahBannerWallViewからコールされるリスナです。<br>
	 * 通信を開始する場合は {@link NoahBannerWallView#setNextCursor(long)} でカーソルをセットし、
	 * {@link NoahBannerWallView#load()}を呼び出してください。<br>
	 * NoahBannerWallActivityにてこのListenerを実装しているので、参考にして下さい。<br>
	 * 
	 */
	protected interface OnBannerWallListener {

		/**
		 * プログレスダイアログのprogressをセットします。
		 * 
		 * @param progress プログレスダイアログのprogress
		 */
		void onProgressUpdate(int progress);

		/**
		 * {@link NoahBannerWallView#load()} の通信が成功した時に呼ばれます。
		 */
		void onSuccess();

		/**
		 * {@link NoahBannerWallView#load()} の通信が失敗した時に呼ばれます。
		 */
		void onFailure();
	}

}
