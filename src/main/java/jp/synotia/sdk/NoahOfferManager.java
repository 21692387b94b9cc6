/*
 * Holds offer-screen settings in one process-wide instance: whether offers may show, the currency
 * name, whether the terms-of-use dialog must appear, a new-offer flag, and a dialog id and
 * version. Only creation is synchronized; the setters and getters are not.
 */
package jp.synotia.sdk;

/**
 * - オファーWebViewの設定値を管理するクラス
 */
class NoahOfferManager {

    private static NoahOfferManager INSTANCE = null;
    private String mCurrencyName = "";
    /**
     * False by default, so no agreement dialog appears until this is set.
     */
    private boolean mDisplayAgreement = false;
    private boolean mHasNewOfferItem = false;
    private String mDialogId = null;
    private String mDialogVer = null;

    /**
     * - オファー表示許可状態
     *
     * 1, 2以外は表示不許可。
     */
    private int mOfferDisplayType = 0;

    private NoahOfferManager() {
    };

    /**
     * Created lazily on the first call, and synchronized so two threads can't build two instances.
     */
    public static synchronized NoahOfferManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NoahOfferManager();
        }
        return INSTANCE;
    }

    /**
     * - オファー表示許可状態を設定する
     */
    public void setOfferDisplayType(int status) {
        this.mOfferDisplayType = status;
    }

    /**
     * - 表示許可可否を返す
     */
    public boolean isAllowDisplay() {
        if (1 == mOfferDisplayType
                || 2 == mOfferDisplayType) {
            return true;
        }
        return false;
    }

    /**
     * - オファー表示許可状態を取得する
     */
    public int getOfferDisplayType() {
        return mOfferDisplayType;
    }

    public void setCurrencyName(String currencyName) {
        this.mCurrencyName = currencyName;
    }

    public String getCurrencyName() {
        return mCurrencyName;
    }

    public void setDisplayAgreement(boolean displayAgreement) {
        this.mDisplayAgreement = displayAgreement;
    }

    /**
     * Read by NoahOfferActivity.onCreate to decide whether to show the agreement dialog over the
     * offer page.
     */
    public boolean isDisplayAgreement() {
        return mDisplayAgreement;
    }

    /**
     * - 新着オファーアイテム有無を設定する
     */
    public void setHasNewOfferItem(boolean b) {
        Logger.v(false, "SET HAS OFFER ITEM:" + b);
        mHasNewOfferItem = b;
    }

    /**
     * - 新着オファーアイテム有無を返す
     */
    public boolean hasNewOfferItem() {
        Logger.v(false, "GET HAS OFFER ITEM:" + mHasNewOfferItem);
        return mHasNewOfferItem;
    }

    public String getDialogId() {
        return mDialogId;
    }

    public void setDialogId(String dialogId) {
        this.mDialogId = dialogId;
    }

    public String getDialogVer() {
        return mDialogVer;
    }

    public void setDialogVer(String dialogVer) {
        this.mDialogVer = dialogVer;
    }
}
