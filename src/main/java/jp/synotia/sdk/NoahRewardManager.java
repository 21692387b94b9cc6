package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * manager of reward display.
 */
class NoahRewardManager {

	/** decrease images from up to down */
	public static final int REWARD_EFFECT_DOWN = 400;
	/** increase images from down to up */
	public static final int REWARD_EFFECT_UP = 401;
	
	/**
	 * number of reward defined by App.
	 */
	private int mNumReward = 0;

	/**
	 * whether reward view is displayed or not. default: false.
	 */
	private boolean mAllowDisplay = false;

	/**
	 * image effect defined by App.
	 */
	private int mRewardEffect = REWARD_EFFECT_UP;

	/**
	 * text defined by App.
	 */
	private String mRewardText = null;

	/**
	 * whole time (milliseconds) for animation.
	 */
	private static final int ANIMATION_DURATION = 500;

	/**
	 * time (milliseconds) to keep reward image from animation.
	 */
	private static final int CLOSE_OFFSET = 2000;

	/**
	 * Constructor
	 */
	public NoahRewardManager() {
		mNumReward = 0;
	}

	/**
	 * clear.
	 */
	public void clear() {
		// Only the text is dropped; count, display flag and effect keep their values.
		mRewardText = null;
		System.gc();
	}

	/**
	 * set the number of reward.
	 * @param numReward the number of reward.
	 */
	protected void setNumReward(int numReward) {
		mNumReward = numReward;
	}
	
	/**
	 * @return the number of reward.
	 */
	protected int getNumReward() {
		return mNumReward;
	}

	/**
	 * increment the number of reward by 1
	 */
	protected void incrementNumReward() {
		// There is no bounds check, so the count can go below zero.
		mNumReward++;
	}

	/**
	 * decrement the number of reward by 1
	 */
	protected void decrementNumReward() {
		mNumReward--;
	}
	
	/**
	 * whether reward images are displayed or not.
	 * @param display display or hide.
	 */
	protected void setAllowDisplay(final boolean display) {
		mAllowDisplay = display;
	}

	/**
	 * @return whether reward images are displayed or not.
	 */
	protected boolean isAllowDisplay() {
		return mAllowDisplay;
	}
	
	/**
	 * sets text defined by AP developer.<br>
	 * if null is set, predefined text will be set.
	 * @param text text
	 */
	protected void setText(final String text) {
		Logger.v(false, "SET REWARD TEXT:"+text);
		mRewardText = text;
	}
	
	/**
	 * @return defined reward text
	 */
	protected String getText() {
		return mRewardText;
	}
	
	/**
	 * set reward animation effect.
	 * @param effect effect type
	 */
    protected void setRewardEffect(final int effect) {
    	mRewardEffect = effect;
    }
    
    public FrameLayout getRewardView(final Context context) {
    	// create images from full-to-non or non-to-full.
    	
    	FrameLayout container = new FrameLayout(context);
    	
    	DisplayMetrics metric = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)
				context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metric);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE); 
		paint.setTextSize(16);
		NoahResourceManager manager = NoahResourceManager.getInstance(context);
		// predefined reward text
		String unit = manager.getText(NoahResourceManager.TEXT_NOTIFY_REWARD);
		// App text overrides the predefined text; null means the predefined text is used.
		if (mRewardText != null) {
			unit = mRewardText;
		}
		// Every '#' is replaced with the count, e.g. "# pt" with 3 gives "3 pt".
		String reward = unit.replace("#", String.valueOf(mNumReward));
		
		float width = paint.measureText(reward);
    	
		// The text is drawn at a fixed 240x48 px and the result is scaled afterwards.
		int rewardWidth = 240;
		int rewardHeight = 48;
		
		Bitmap drawnImage = Bitmap.createBitmap(rewardWidth, rewardHeight, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(drawnImage);
		// reward background image
		Bitmap rewardImage = manager.getImage(NoahResourceManager.IMG_REWARD);
		canvas.drawBitmap(rewardImage, 0, 0, paint);
		// The text is centred horizontally and its baseline is at 5/8 of the height. For 48 px
		// that is 30; a 100 px wide text starts at x = 70.
		canvas.drawText(reward, (rewardWidth - width)/2, rewardHeight * 5 / 8, paint);
		
		// The layout size, the scaled bitmap and the slide distance all use these converted
		// values.
		int convertedHeight = BitmapUtil.pixelToDip(metric, rewardHeight);
		int convertedWidth = BitmapUtil.pixelToDip(metric, rewardWidth);
		
		Bitmap scaledImage = BitmapUtil.resizeBitmap(drawnImage , convertedWidth, convertedHeight);
		ImageView imageView = new ImageView(context);
		imageView.setImageBitmap(scaledImage);
		
		TranslateAnimation in = null;
		TranslateAnimation out = null;
		
		// UP slides in from below by its own height and leaves downward. Any other value slides
		// from above.
		if (mRewardEffect == REWARD_EFFECT_UP) {
			in = new TranslateAnimation(0.0f, 0.0f, convertedHeight, 0.0f);
			out = new TranslateAnimation(0.0f, 0.0f, 0.0f, convertedHeight);
		} else {
			in = new TranslateAnimation(0.0f, 0.0f, -convertedHeight, 0.0f);
			out = new TranslateAnimation(0.0f, 0.0f, 0.0f, -convertedHeight);
		}
		in.setStartOffset(0);
		in.setDuration(ANIMATION_DURATION);
		// Slide-out starts at 500 + 2000 = 2500 ms and ends at 3000 ms.
		out.setStartOffset(ANIMATION_DURATION+CLOSE_OFFSET);
		out.setDuration(ANIMATION_DURATION);
		
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(in);
		animationSet.addAnimation(out);
		// Keeps the final off-view offset instead of snapping back into view.
		animationSet.setFillAfter(true);
		
		
		LinearLayout inner = new LinearLayout(context);

		inner.setLayoutParams(new LinearLayout.LayoutParams(convertedWidth, convertedHeight));
		inner.addView(imageView);
		inner.clearAnimation();
		inner.startAnimation(animationSet);
		
		container.removeAllViews();
		container.setLayoutParams(new LinearLayout.LayoutParams(
				convertedWidth, convertedHeight));
		container.addView(inner);
		
		return container;
    	
    }
}
