/*
 * Shows a banner as a WebView that loads a page URL, and turns a tap released inside its bounds
 * into a click. The click requests the action URL on the shared thread pool with the browser user
 * agent; on HTTP 200 it tells the handler, unless the banner is on the banner wall, then opens the
 * link URL in a viewing activity. Most banner settings live in a BannerParams object that
 * setParams can replace, and the interface getters read through to it. mIsClicked blocks further
 * clicks while a request is pending, and clear destroys the WebView at most once.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * HTML banner display class.
 */
@SuppressLint("ClickableViewAccessibility")
class NoahWebBanner extends WebView implements View.OnTouchListener, NoahBannerInterface {

	/**
	 * Parameters shared in Banner / WebBanner.
	 */
	private BannerParams mParams = null;
	
	/**
	 * url loaded into the banner.
	 */
	private String mImageUrl = null;

	/**
	 * whether the banner is clicked or not.
	 */
	private boolean mIsClicked = false;
	
	/**
	 * handler to receive click result messages.
	 */
	private Handler mHandler = null;
	
	/**
	 * flag to destroy webview
	 */
	private boolean mIsWebViewDestroyed = false;
	
	/**
	 * constructor of banner.
	 * @param context context
	 */
	public NoahWebBanner(final Context context) {
		super(context);
		// The view is its own touch listener, so onTouch sees each gesture before the WebView acts
		// on it.
		this.setOnTouchListener(this);
		mParams = new BannerParams();
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
	}
	
	/**
	 * constructor of banner.
	 * @param context context
	 * @param attrs attrs
	 */
	public NoahWebBanner(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
		mParams = new BannerParams();
	}

	@Override
	public void setLinkUrl(final String linkUrl) {
		mParams.setLinkUrl(linkUrl);
	}

	@Override
	public void setActionUrl(final String actionUrl) {
		mParams.setActionUrl(actionUrl);
	}
	
	public void setImageUrl(final String imageUrl) {
		mImageUrl = imageUrl;
		// Any load in progress is stopped first; the new URL then loads only if it differs from
		// the current one, so setting the same URL twice does not reload.
		this.stopLoading();

		String url = imageUrl;
		if (url == null) {
			// to blank page (usually need not)
			url = "about:blank";
		}
		// Before the first load getUrl can be null, and equals(null) is false, so the first URL
		// always loads.
		if (!url.equals(getUrl())) {
			Logger.v(false, "load HTML banner url: "+url);
			this.loadUrl(url);
		}
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}

