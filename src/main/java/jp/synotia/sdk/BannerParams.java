/*
 * Holds the settings of one banner ad item: a size code taken from Noah's BANNER_SIZE constants,
 * click and timer URLs, info text, display type and caller type. The setters and getters only
 * store values, except setInfoText, which strips line feeds. The derived queries all branch on
 * mSize. getSizeForApi maps it to one of "N", "W", "NB" or "WB", and isTablet picks out the
 * doubled sizes. getLayoutHeight and getLayoutWidth combine both to choose a base pixel size,
 * double it for tablets and scale it by screen density.
 */
package jp.synotia.sdk;

import android.util.DisplayMetrics;

/**
 * 広告のアイテム情報
 */
class BannerParams {
	
	/* バナーの表示タイプ */
	protected static final String DISPLAY_TYPE_DEFAULT = "0";
	/**
	 * Display types are compared as strings; in this class only DISPLAY_TYPE_DEFAULT is tested, by
	 * isDefaultBanner.
	 */
	protected static final String DISPLAY_TYPE_CUSTOM = "1";
	protected static final String DISPLAY_TYPE_HTML = "3";
	
	/* メソッドの呼び出し元 */
	protected static final int CALL_FROM_GET_BANNER_VIEW = 0;
	/**
	 * Caller codes stored in mSdkApiType, which starts as CALL_FROM_GET_BANNER_VIEW.
	 */
	protected static final int CALL_FROM_GET_BANNER = 1;
	protected static final int CALL_FROM_BANNER_WALL = 2;

	/* バナーのサイズ */
	public static final int STANDARD_WIDTH = 320;
	/**
	 * getLayoutWidth chooses the _OLD widths when its ischanged argument is true; heights have no
	 * such variant.
	 */
	public static final int STANDARD_WIDTH_OLD = 312;
	public static final int STANDARD_HEIGHT = 50;

	public static final int WIDE_WIDTH = 480;
	public static final int WIDE_WIDTH_OLD = 462;
	public static final int WIDE_HEIGHT = 32;
	
	/**
	 * バナーサイズ
	 */
	private int mSize = Noah.BANNER_SIZE_STANDARD;

	/**
	 * バナークリックでの遷移先URL
	 */
	private String mLinkUrl = null;

	/**
	 * 広告表示タイマー送信先URL
	 */
	private String mActionUrl = null;

	/**
	 * 広告のinfotext
	 */
	private String mInfoText = null;

	/**
	 * バナーの表示タイプ
	 */
	private String mDisplayType = null;

	/**
	 * SDKの呼び出し元
	 */
	private int mSdkApiType = CALL_FROM_GET_BANNER_VIEW;

	/**
	 * コンストラクタ
	 */
	public BannerParams() {
	}

	/**
	 * 広告のサイズを取得する
	 * 
	 * @return 広告サイズ
	 */
	public int getSize() {
		return mSize;
	}

	/**
	 * 広告のサイズを設定する
	 * 
	 * @param size
	 *            広告サイズ
	 */
	public void setSize(int size) {
		mSize = size;
	}

	/**
	 * 広告のリンク先URLを取得する
	 * 
	 * @return リンク先URL
	 */
	public String getLinkUrl() {
		return mLinkUrl;
	}

	/**
	 * 広告のリンク先URLを設定する
	 * 
	 * @param linkUrl
	 *            リンク先URL
	 */
	public void setLinkUrl(String linkUrl) {
		mLinkUrl = linkUrl;
	}

	/**
	 * 広告の表示タイプを取得する
	 * 
	 * @return 表示タイプ
	 */
	public String getDisplayType() {
		return mDisplayType;
	}

	/**
	 * 広告の表示タイプを設定する
	 * 
	 * @param displayType
	 *            表示タイプ
	 */
	public void setDisplayType(String displayType) {
		mDisplayType = displayType;
	}

	/**
	 * 広告表示タイマー送信先URLを取得する
	 * 
	 * @return 広告表示タイマー送信先URL
	 */
	public String getActionUrl() {
		return mActionUrl;
	}

	/**
	 * 広告表示タイマー送信先URLを設定する
	 * 
	 * @param actionUrl
	 *            広告表示タイマー送信先URL
	 */
	public void setActionUrl(String actionUrl) {
		mActionUrl = actionUrl;
	}

	/**
	 * SDKの呼び出し元を取得する
	 * 
	 * @return 呼び出し元
	 */
	public int getSdkApiType() {
		return mSdkApiType;
	}

	/**
	 * SDKの呼び出し元を設定する
	 * 
	 * @param sdkApiType
	 *            呼び出し元
	 */
	public void setSdkApiType(int sdkApiType) {
		mSdkApiType = sdkApiType;
	}

	/**
	 * 広告のinfotextを設定する
	 * 
	 * @param infoText
	 *            広告のinfotext
	 */
	public void setInfoText(String infoText) {
		if(infoText == null) {
			mInfoText = null;
		} else {
			// Only "\n" is removed, so "A\nB" becomes "AB" while a "\r" stays; null is stored as
			// null.
			mInfoText = infoText.replaceAll("\n","");
		}
	}

	/**
	 * 広告のinfotextを取得する
	 * 
	 * @return infoText 広告のinfotext
	 */
	public String getInfoText() {
		return mInfoText;
	}

