/*
 * Full-screen activity that shows the banner wall. onCreate reads the uid, orientation, tablet,
 * rotatable and tracking-tag extras, and fixes or derives the screen orientation. It then builds a
 * bar with a back button and a title above a NoahBannerWallView, and starts the first load. The
 * view reports back through the three OnBannerWallListener callbacks, which drive a managed
 * progress dialog and, when nothing could be shown, a failure dialog. mProgress holds the live
 * progress dialog between onCreateDialog and onSuccess or onFailure, so whether it is null decides
 * if a progress update opens the dialog or moves it. While the activity lives, its own uncaught
 * exception handler replaces the process default, and onDestroy puts the previous one back.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * バナーウォールのUI
 * 
 */
public class NoahBannerWallActivity extends Activity implements NoahBannerWallView.OnBannerWallListener {

	/**
	 * Orientation codes passed in the screen_orientation extra; NoahBannerWallView defines the
	 * same string values and receives the resolved code.
	 */
	public static final String SCREEN_ORIENTATION_LANDSCAPE = "1";
	public static final String SCREEN_ORIENTATION_PORTRAIT = "0";
	public static final String SCREEN_ORIENTATION_REVERSE_LANDSCAPE = "3";
	public static final String SCREEN_ORIENTATION_REVERSE_PORTRAIT = "2";
	public static final String SCREEN_ORIENTATION_SENSOR_LANDSCAPE = "5";
	public static final String SCREEN_ORIENTATION_SENSOR_PORTRAIT = "4";
	/**
	 * Not matched by name in onCreate; like any unknown code, "6" falls into the sensor branch
	 * there.
	 */
	public static final String SCREEN_ORIENTATION_SENSOR = "6";
	/**
	 * Intent extra keys read in onCreate.
	 */
	public static final String KEY_UID = "uid";
	public static final String KEY_SCREEN_ORIENTATION = "screen_orientation";
	public static final String KEY_IS_TABLET = "is_tablet";
	public static final String KEY_IS_ROTATABLE = "is_rotatable";
	public static final String KEY_TRACKING_TAG = "tracking_tag";
	
	/**
	 * Managed dialog ids, built in onCreateDialog.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_FAILURE = 1;

	/**
	 * Non-null only while the progress dialog exists; onProgressUpdate uses null to decide whether
	 * to create it.
	 */
	private ProgressDialog mProgress = null;
	// The default handler from before this activity's, put back at onDestroy.
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;
	private NoahBannerWallView mListView = null;
	private boolean mIsTablet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up global error handler to notify the user
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before the layout is built, so failures in the rest of onCreate already reach
		// it.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// When the activity is not rotatable this extra must be present, because equals is called
		// on it below.
		String screenOrientation = this.getIntent().getStringExtra(KEY_SCREEN_ORIENTATION);
		boolean isRotatable = this.getIntent().getBooleanExtra(KEY_IS_ROTATABLE, false);
		// A known code locks the activity to that orientation; an unknown code falls to the sensor
		// case and is then treated as rotatable.
		if (!isRotatable) {
			if (screenOrientation.equals(SCREEN_ORIENTATION_LANDSCAPE)) {
				// horizontal in the screen.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (screenOrientation.equals(SCREEN_ORIENTATION_PORTRAIT)) {
				// vertical in the screen.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (screenOrientation.equals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else if (screenOrientation.equals(SCREEN_ORIENTATION_REVERSE_PORTRAIT)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else if (screenOrientation.equals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else if (screenOrientation.equals(SCREEN_ORIENTATION_SENSOR_PORTRAIT)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				// Default is sensor orientation.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				// Sends the unknown-code case through the block below, which replaces the code
				// with the current landscape or portrait value.
				isRotatable = true;
			}
		}

		// For rotatable screens the layout follows the current configuration, e.g. a landscape
		// configuration turns screenOrientation into "1"; any other configuration value leaves the
		// code as it was.
		if (isRotatable) {
			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				screenOrientation = SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				screenOrientation = SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}

