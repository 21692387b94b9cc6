/*
 * Draws a close button pinned to the top-right of a FrameLayout. Without an image, onDraw paints a
 * white disc inside a red ring, with a red cross rotated 45 degrees into an X. With an image, it
 * scales the bitmap to the button and darkens it while a touch is down. setLayout must run before
 * drawing, because it sets the width, height and ring span that onDraw reads, and these are zero
 * until then.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Readyスクリーンの閉じるボタン
 */
class CloseButton extends Button implements View.OnTouchListener {

	/** PushButtonのタッチON/OFFフラグ */
	private boolean mIsTouching = false;

	/** PushButtonの幅 */
	private int mWidth;

	/** PushButtonの高さ */
	private int mHeight;

	/** ボタンの表示イメージ */
	private Bitmap mImage;

	/** 赤色の隙間サイズ */
	private int mSpan;

	/* ハイライト用フィルター */
	private LightingColorFilter filterDefault = new LightingColorFilter(
			0xffffffff, 0x00000000);
	/**
	 * The pressed filter multiplies each color channel by 0x88, darkening the image; the default
	 * multiplies by 0xff and leaves colors unchanged.
	 */
	private LightingColorFilter filterOnPress = new LightingColorFilter(
			0xff888888, 0x00000000);

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public CloseButton(Context context) {
		super(context);

		/* ボタンの背景色 */
		setBackgroundColor(Color.TRANSPARENT);

		/* ボタンの境界線 */
		red.setColor(Color.RED);
		red.setAlpha(230);
		// mSpan is still zero here; setLayout sets the real stroke width later. The paints already
		// exist because field initializers run before this body.
		red.setStrokeWidth(mSpan);
		red.setAntiAlias(true);

		/* ×の色 */
		white.setColor(Color.WHITE);
		white.setAlpha(230);
		white.setAntiAlias(true);

		paint.setAntiAlias(true);

		setOnTouchListener(this);
	}

	/**
	 * ボタンの表示イメージを設定する
	 * 
	 * @param image
	 */
	public void setImage(Bitmap image) {
		mImage = image;
	}

	/** ペイント */
	Paint red = new Paint();
	Paint white = new Paint();
	Paint paint = new Paint();

	/**
	 * ボタンの大きさを設定する
	 * 
	 * @param width
	 *            ボタンの幅
	 * @param height
	 *            ボタンの高さ
	 */
	public void setLayout(int width, int height) {

		WindowManager manager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);

		DisplayMetrics metric = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(metric);

		mWidth = BitmapUtil.pixelToDip(metric, width);
		mHeight = BitmapUtil.pixelToDip(metric, height);
		// The ring span is 3 scaled by density, so 6 at density 2.0.
		mSpan = BitmapUtil.pixelToDip(metric, 3);
		red.setStrokeWidth(mSpan);

		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(mWidth, mHeight,
				Gravity.TOP | Gravity.RIGHT);
		setLayoutParams(p);
	}

	/**
	 * ボタンの表示
	 */
	protected void onDraw(Canvas canvas) {
		canvas.save();

		if (mImage == null) {
			/* 元画像がnull時の×表示 */

			canvas.rotate(45.0f, mWidth / 2, mHeight / 2);

			/* 背景描画 */
			canvas.drawCircle(mWidth / 2, mHeight / 2, mWidth / 2, red);
			// The inner disc's radius is mSpan smaller, leaving a red ring mSpan wide.
			canvas.drawCircle(mWidth / 2, mHeight / 2, (mWidth / 2) - mSpan,
					white);

			/* ×描画 */
			canvas.drawLine(mWidth / 4, mHeight / 2, mWidth / 4 * 3,
					mHeight / 2, red);
			canvas.drawLine(mWidth / 2, mHeight / 4, mWidth / 2, mHeight / 4
					* 3, red);

		} else {
			/* 元画像がnull以外のものを描画 */

			/* リサイズ */
			Bitmap bitmap = BitmapUtil.resizeBitmap(mImage, mWidth, mHeight);

			if (mIsTouching) {
				paint.setColorFilter(filterOnPress);
			} else {
				paint.setColorFilter(filterDefault);
			}

			/* アイコン描画 */
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}

		canvas.restore();
	}

	/**
	 * invalidate redraws so the pressed or released filter shows at once. Returning false leaves
	 * the event to the button's own handling, such as clicks.
	 */
	public boolean onTouch(View v, MotionEvent self) {
		/* タッチ時 */
		if (self.getAction() == MotionEvent.ACTION_DOWN) {
			mIsTouching = true;
		} else if (self.getAction() == MotionEvent.ACTION_CANCEL
				|| self.getAction() == MotionEvent.ACTION_OUTSIDE
				|| self.getAction() == MotionEvent.ACTION_UP) {
			mIsTouching = false;
		}

		invalidate();
		return false;
	}

}