	/**
	 * 広告サイズによるLayoutの高さを計算する
	 * 
	 * @return Layoutの高さ
	 */
	public int getLayoutHeight(DisplayMetrics metric) {

		// Example: a W size gives 32, doubled to 64 for a 2x size, and at density 1.5 the result
		// is 96. The last branch covers WB, since getSizeForApi returns nothing else.
		int height = 0;
		
		if (getSizeForApi().equals("N")) {
			height = BannerParams.STANDARD_HEIGHT;
		} else if (getSizeForApi().equals("W")) {
			height = BannerParams.WIDE_HEIGHT;
		} else if (getSizeForApi().equals("NB")) {
			// Fill Parent(Portrait)
			height = 336;
		} else {
			// Fill Parent(Landscape)
			height = 224;
		}

		// タブレットの対応
		if (isTablet()) {
			height *= 2;
		}

		return BitmapUtil.pixelToDip(metric, height);
	}

	/**
	 * 広告サイズによるLayoutの幅を計算する
	 * 
	 * @return Layoutの幅
	 */
	public int getLayoutWidth(DisplayMetrics metric, boolean ischanged) {

		int width = 0;

		// Example: an N size with ischanged true gives 312, a 2x size doubles it to 624, and at
		// density 2.0 the result is 1248. NB and WB swap 224 and 336 between width and height.
		if (getSizeForApi().equals("N")) {
			width = ischanged ? BannerParams.STANDARD_WIDTH_OLD
					: BannerParams.STANDARD_WIDTH;
		} else if (getSizeForApi().equals("W")) {
			width = ischanged ? BannerParams.WIDE_WIDTH_OLD
					: BannerParams.WIDE_WIDTH;
		} else if (getSizeForApi().equals("NB")) {
			// Fill Parent(Portrait)
			width = 224;
		} else {
			// Fill Parent(Landscape)
			width = 336;
		}

		// タブレットの対応
		if (isTablet()) {
			width *= 2;
		}

		return BitmapUtil.pixelToDip(metric, width);
	}

	/**
	 * Size Typeを変換する
	 * 
	 * @return Size Type
	 */
	public String getSizeForApi() {

		// Each size code maps to one API letter, and the 1x, 2x and fill-parent variants share a
		// letter. Any unlisted code falls back to "N", so it is laid out as a standard banner.
		if (mSize == Noah.BANNER_SIZE_STANDARD_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_STANDARD_2X_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_STANDARD || mSize == Noah.BANNER_SIZE_STANDARD_2X) {
			return "N";
		} else if (mSize == Noah.BANNER_SIZE_WIDE_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_WIDE_2X_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_WIDE || mSize == Noah.BANNER_SIZE_WIDE_2X) {
			return "W";
		} else if (mSize == Noah.BANNER_SIZE_224x336 || mSize == Noah.BANNER_SIZE_448x672) {
			return "NB";
		} else if (mSize == Noah.BANNER_SIZE_336x224 || mSize == Noah.BANNER_SIZE_672x448) {
			return "WB";
		} else {
			return "N";
		}
	}

	/**
	 * タブレットかどうかの判定
	 * 
	 * @return 判定結果 true-タブレットである、false-タブレットでない
	 */
	public boolean isTablet() {

		// The 2x strip sizes and the two larger box sizes count as tablet sizes; the layout
		// methods double their base dimensions for these.
		if (mSize == Noah.BANNER_SIZE_STANDARD_2X_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_WIDE_2X_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_STANDARD_2X || mSize == Noah.BANNER_SIZE_WIDE_2X
				|| mSize == Noah.BANNER_SIZE_448x672 || mSize == Noah.BANNER_SIZE_672x448) {
			return true;
		}

		return false;
	}

	/**
	 * 大きいサイズのバナーかどうか判定する
	 * @return true 大きい場合
	 */
	public boolean isLargeSize() {
		// True for the four box sizes, 1x and 2x alike; every strip size returns false.
		switch(mSize) {
		case Noah.BANNER_SIZE_224x336:
		case Noah.BANNER_SIZE_448x672:
		case Noah.BANNER_SIZE_336x224:
		case Noah.BANNER_SIZE_672x448:
			return true;
		default:
			return false;
		}	
	}
	
	/**
	 * デフォ表示かどうかを判定する
	 * @return 判定結果 true:デフォ表示である false:デフォ表示ではない
	 */
	public boolean isDefaultBanner() {

		// Requires display type "0" and one of the eight strip sizes; box sizes are never default
		// banners, whatever their display type.
		if (mDisplayType.equals(DISPLAY_TYPE_DEFAULT) && (
				mSize == Noah.BANNER_SIZE_STANDARD
				|| mSize == Noah.BANNER_SIZE_STANDARD_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_WIDE
				|| mSize == Noah.BANNER_SIZE_WIDE_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_STANDARD_2X
				|| mSize == Noah.BANNER_SIZE_STANDARD_2X_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_WIDE_2X
				|| mSize == Noah.BANNER_SIZE_WIDE_2X_FILL_PARENT_WIDTH
			)) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Fill Parent バナーかどうかを判定する
	 * @return 判定結果 true:Fill Parent バナーである false:Fill Parent バナーではない
	 */
	public boolean isFillParent() {

		// Only the four fill-parent strip sizes qualify, at 1x or 2x.
		if (mSize == Noah.BANNER_SIZE_STANDARD_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_STANDARD_2X_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_WIDE_FILL_PARENT_WIDTH
				|| mSize == Noah.BANNER_SIZE_WIDE_2X_FILL_PARENT_WIDTH) {
			return true;
		}

		return false;
	}

}