		// Passed on to the view, where it doubles margins and picks the 2X banner sizes.
		mIsTablet = this.getIntent().getBooleanExtra(KEY_IS_TABLET, false);
		String trackingTag = this.getIntent().getStringExtra(KEY_TRACKING_TAG);
		
		// ベースレイアウト
		LinearLayout base = new LinearLayout(this);
		base.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		base.setOrientation(LinearLayout.VERTICAL);
		base.setBackgroundColor(Color.LTGRAY);

		NoahResourceManager res = NoahResourceManager.getInstance(this);

		// サイズの取得
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		// 戻るボタン部分
		RelativeLayout backView = new RelativeLayout(this);
		int actionBarHeight = 0;
		int actionBarButtonCommonWidth = 0;
		int buttonWidth = 0;
		int buttonHeight = 0;
		Bitmap buttonBackgroundNormal = null;
		Bitmap buttonBackgroundPressed = null;
		// Bar and button sizes and images depend only on the code being "1"; reverse and sensor
		// codes that stay fixed take the portrait branch.
		if (screenOrientation.equals(SCREEN_ORIENTATION_LANDSCAPE)) {
			actionBarHeight = BitmapUtil.pixelToDip(metrics, 34);
			backView.setBackgroundDrawable(new BitmapDrawable(getResources(), res.getImage(NoahResourceManager.IMG_NAV_BACK_HORIZONTAL)));
			buttonBackgroundNormal = res.getImage(NoahResourceManager.IMG_NAV_BTN_SQ_HORIZONTAL);
			buttonBackgroundPressed = res.getImage(NoahResourceManager.IMG_NAV_BTN_SQ_PRESS_HR);
			buttonWidth = BitmapUtil.pixelToDip(metrics, 70);
			buttonHeight = BitmapUtil.pixelToDip(metrics, 28);
		} else {
			actionBarHeight = BitmapUtil.pixelToDip(metrics, 44);
			backView.setBackgroundDrawable(new BitmapDrawable(getResources(), res.getImage(NoahResourceManager.IMG_NAV_BACK_VERTICAL)));
			buttonBackgroundNormal = res.getImage(NoahResourceManager.IMG_NAV_BTN_SQ_VERTICAL);
			buttonBackgroundPressed = res.getImage(NoahResourceManager.IMG_NAV_BTN_SQ_PRESS_VT);
			buttonWidth = BitmapUtil.pixelToDip(metrics, 70);
			buttonHeight = BitmapUtil.pixelToDip(metrics, 35);
		}
		// The bar spans the width and is exactly actionBarHeight tall.
		backView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, actionBarHeight));

		StateListDrawable buttonBackground = new StateListDrawable();
		// Each entry matches exactly one of pressed or not pressed, so the button shows the normal
		// image at rest and the pressed image while held.
		buttonBackground.addState(new int[] { -android.R.attr.state_pressed }, new BitmapDrawable(getResources(), buttonBackgroundNormal));
		buttonBackground.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), buttonBackgroundPressed));

		// ボタン
		Button backButton = new Button(this);
		backButton.setBackgroundDrawable(buttonBackground);
		backButton.setWidth(buttonWidth);
		backButton.setHeight(buttonHeight);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The back button only closes this activity.
				finish();
			}
		});
		// The same padding is used on both sides of the bar.
		actionBarButtonCommonWidth = BitmapUtil.pixelToDip(metrics, 5);
		backView.setPadding(actionBarButtonCommonWidth, 0, actionBarButtonCommonWidth, 0);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Puts the button at the bar's right edge, centered vertically.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		backView.addView(backButton, lp);

		// テキスト
		TextView textView = new TextView(this);
		textView.setHeight(actionBarHeight);
		// Text size in raw pixels is a third of the bar height by integer division, e.g. a bar
		// height of 133 px gives 44 px text.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionBarHeight / 3);
		textView.setBackgroundColor(Color.rgb(87, 141, 200));
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		textView.setText(res.getText(NoahResourceManager.TEXT_WALL_TITLE));
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textParams.addRule(RelativeLayout.CENTER_VERTICAL);

		// ベースに詰め込む
		base.addView(backView);
		// Children of the vertical base stack in add order: bar, then title, then the list added
		// below.
		base.addView(textView, textParams);

		String uid = this.getIntent().getStringExtra(KEY_UID);
		
		// The activity passes itself as listener, so every callback from load arrives in the
		// methods below.
		mListView = new NoahBannerWallView(this, screenOrientation, this);
		mListView.setUID(uid);
		mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mListView.setIsTablet(mIsTablet);
		mListView.setTrackingTag(trackingTag);
		
		base.addView(mListView);

		// load runs after setContentView; it submits the request to a pool thread, and the results
		// come back through the view's handler.
		setContentView(base);

		// Request load data
		mListView.load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets the adapter accept banner taps again, as a successful tap keeps its click lock set
		// until this call.
		mListView.onResume();
	}

	@Override
	protected void onDestroy() {
		// Puts the previous handler back before the activity goes away, so later errors no longer
		// refer to this activity.
		Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
		super.onDestroy();
	}

	/**
	 * Installed as the process-wide default handler while this activity lives. It logs the error,
	 * posts a toast to the UI thread and closes this activity. It runs on whichever thread threw;
	 * the UI thread cannot go on after it, so its errors go on to the handler from before.
	 */
	class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Logger.e(false, ex.getMessage(), ex);
			// If no handler existed before, main-thread errors also take the toast-and-finish
			// path.
			if (thread == getMainLooper().getThread() && mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, ex);
				return;
			}
			// The toast is posted to the UI thread because this handler runs on the thread that
			// threw.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NoahResourceManager res = NoahResourceManager.getInstance(NoahBannerWallActivity.this);
					Toast.makeText(NoahBannerWallActivity.this, res.getText(NoahResourceManager.TEXT_ERROR_TITLE), Toast.LENGTH_SHORT).show();
				}
			});
			finish();
		}
	}

	// コールバック

	@Override
	public void onProgressUpdate(int progress) {
		// The first update after a load opens the dialog through showDialog, which calls
		// onCreateDialog and sets mProgress; that first value is not applied, and later values
		// move the existing dialog.
		if (mProgress == null) {
			showDialog(DIALOG_PROGRESS);
		} else {
			mProgress.setProgress(progress);
		}
	}

	@Override
	public void onSuccess() {
		// removeDialog drops the managed dialog, so the next showDialog builds a new one; clearing
		// mProgress makes the next onProgressUpdate open it.
		removeDialog(DIALOG_PROGRESS);
		mProgress = null;
	}

	@Override
	public void onFailure() {
		Logger.v(false, "NoahBannerWallView.onFaiure()");
		removeDialog(DIALOG_PROGRESS);
		mProgress = null;
		// The error dialog appears only when the list holds nothing, so a failed later page keeps
		// the banners already shown without a dialog.
		if (mListView.hasNoItem()) {
			showDialog(DIALOG_FAILURE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_PROGRESS) {
			// Kept in mProgress for onProgressUpdate; cancelling the dialog, e.g. with the back
			// key, closes the activity.
			mProgress = new ProgressDialog(this);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			mProgress.setProgress(0);
			return mProgress;
		} else if (id == DIALOG_FAILURE) {
			Logger.v(false, "Create error dialog");
			// エラーダイアログ
			NoahResourceManager res = NoahResourceManager.getInstance(this);
			final String title = res.getText(NoahResourceManager.TEXT_ERROR_TITLE);
			final String message = res.getText(NoahResourceManager.TEXT_ERROR_CONNECTION_FAILURE);
			// Not cancelable, so the dialog closes only through its neutral button.
			return new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setNeutralButton(res.getText(NoahResourceManager.TEXT_CONFIRM), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				};
			}).create();
		}
		// Any other id gives no dialog.
		return null;
	}
}
