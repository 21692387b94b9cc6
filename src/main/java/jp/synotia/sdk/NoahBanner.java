/*
 * Draws one ad banner from an image, info text and a size code, and reports taps on it. Sizes,
 * URLs, text and types live in a BannerParams object that the view delegates to, and setParams can
 * replace it. onDraw renders only while isValid holds and picks its layout from getSizeForApi.
 * onClick sends a GET to the action URL on the shared thread pool; on HTTP 200 it notifies the
 * handler and opens the link URL. mIsClicked blocks repeat taps while a request is pending.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import org.apache.http.HttpResponse;

/**
 * One {@link View} (referred to as a "banner") that can be operated with a single layout item.
 */
class NoahBanner extends View
    implements View.OnClickListener, NoahBannerInterface {
  /**
   * Replaced wholesale by setParams, so every delegating getter below reads whichever instance is
   * current.
   */
  private BannerParams mParams = null;
  private Bitmap mBitmapImage = null;
  /**
   * Reloaded from the resource manager on every N or W draw, so it carries nothing from one draw
   * to the next.
   */
  private Bitmap mBlankBanner = null;
  private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Cleared only when a URL is empty or the request fails, so after a 200 response later taps are
   * ignored.
   */
  private boolean mIsClicked = false;
  /**
   * May stay null, in which case no touch callback is sent.
   */
  private Handler mHandler = null;

  /**
   * Both constructors register the view as its own click listener and start with a fresh
   * BannerParams.
   */
  public NoahBanner(Context context) {
    super(context, null);
    this.setOnClickListener(this);
    mParams = new BannerParams();
  }

  public NoahBanner(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setOnClickListener(this);
    mParams = new BannerParams();
  }
  
  /**
   * All five values must be set; until they are, onDraw draws nothing.
   */
  public boolean isValid() {
    return (getActionUrl() != null &&
        getLinkUrl() != null &&
        mBitmapImage != null &&
        getDisplayType() != null && getInfoText() != null);
  }
  
  public void setSize(int type) {
    mParams.setSize(type);
  }
  
  public int getSize() {
    return mParams.getSize();
  }
  
  public int getLayoutHeight() {
    return mParams.getLayoutHeight(getResources().getDisplayMetrics());
  }
  
  public int getLayoutWidth() {
    return mParams.getLayoutWidth(getResources().getDisplayMetrics(), isOldBannerSize());
  }
  
  public String getSizeForApi() {
    return mParams.getSizeForApi();
  }
  
  public boolean isTablet() {
    return mParams.isTablet();
  }
  
  public boolean isLargeSize() {
    return mParams.isLargeSize();
  }
  
  public boolean isDefaultBanner() {
    return mParams.isDefaultBanner();
  }
  
  public boolean isFillParent() {
    return mParams.isFillParent();
  }
  
  public void setLinkUrl(String arg) {
    mParams.setLinkUrl(arg);
  }
  
  public String getLinkUrl() {
    return mParams.getLinkUrl();
  }
  
  public void setActionUrl(String arg) {
    mParams.setActionUrl(arg);
  }
  
  public String getActionUrl() {
    return mParams.getActionUrl();
  }
  
  public void setInfoText(String arg) {
    mParams.setInfoText(arg);
  }
  
  public String getInfoText() {
    return mParams.getInfoText();
  }
  
  public void setImage(Bitmap arg) {
    mBitmapImage = arg;
  }
  
  public Bitmap getImage() {
    return mBitmapImage;
  }
  
  public void setHandler(Handler handler) {
    mHandler = handler;
  }
  
  public void setSdkApiType(int value) {
    mParams.setSdkApiType(value);
  }
  
  public int getSdkApiType() {
    return mParams.getSdkApiType();
  }
  
  public void setDisplayType(String value) {
    mParams.setDisplayType(value);
  }
  
  public String getDisplayType() {
    return mParams.getDisplayType();
  }
  
  /**
   * True for a custom display type once an image is set; it selects the _OLD width constants in
   * getLayoutWidth and onDraw.
   */
  private boolean isOldBannerSize() {
    return (mBitmapImage != null && BannerParams.DISPLAY_TYPE_CUSTOM.equals(getDisplayType()));
  }
  
  public void clear() {
  }
  
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!isValid()) {
      return;
    }
    
    DisplayMetrics dm = getResources().getDisplayMetrics();
    int lineSpacing = 18;
    
    // Size codes other than N and W get no text layout: NB and WB draw the image resized to the
    // layout size, and any other code draws nothing.
    if (!getSizeForApi().equals("N")
        && !getSizeForApi().equals("W")) {
      if (getSizeForApi().equals("NB")
          || getSizeForApi().equals("WB")) {
        canvas.drawBitmap(BitmapUtil.resizeBitmap(mBitmapImage,
            getLayoutWidth(), getLayoutHeight()), 0, 0, mPaint);
      }
      return;
    }
    
    // The second entry stays empty unless divideText splits the text, and an empty second entry
    // means only one line is drawn.
    String[] stringArray = {"", ""};
    int margin = BitmapUtil.pixelToDip(dm, 3);
    int width;
    int height;
    int imageSize;
    int textSize;
    int tx_x;
    int tx_y;
    
    if (getSizeForApi().equals("N")) {
      width = (isOldBannerSize())
          ? BitmapUtil.pixelToDip(dm, BannerParams.STANDARD_WIDTH_OLD)
          : BitmapUtil.pixelToDip(dm, BannerParams.STANDARD_WIDTH);
      height = BitmapUtil.pixelToDip(dm, BannerParams.STANDARD_HEIGHT);
      imageSize = BitmapUtil.pixelToDip(dm, 44);
      textSize = BitmapUtil.pixelToDip(dm, 14);
      mBlankBanner = NoahResourceManager.getInstance(getContext()).getImage(NoahResourceManager.IMG_BLANK_BANNER_PORT_HALF);
      mPaint.setTextSize(textSize);
      // The text size is set on the paint just before this, because divideText measures with that
      // paint. Both this size and the 226 limit are taken before the tablet doubling, so
      // measurement and limit scale together.
      stringArray = divideText(getInfoText(),
          BitmapUtil.pixelToDip(dm, 226), mPaint);
      tx_x = BitmapUtil.pixelToDip(dm, 50);
      if (stringArray[1].equals("")) {
        //change the Y variable for one-line(1) or two-line(2) character
        tx_y = BitmapUtil.pixelToDip(dm, 28);
      } else {
        tx_y = BitmapUtil.pixelToDip(dm, 19);
      }
    } else {
      Logger.v(false, "banner is landscape");
      width = (isOldBannerSize())
          ? BitmapUtil.pixelToDip(dm, BannerParams.WIDE_WIDTH_OLD)
          : BitmapUtil.pixelToDip(dm, BannerParams.WIDE_WIDTH);
      height = BitmapUtil.pixelToDip(dm, BannerParams.WIDE_HEIGHT);
      imageSize = BitmapUtil.pixelToDip(dm, 26);
      textSize = BitmapUtil.pixelToDip(dm, 13);
      mBlankBanner = NoahResourceManager.getInstance(getContext()).getImage(NoahResourceManager.IMG_BLANK_BANNER_LAND_HALF);
      // The wide layout never splits its text; the whole info text is drawn as one line.
      stringArray[0] = getInfoText();
      tx_x = BitmapUtil.pixelToDip(dm, 33);
      tx_y = BitmapUtil.pixelToDip(dm, 20);
    }
    
    // If the resource manager gives no blank image, a transparent bitmap of the undoubled width
    // and height is used instead, and it is later resized to the final size.
    if (mBlankBanner == null) {
      mBlankBanner = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
    
    // Tablets double every measure, including lineSpacing, which still goes through pixelToDip
    // when the second line is placed.
    if (isTablet()) {
      textSize *= 2;
      width *= 2;
      height *= 2;
      imageSize *= 2;
      margin *= 2;
      tx_x *= 2;
      tx_y *= 2;
      lineSpacing *= 2;
    }
    
    // The default display draws white text over the blank background, with the image as a square
    // icon inset by margin; any other display type stretches the image over the full width and
    // height.
    if (getDisplayType().equals(BannerParams.DISPLAY_TYPE_DEFAULT)) {
      mPaint.setColor(Color.WHITE);
      mPaint.setTextSize(textSize);
      canvas.drawBitmap(BitmapUtil.resizeBitmap(mBlankBanner, width, height), 0, 0, mPaint);
      canvas.drawBitmap(BitmapUtil.resizeBitmap(mBitmapImage, imageSize, imageSize), margin, margin, mPaint);
      canvas.drawText(stringArray[0], tx_x, tx_y, mPaint);
      if (!stringArray[1].equals("")) {
        canvas.drawText(stringArray[1], tx_x,
            tx_y + BitmapUtil.pixelToDip(dm, lineSpacing), mPaint);
      }
    } else {
      canvas.drawBitmap(BitmapUtil.resizeBitmap(mBitmapImage, width, height), 0, 0, mPaint);
    }
    
  }
  
  /**
   * Splits str into two lines by binary search for the longest prefix whose measured width stays
   * within width. Text that fits is returned whole with an empty second part. The remainder is
   * never measured, so the second line can be wider than width. Example: 10 chars of 10 px each,
   * width 45, tries break points 5 (50, too wide), 2, 3, then 4 (40, with tail 5 one away), giving
   * lines of 4 and 6 chars.
   */
  private static String[] divideText(String str, int width, Paint p) {
    String[] returnStr = {
        "", ""
    };
    int length = str.length();
    int i = 0;
    int head = 0;
    int tail = length;
    int breakPosition = 0;
    String subStr = "";
    
    // An empty string measures 0, so it returns here for any non-negative width.
    if ((int) p.measureText(str) <= width) {
      returnStr[0] = str;
      return returnStr;
    }
    breakPosition = (tail + head) / 2;
    do {
      subStr = str.substring(0, breakPosition);
      i = (int) p.measureText(subStr);
      if (i < width) {
        if (tail - breakPosition <= 1) {
          break;
        } else {
          head = breakPosition;
        }
      } else if (i > width) {
        if (breakPosition - head <= 1) {
          breakPosition = head;
          subStr = str.substring(0, breakPosition);
          break;
        } else {
          tail = breakPosition;
        }
      } else {
        break;
      }
      breakPosition = (tail + head) / 2;
    } while (true);
    returnStr[0] = subStr;
    returnStr[1] = str.substring(breakPosition);
    return returnStr;
  }
  
  public void onClick(View v) {
    if (mIsClicked) { // this is not thread safe.
      return;
    }
    mIsClicked = true;

    Logger.v(false, "NoahBanner onClick()");
    // A throwaway WebView is made only to read the default user agent, on the click's thread,
    // before the work moves to the pool.
    WebView webview = new WebView(getContext());
    final String userAgent = webview.getSettings().getUserAgentString();
    webview.destroy();
    final String actionUrl = getActionUrl();
    final String linkUrl = getLinkUrl();

    // An empty URL clears mIsClicked so a later tap can try again.
    if (actionUrl == null || actionUrl.equals("")) {
      Logger.v(false, "Noah Banner: action_url is empty.");
      mIsClicked = false;
      return;
    }
    if (linkUrl == null || linkUrl.equals("")) {
      Logger.v(false, "Noah Banner: link_url is empty.");
      mIsClicked = false;
      return;
    }

    NoahThreadManager.getThreadPool().submit(new Runnable() {
      public void run() {
        try {
          HttpResponse res = Http.get(userAgent, actionUrl);
          if(res.getStatusLine().getStatusCode() == 200) {
            // Banner-wall calls get no callback; the others get IS_BANNER for CALL_FROM_GET_BANNER
            // and IS_BANNER_VIEW otherwise, each with result STATUS_TOUCHED.
            if (getSdkApiType() != BannerParams.CALL_FROM_BANNER_WALL && mHandler != null) {
              Message msg = new Message();
              Bundle bundle = new Bundle();
              if (getSdkApiType() == BannerParams.CALL_FROM_GET_BANNER) {
                msg.what = Noah.NoahCallbackHandler.IS_BANNER;
              } else {
                msg.what = Noah.NoahCallbackHandler.IS_BANNER_VIEW;
              }
              bundle.putInt("result", Noah.STATUS_TOUCHED);
              msg.setData(bundle);
              mHandler.sendMessage(msg);
            }
            // Opens the link in whatever app handles ACTION_VIEW for that URI.
            Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(linkUrl));
            getContext().startActivity(intent);
          } else {
            Logger.e(false, "HTTP REQUEST FAILED: " + res.getStatusLine().getStatusCode());
            mIsClicked = false;
          }
        } catch (Exception e) {
          Logger.e(false, e.getMessage(), e);
          mIsClicked = false;
        }
      }
    });
  }

  public void setParams(BannerParams params) {
    mParams = params;
  }

  /**
   * Lets callers that hold only the interface add this banner to a layout.
   */
  public View view() {
    return this;
  }
}
