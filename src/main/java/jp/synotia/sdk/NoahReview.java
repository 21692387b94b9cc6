package jp.synotia.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * singleton class for review functionality.
 */
class NoahReview {

	private static NoahReview INSTANCE = null;
	
	/**
	 * context. this is set on constructor
	 */
	private Context mContext = null;
	/**
	 * handler to receive result messages.
	 */
	private Handler mHandler = null;
	
	/**
	 * user agent used to access the action url.
	 */
	private String mUserAgent = null;
	
	/**
	 * review icon.
	 */
	private Bitmap mReviewIcon = null;
	
	/**
	 * whether review display is allowed. default: true.
	 */
	private boolean mAllowDisplay = true;
	
	/**
	 * whether review is clicked once or not. default: false.
	 */
	private boolean mIsClicked = false;
	
	private static final int MESSAGE_RECEIVER = 10;

	private String mAppName = null;
	private String mImageUrl = null;
	private String mActionUrl = null;
	private String mLinkUrl = null;
	private String mInfoText = null;
	private String mBackText = null;
	private String mLinkText = null;
	
	/**
	 * currently displayed dialog.
	 */
	private Dialog mDialog = null;
	
	/**
	 * constructor.
	 * @param context
	 */
	private NoahReview(final Context context) {
		mContext = context;
	}

	/**
	 * get the singleton instance.
	 * @param context context
	 * @return instance
	 */
	public static synchronized NoahReview getInstance(final Context context) {
		// The context is used only when the instance is first created. Later calls return the
		// existing instance with its original context until clear() runs.
		if (INSTANCE == null) {
			INSTANCE = new NoahReview(context);
		}
		return INSTANCE;
	}
	
	/**
	 * clear.
	 */
	public void clear() {
		
		// The dialog is dismissed first, because dismissDialog needs mDialog. The next getInstance
		// then builds a fresh instance; this object's display and clicked flags are left as they
		// are.
		dismissDialog();
		
		INSTANCE = null;
		mContext = null;
		mHandler = null;
		mUserAgent = null;
		mReviewIcon = null;
		
		mAppName = null;
		mImageUrl = null;
		mActionUrl = null;
		mLinkUrl = null;
		mInfoText = null;
		mBackText = null;
		mLinkText = null;
		
		System.gc();
	}