	public void setHandler(final Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// clear the loaded page unless the banner wall shows it
		if (this.getSdkApiType() != BannerParams.CALL_FROM_BANNER_WALL
				&& getUrl() != null && !getUrl().equals("about:blank")) {
			// The about:blank check in the condition keeps an already blank banner from being
			// reloaded on each detach.
			this.stopLoading();
			this.loadUrl("about:blank");
		}
	}
	
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		
		// Returning true consumes moves, so the WebView never scrolls its content under a finger.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// do nothing
			return true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {

			// While a click is pending, returning false hands the release to the WebView's own
			// handling instead of starting a second request.
			if (mIsClicked) {
				return false;
			}
			
			Logger.d(false, "WebBanner onTouch x: "+event.getX()+" y: "+event.getY());
			Logger.d(false, "WebBanner onTouch view width: "+v.getWidth()+" height: "+v.getHeight());
			
			// cancel when the touch is released outside of the view.
			if ((event.getX()) < 0 || v.getWidth() < event.getX()
					|| event.getY() < 0 || v.getHeight() < event.getY()) {
				Logger.d(false, "WebBanner onTouch cancel");
				// don't dispatch event to WebView, just return true.
				return true;
			}
			
			// Set before the URL checks; it is reset on an empty URL, a non-200 status or an
			// exception, but the success path leaves it set.
			mIsClicked = true;
			Logger.v(false, "NoahBanner onClick()");

			// A throwaway WebView supplies the default user agent string, so the request looks
			// like one from the device's web view; it is destroyed at once.
			WebView webView = new WebView(getContext());
			final String userAgent = webView.getSettings().getUserAgentString();
			webView.destroy();
			final String actionUrl = getActionUrl();
			final String linkUrl = getLinkUrl();
			
			if (actionUrl == null || actionUrl.equals("")) {
				Logger.v(false, "Noah Banner: action_url is empty.");
				mIsClicked = false;
				return false;
			} else if (linkUrl == null || linkUrl.equals("")) {
				Logger.v(false, "Noah Banner: link_url is empty.");
				mIsClicked = false;
				return false;
			}

			// The network request runs off the UI thread; onTouch returns before it finishes.
			NoahThreadManager.getThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					
					try {
						HttpResponse response = Http.get(userAgent, actionUrl);
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// Wall banners send no message, and neither does a banner with no
							// handler, yet both still open the link.
							if (getSdkApiType() != BannerParams.CALL_FROM_BANNER_WALL
									&& mHandler != null) {
								Message message = new Message();
								Bundle data = new Bundle();
								
								// For example, a banner from CALL_FROM_GET_BANNER reports
								// IS_BANNER, and any other non-wall type reports IS_BANNER_VIEW.
								if (getSdkApiType() == BannerParams.CALL_FROM_GET_BANNER) {
									message.what = Noah.NoahCallbackHandler.IS_BANNER;
								} else {
									message.what = Noah.NoahCallbackHandler.IS_BANNER_VIEW;
								}
								data.putInt("result", Noah.STATUS_TOUCHED);
								message.setData(data);
								mHandler.sendMessage(message);
							}

							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(linkUrl));
							// The activity starts from the pool thread with the view's context.
							getContext().startActivity(intent);
						} else {
							Logger.e(false, "HTTP REQUEST FAILED: "+response.getStatusLine().getStatusCode());
							mIsClicked = false;
						}
					} catch (Exception e) {
						Logger.e(false, e.getMessage(), e);
						mIsClicked = false;
					}
				}
			});

			// the click is consumed here.
			return true;
		}
		
		return false;
	}

	@Override
	public void setSdkApiType(final int value) {
		mParams.setSdkApiType(value);
	}

	@Override
	public void setSize(final int value) {
		mParams.setSize(value);
	}

	@Override
	public String getActionUrl() {
		return mParams.getActionUrl();
	}

	@Override
	public String getLinkUrl() {
		return mParams.getLinkUrl();
	}

	@Override
	public int getSize() {
		return mParams.getSize();
	}

	@Override
	public int getLayoutHeight() {
		return mParams.getLayoutHeight(getResources().getDisplayMetrics());
	}

	@Override
	public int getLayoutWidth() {
		return mParams.getLayoutWidth(getResources().getDisplayMetrics(), false);
	}

	@Override
	public void setDisplayType(final String value) {
		mParams.setDisplayType(value);
	}

	@Override
	public void setInfoText(final String value) {
		mParams.setInfoText(value);
	}

	@Override
	public boolean isValid() {
		// Empty strings pass here; onTouch rejects empty action and link URLs only at click time.
		if (getActionUrl() == null
				|| getLinkUrl() == null
				|| mImageUrl == null
				|| getDisplayType() == null) {
			return false;
		}
		return true;
	}

	@Override
	public int getSdkApiType() {
		return mParams.getSdkApiType();
	}

	@Override
	public String getDisplayType() {
		return mParams.getDisplayType();
	}

	@Override
	public String getInfoText() {
		return mParams.getInfoText();
	}
	
	@Override
	public String getSizeForApi() {
		return mParams.getSizeForApi();
	}

	@Override
	public boolean isDefaultBanner() {
		return false;
	}

	@Override
	public boolean isTablet() {
		return mParams.isTablet();
	}

	@Override
	public boolean isFillParent() {
		return mParams.isFillParent();
	}

	@Override
	public boolean isLargeSize() {
		return mParams.isLargeSize();
	}

	@Override
	public void setParams(final BannerParams params) {
		mParams = params;
	}

	@Override
	public View view() {
		return this;
	}
	
	@Override
	public void clear() {
		
		// Guards against destroying the WebView twice.
		if (mIsWebViewDestroyed) {
			return;
		}
		
		Logger.v(false, "NoahWebBanner: clear");
		this.stopLoading();
		this.destroy();
		mIsWebViewDestroyed = true;
	}
	
	public boolean isWebViewDestroyed() {
		return mIsWebViewDestroyed;
	}
	
}
