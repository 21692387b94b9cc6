/*
 * Shows a queue of alerts one at a time. mCurrent indexes the info array, and only entries whose
 * getFlag() is true are shown. Each dialog's dismiss listener advances to the next flagged entry
 * and calls show() again, so the chain runs until the array is used up. close() breaks the chain
 * by removing that listener first.
 */
package jp.synotia.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * アラート表示用のダイアログ
 */
class NoahAlertDialog {

	/* アラート表示に利用するダイアログ */
	private AlertDialog mDialog;
	
	/* アラート情報 */
	private NoahAlertInfoImpl[] mInfoArray;
	
	/* 現在のインデックス */
	private int mCurrent;
	
	private Context mContext;
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param infoArray
	 */
	public NoahAlertDialog(Context context, NoahAlertInfoImpl[] infoArray) {
		mCurrent = 0;
		mDialog = null;
		
		mInfoArray = infoArray;
		mContext = context;
	}
	
	/**
	 * 表示するアラート情報を取得する
	 */
	public NoahAlertInfoImpl[] getAlertInfo() {
		return mInfoArray;
	}
	
	private boolean canShowAlertState() {
		
		/* ダイアログ作成できる状態かどうかの判定 */
		if (mInfoArray != null
				&& mCurrent < mInfoArray.length
				&& mInfoArray[mCurrent].getFlag()) {
			return true;
		}

		return false;
		
	}
	
	private void updateNextAlertInfo() {
		
		if (mInfoArray == null) {
			return;
		}
		
		// The search always starts after mCurrent, and with no flagged entry left mCurrent ends at
		// the array length. Example: flags false, true, false, true show entries 1 and 3, then
		// stop at 4.
		int nextInfo = mCurrent + 1;
		for (; nextInfo < mInfoArray.length; nextInfo++) {
			
			/* アラート表示フラグがtrueの場合表示する */
			if (mInfoArray[nextInfo].getFlag()) {
				break;
			}
		}
		
		mCurrent = nextInfo;
	}
	
	private void createAlertDialog() {

		Logger.d(Config.DEBUG,"createAlertDialog index: " + mCurrent);

		NoahAlertInfo info = mInfoArray[mCurrent];
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(info.getTitle());
		builder.setMessage(info.getMessage());
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consuming the search key keeps it from acting while an alert is up.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		// The empty handler is enough, because the neutral button closes the dialog and fires the
		// dismiss listener.
		builder.setNeutralButton(info.getButton(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		
		mDialog = builder.create();
		
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Cleared first so the following show() builds the next alert instead of reshowing
				// this one.
				mDialog = null;
				updateNextAlertInfo();
				NoahAlertDialog.this.show();
			}
		});
	}
	
	/**
	 * アラートダイアログを表示する
	 */
	public void show() {
		
		// An existing dialog is shown again; a new one is built only when none is open.
		if (mDialog == null) {
			
			boolean status = canShowAlertState();
			
			if (!status) {
				updateNextAlertInfo();
				status = canShowAlertState();
			}
			
			if (status) {
				createAlertDialog();
			}
		}
		
		if (mDialog != null) {
			mDialog.show();
		}
	}
	
	/**
	 * アラートダイアログを終了する。
	 * 
	 * また、clearInfo=trueを指定した場合、AlertInfoは次のセッションは引き継がない。
	 */
	public void close(boolean clearInfo) {
		if (mDialog != null) {
			// Closed from outside, the current alert is kept: the dismiss listener that moves on
			// to the next one is taken off first.
			mDialog.setOnDismissListener(null);
			mDialog.dismiss();
			mDialog = null;
		}
		
		// Without clearInfo, mCurrent is kept, so a later show() resumes at the alert that was
		// open.
		if (clearInfo) {
			mInfoArray = null;
			mCurrent = 0;
		}
	}
}