	/**
	 * set message handler.
	 * @param handler handler
	 */
	public void setHandler(final Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * set browser user agent.
	 * @param ua user agent string.
	 */
	public void setUserAgent(final String ua) {
		mUserAgent = ua;
	}
	
	/**
	 * set review icon bitmap.
	 * @param stream input stream
	 */
	public void setReviewIcon(final InputStream stream) {
		// The icon is scaled to the platform app icon size, square. mContext must still be set, so
		// this fails after clear().
		int staticReviewIconSize = (int) mContext.getResources().getDimension(android.R.dimen.app_icon_size);
		
		// resize with exact size
		Bitmap icon = BitmapFactory.decodeStream(stream);
		mReviewIcon = BitmapUtil.resizeBitmap(icon, staticReviewIconSize, staticReviewIconSize);
		
		// Only a warning is logged; createDialog still passes mReviewIcon as it is.
		if (mReviewIcon == null) {
			Logger.v(false, "Noah Review: could not get review icon image from web.");
		}
		
	}

	@SuppressWarnings("deprecation")
	public Dialog createDialog() {
		
		// The fields are copied into finals so the button handlers and the worker task use the
		// values present when the dialog was built. Later setters or clear() do not change an open
		// dialog.
		final Handler handler = mHandler;
		final String userAgent = mUserAgent;
		final String actionUrl = mActionUrl;
		final String linkUrl = mLinkUrl;
		final Context context = mContext;
		
		// Both URLs are required. Giving up here also resets the clicked flag, and no dialog is
		// built or stored.
		if (actionUrl == null || actionUrl.equals("")) {
			Logger.v(false, "Noah Review: action_url is empty");
			mIsClicked = false;
			return null;
		} else if (linkUrl == null || linkUrl.equals("")) {
			Logger.v(false, "Noah Review: link_url is empty");
			mIsClicked = false;
			return null;
		}
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setIcon(new BitmapDrawable(mContext.getResources(), mReviewIcon));
		dialogBuilder.setTitle(mAppName);
		dialogBuilder.setMessage(mInfoText);
		// The back key cannot close the dialog; only the two buttons do.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				// The search key is reported as handled so it has no effect while the dialog is
				// up.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true; // do nothing
				}
				return false;
			}
		});
		dialogBuilder.setPositiveButton(mLinkText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				mIsClicked = false;

				// access to action url & intent link url.
				NoahThreadManager.getThreadPool().submit(new Runnable() {
					
					@Override
					public void run() {
						
						// Results reach the handler under MESSAGE_RECEIVER with "result": 901 for
						// failure, 902 when the action URL answered 200, and 903 for the back
						// button.
						Message message = new Message();
						message.what = MESSAGE_RECEIVER;
						Bundle data = new Bundle();
						
						// Access the action url.
						try {
							// Any exception from the request or the status check falls to the
							// catch below and is reported as 901.
							HttpResponse response = Http.get(userAgent, actionUrl);
							
							int statusCode = response.getStatusLine().getStatusCode();
							
							if (statusCode != HttpStatus.SC_OK) {
								Logger.v(false, "Access to review action url is failed.");
								data.putInt("result", Noah.STATUS_FAILURE);
								message.setData(data);
								handler.sendMessage(message);
								
								return;
							}
							
							// 902 is sent before the link is opened. If no activity can handle the
							// link, a 901 follows, so the receiver may see both.
							data.putInt("result", Noah.STATUS_TOUCHED);
							message.setData(data);
							handler.sendMessage(message);

							Logger.d(false, "URI Intent:" + linkUrl);

							// start intent to open the link url
							handler.post(new Runnable() {

								@Override
								public void run() {
									// A new Message is needed because the outer one was already
									// sent and cannot be reused.
									Message message = new Message();
									message.what = MESSAGE_RECEIVER;
									Bundle data = new Bundle();
									
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW,
												Uri.parse(linkUrl));
										context.startActivity(intent);
									} catch (ActivityNotFoundException e) {
										Logger.v(false, "failed to start activity of link url");
										data.putInt("result", Noah.STATUS_FAILURE);
										message.setData(data);
										handler.sendMessage(message);
									}

								}
								
							});
						} catch (Exception e) {
							Logger.v(false, "failed to access review action url");
							data.putInt("result", Noah.STATUS_FAILURE);
							message.setData(data);
							handler.sendMessage(message);
						}

					}
				});
				
			}
		});
		
		dialogBuilder.setNegativeButton(mBackText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				mIsClicked = false;
				Message message = new Message();
				message.what = MESSAGE_RECEIVER;
				Bundle data = new Bundle();
				data.putInt("result", Noah.STATUS_CLOSE);
				message.setData(data);
				handler.sendMessage(message);
			}
		});
		
		// The dialog is kept so dismissDialog can close it. The dismiss listener clears it, so
		// later dismissDialog calls do nothing.
		mDialog = dialogBuilder.create();
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				mDialog = null;
				Logger.d(false, "Review dialog is dissmissed.");
			}
		});
		return mDialog;
	}
	
	/**
	 * set whether review display is allowed or not.
	 * @param allow flag.
	 */
	public void setAllowDisplay(final boolean allow) {
		mAllowDisplay = allow;
	}
	
	/**
	 * @return whether review display is allowed or not.
	 */
	public boolean isAllowDisplay() {
		return mAllowDisplay;
	}

	/**
	 * set whether review is clicked or not.
	 * @param clicked clicked or not
	 */
	public void setClicked(final boolean clicked) {
		mIsClicked = clicked;
	}

	/**
	 * @return whether review is clicked once or not.
	 */
	public boolean isClicked() {
		return mIsClicked;
	}

	/**
	 * @param appName app name
	 */
	public void setAppName(final String appName) {
		mAppName = appName;
	}

	/**
	 * @return the mAppName
	 */
	public String getAppName() {
		return mAppName;
	}

	/**
	 * @param imageUrl the mImageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	/**
	 * @return the mImageUrl
	 */
	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * @param actionUrl the mActionUrl to set
	 */
	public void setActionUrl(String actionUrl) {
		mActionUrl = actionUrl;
	}

	/**
	 * @return the mActionUrl
	 */
	public String getActionUrl() {
		return mActionUrl;
	}

	/**
	 * @param linkUrl the mLinkUrl to set
	 */
	public void setLinkUrl(String linkUrl) {
		mLinkUrl = linkUrl;
	}

	/**
	 * @return the mLinkUrl
	 */
	public String getLinkUrl() {
		return mLinkUrl;
	}

	/**
	 * @param infoText the mInfoText to set
	 */
	public void setInfoText(String infoText) {
		mInfoText = infoText;
	}

	/**
	 * @return the mInfoText
	 */
	public String getInfoText() {
		return mInfoText;
	}

	/**
	 * @param backText the mBackText to set
	 */
	public void setBackText(String backText) {
		mBackText = backText;
	}

	/**
	 * @return the mBackText
	 */
	public String getBackText() {
		return mBackText;
	}

	/**
	 * @param linkText the mLinkText to set
	 */
	public void setLinkText(String linkText) {
		mLinkText = linkText;
	}

	/**
	 * @return the mLinkText
	 */
	public String getLinkText() {
		return mLinkText;
	}

	/**
	 * dismiss dialog
	 */
	public void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

}
