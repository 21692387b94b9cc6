/*
 * Static bitmap and sizing helpers: scaling a bitmap to exact dimensions, multiplying a value by
 * screen density, and finding a text size that fits a width.
 */
package jp.synotia.sdk;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;

class BitmapUtil {

	/**
	 * 画像のリサイズ
	 * @param bmp 元画像
	 * @param width 幅
	 * @param height 高さ
	 * @return リサイズした画像
	 */
	public static Bitmap resizeBitmap(Bitmap bmp, float width, float height){

		// Separate x and y factors, so the aspect ratio is not kept.
		float xScale = width / bmp.getWidth();
		float yScale = height / bmp.getHeight();

		Matrix mtx = new Matrix();
		mtx.postScale(xScale, yScale);

		Bitmap output = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), mtx, true);
		return output;
	}
	
	/**
	 * ピクセルをdipの変換する
	 * @param metric DisplayMetrics
	 * @param value ピクセル
	 * @return dip
	 */
	public static int pixelToDip(DisplayMetrics metric, int value) {
		// Multiplies by density and truncates: 50 at density 1.5 gives 75, and 25 at 1.5 gives 37.
		return (int) (metric.density * value);
	}
	
	/**
	 * テキストサイズの計算
	 * @param maxWidth viewの幅 実際はTextViewの幅 - 左側の一番イメージの幅
	 * @param text infotext
	 * @return float サイズ
	 */
	public static float textSizeForString(float maxWidth,String text){
		float textSize = 30.0f;
		
		final float minSize = 8.0f;
		Logger.d(false,"VIEW WIDTH:"+maxWidth);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		// 幅に収まるか最小サイズになるまで1ずつ小さくする
		while(true){
			paint.setTextSize(textSize); 
			float strWidth = paint.measureText(text); 
			Logger.d(false,"TEXT WIDTH:"+strWidth+" TEXT SIZE:"+textSize);
			// Steps down from 30 by 1. The first size whose measured width is under maxWidth wins,
			// and 8 is returned even if the text still overflows.
			if(strWidth < maxWidth || textSize == minSize){
				break;
			}
			textSize -= 1.0f;
		}
		Logger.d(false,"TEXT SIZE:"+textSize);
		return textSize;
	}
}
