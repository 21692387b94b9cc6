/*
 * List adapter for the banner wall; it wraps the view's banner list and may add one extra row at
 * the end. Two flags set by the view select that row: hasNoItem turns the whole list into a single
 * message row, and hasNextCursor adds a read-more row after the banners. Each banner row hosts the
 * banner's own view. A tap on it calls the banner's action URL on the thread pool and opens the
 * link URL only on a 200 reply. mIsClicked blocks repeat taps until onResume or a failure clears
 * it.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.apache.http.HttpResponse;

/**
 * バナーウォール用ArrayAdapter
 * 
 */
class NoahBannerWallAdapter extends ArrayAdapter<NoahBannerInterface> {

	private boolean mHasNext = false;
	private boolean mIsTablet = false;
	private boolean mHasNoItem = false;
	private boolean mIsClicked = false;

	public NoahBannerWallAdapter(Context context, List<NoahBannerInterface> objects) {
		// getView builds every row itself, so no layout resource is given.
		super(context, -1, objects);
	}

	/**
	 * タブレットかどうかを指定します。
	 * 
	 * @param flag
	 */
	public void setIsTablet(boolean flag) {
		mIsTablet = flag;
	}

	public void onResume() {
		mIsClicked = false;
	}

	@Override
	public int getCount() {
		// e.g. three banners with a next cursor give 4 rows, the last being read-more; with
		// hasNoItem set the count is 1 whatever the list holds.
		if (mHasNoItem) {
			// アイテムがなければ、次がなくてもとりあえず１つ追加
			return 1;
		} else if (mHasNext) {
			// Listにはないけど、続きの読み込み行のためにカウントを1増やす。
			return super.getCount() + 1;
		} else {
			return super.getCount();
		}
	}

	public void setHasNoItem(boolean flag) {
		mHasNoItem = flag;
	}

	public boolean hasNoItem() {
		return mHasNoItem;
	}

	public void setHasNextCursor(boolean flag) {
		mHasNext = flag;
	}

	public boolean hasNextCursor() {
		return mHasNext;
	}

	@Override
	public NoahBannerInterface getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		LinearLayout rootView = new LinearLayout(getContext());

		rootView.setBackgroundColor(Color.LTGRAY);
		rootView.setGravity(Gravity.CENTER);

		// A banner row unless this is the last row while an extra row is on; with mHasNoItem set,
		// position 0 is the only row and becomes the message.
		if (!mHasNext && !mHasNoItem || position != getCount() - 1) {

			final NoahBannerInterface banner = getItem(position);
			View view = banner.view();
			// A banner view may still sit in a row built by an earlier call, and a view can have
			// only one parent, so it is detached first.
			if (view.getParent() != null) {
				ViewGroup parentView = (ViewGroup) view.getParent();
				parentView.removeAllViews();
			}

			// The vertical margin comes from pixelToDip with 4 and is doubled on tablets.
			int defaultMargin = BitmapUtil.pixelToDip(metrics, 4);
			if (mIsTablet) {
				defaultMargin *= 2;
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(banner.getLayoutWidth(), banner.getLayoutHeight());
			lp.setMargins(0, defaultMargin, 0, defaultMargin);
			view.setLayoutParams(lp);
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 多重タップ対応
					if (mIsClicked) {
						return;
					}
					mIsClicked = true;
					Logger.v(false, "BannerWall onClick()");
					// The user agent comes from a WebView made here on the UI thread, before the
					// request moves to a pool thread.
					final String userAgent = new WebView(getContext()).getSettings().getUserAgentString();
					final String actionUrl = banner.getActionUrl();
					final String linkUrl = banner.getLinkUrl();

					if (actionUrl == null || actionUrl.equals("")) {
						Logger.v(false, "BannerWall: action_url is empty.");
						mIsClicked = false;
						return;
					}

					if (linkUrl == null || linkUrl.equals("")) {
						Logger.v(false, "BannerWall: link_url is empty.");
						mIsClicked = false;
						return;
					}
					
					NoahThreadManager.getThreadPool().submit(new Runnable() {
						@Override
						public void run() {
							try {
								// The link opens only when the action URL answers 200; any other
								// status or an exception only logs and releases the lock.
								HttpResponse response = Http.get(userAgent, actionUrl);
								if (response.getStatusLine().getStatusCode() == 200) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
									getContext().startActivity(intent);
								} else {
									Logger.e(false, "HTTP REQUEST FAILED: " + response.getStatusLine().getStatusCode());
									mIsClicked = false;
								}
							} catch (Exception e) {
								Logger.e(false, e.getMessage(), e);
								mIsClicked = false;
							}
						}
					});
				}
			});
			rootView.addView(view);

		} else {

			// Message row: font 18 and margin 8 through pixelToDip, both doubled on tablets.
			int defaultFontSize = BitmapUtil.pixelToDip(metrics, 18);
			int defaultMargin = BitmapUtil.pixelToDip(metrics, 8);

			if (mIsTablet) {
				defaultFontSize *= 2;
				defaultMargin *= 2;
			}

			TextView moreView = new TextView(getContext());
			moreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);
			moreView.setTextColor(Color.BLACK);
			String text = null;
			// The same row reads as not-found when the list is empty and as read-more when a next
			// page exists.
			if (mHasNoItem) {
				text = NoahResourceManager.getInstance(getContext()).getText(NoahResourceManager.TEXT_WALL_APP_NOT_FOUND);
			} else {
				text = NoahResourceManager.getInstance(getContext()).getText(NoahResourceManager.TEXT_WALL_READ_MORE);
			}
			moreView.setText(text);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, defaultMargin, 0, defaultMargin);
			rootView.addView(moreView, lp);
		}
		// Each row fills the list's width and wraps its content in height.
		rootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		return rootView;
	}
}
