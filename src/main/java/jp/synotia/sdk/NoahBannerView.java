/*
 * A single FrameLayout banner container, kept in a static instance, that shows either a bitmap
 * banner or a web banner with a close button on top. Callers buffer the next banner's data through
 * the setters; attachBanner then hands the buffers to the chosen banner, clears them, lays out the
 * view, slides it in and starts a refresh timer. Each timer tick posts IS_REFRESH to the handler;
 * refreshBanner slides the current banner out and then calls attachBanner again.
 * mIsAttachedToWindow, mIsRefresh and mTimer are shared between the timer thread, the animations
 * and the attach and detach callbacks. Detaching always empties the view and reports a close
 * status through the handler.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * バナーViewクラス
 */
class NoahBannerView extends FrameLayout {
  /**
   * アニメーション時間
   */
  private static final int EFFECT_INTERVAL = 500;

  /**
   * バナーの表示最小時間
   */
  private static final int MIN_INTERVAL_TIME= 12000;

  /**
   * NoahBannerViewインスタンス
   */
  private static NoahBannerView INSTANCE = null;

  /**
   * Attachedチェック
   */
  private boolean mIsAttachedToWindow = false;

  /**
   * バナーの表示方向
   */
  private int mEffect = BANNER_EFFECT_DOWN;
  
  /**
   * リフレッシュ判定用タイマー
   */
  private Timer mTimer = null;
  
  /**
   * リフレッシュ コンテナ表示可否フラグ
   */
  private boolean mAllowDisplay = true;

  /**
   * 現在表示中のバナー
   */
  private NoahBannerInterface mCurrentBanner = null;
  
  /**
   * 通常バナー
   */
  private NoahBanner mBanner = null;
  
  /**
   * Webバナー
   */
  private NoahWebBanner mWebBanner = null;
  
  /**
   * 閉じるボタンレイヤー
   */
  private FrameLayout mCloseButtonLayer = null;

  /**
   * リフレッシュ間隔（ミリ秒）
   */
  private int mRefreshRate = 12000;
  
  /**
   * リフレッシュ中フラグ
   */
  private boolean mIsRefresh = false;
  
  /**
   * メッセージ用ハンドラ
   */
  private Handler mHandler = null;
  
  /**
   * リンクURL バッファ
   */
  private String mBufferLinkUrl = null;
  
  /**
   * アクションURL バッファ
   */
  private String mBufferActionUrl = null;
  
  /**
   * 情報 バッファ
   */
  private String mBufferInfoText = null;
  
  /**
   * バナーイメージ バッファ
   */
  private Bitmap mBufferBitmapImage = null;
  
  /**
   * バナークリエイティブURL バッファ
   */
  private String mBufferImageUrl = null;
  
  /**
   * 表示タイプ バッファ
   */
  private String mBufferDisplayType = null;
  
  /**
   * トラッキングタグ
   */
  private String mTrackingTag = null;

  /**
   *  表示方向の定義（デフォルト）
   */
  public static final int BANNER_EFFECT_DOWN = 400;

  /**
   *  表示方向の定義
   */
  public static final int BANNER_EFFECT_UP = 401;
  
  /**
   * リクエストパラメータ
   */
  private BannerParams mParams = new BannerParams();

  /**
   * クリア済みフラグ
   */
  private boolean mIsCleared = false;
  
  /**
   * インスタンスの取得
   * @param context
   */
  public static NoahBannerView getInstance(
      Context context) {
    
    // The first call creates the view with the given context. Later calls return the same object
    // and ignore their context until clear() resets INSTANCE.
    if (INSTANCE == null) {
      INSTANCE = new NoahBannerView(context);
    }
    
    return INSTANCE;
  }
  
  /**
   * コンストラクタ
   * @param context
   */
  private NoahBannerView(Context context) {
    // No attribute set is passed, because this view is only built in code.
    super(context, null);

    // Both banner kinds are created up front so that setters such as setSize can forward to both.
    // attachBanner picks one of them per display type.
    mBanner = new NoahBanner(context);
    mWebBanner = new NoahWebBanner(context);

    /*
     * ボタンを前面に出して表示するためのレイヤー
     */
    mCloseButtonLayer = new FrameLayout(context);
  }
  
  /**
   * インスタンスの初期化
   */
  public void clear() {
    // With this flag set, any later attachBanner call returns at once, including one from a close
    // animation that is still running.
    mIsCleared = true;
    // Dropping INSTANCE makes the next getInstance build a new view. This object is not reused.
    INSTANCE = null;

    // A running refresh timer is stopped, as its next tick would post to the nulled handler.
    cancelTimerTask();

    mBanner = null;

    // Only the web banner gets its own clear here. The bitmap banner is simply dropped.
    if (mWebBanner != null) {
      mWebBanner.clear();
      mWebBanner = null;
    }

    mCurrentBanner = null;

    mCloseButtonLayer = null;

    mHandler = null;
    
    mBufferActionUrl = null;
    mBufferBitmapImage = null;
    mBufferDisplayType = null;
    mBufferInfoText = null;
    mBufferLinkUrl = null;
    mTrackingTag = null;

    // Asks the VM to collect, so the released bitmaps and views can be reclaimed.
    System.gc();
  }	  

  /**
   * バナーを閉じる。
   */
  public void closeBanner() {
    // The flag is marked detached first. A timer tick that runs during this call then cancels its
    // own task instead of posting a refresh.
    mIsAttachedToWindow = false;

    //トラッキングタグの初期化
    mTrackingTag = null;

    //現在のタイマーをキャンセル
    cancelTimerTask();

    // Removing the view from an attached parent triggers onDetachedFromWindow, which sends the
    // close status to the handler.
    ViewGroup p = (ViewGroup)getParent();
    if(p != null) {
      p.removeView(this);
    }
    // removeView leaves this view's children in place. This call empties them and releases the
    // current banner.
    clearBannerImage();
  }


  /**
   * バナーを閉じる前にアニメーションを行う。
   */
   public void closeBannerWithEffect() {
     
     // Only "N" and "W" sizes slide out. Every other size closes at once with no animation.
     if (mParams.getSizeForApi().equals("N") 
         || mParams.getSizeForApi().equals("W")) { // NormalWide banner    

       // Animationオブジェクト
       TranslateAnimation animation;

       // 高さ定義
       int mHeight = getSlideHeight();

      if (mEffect == BANNER_EFFECT_UP) {
        //バナーを下へ移動して非表示
        animation = new TranslateAnimation(0, 0, 0, mHeight);
      } else {
        //バナーを上へ移動して非表示
        animation = new TranslateAnimation(0, 0, 0, -mHeight);
      }

      //今すぐに移動開始
      animation.setStartOffset(0);

      //500msで移動
      animation.setDuration(EFFECT_INTERVAL);

      //アニメーション イベント処理
      animation.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationStart(Animation arg0) {
        }
        public void onAnimationRepeat(Animation arg0) {
        }
        public void onAnimationEnd(Animation arg0) {
          // closeBanner runs only after the 500 ms slide, so the view stays in its parent while
          // the animation plays.
          closeBanner();
        }
      });
      
      //アニメーション開始
      startAnimation(animation);
     } else { //Large or Square banner
      closeBanner();
     }
   }
  
  /**
   * バナーイメージを削除する。
   */
  private void clearBannerImage() {
    
    //Timerのキャンセル
    cancelTimerTask();
    
    //ボタンレイヤーをからにする。
    if (mCloseButtonLayer != null) {
      // The close-button layer holds the banner view and the close button, so emptying it removes
      // both.
      mCloseButtonLayer.removeAllViews();
    }
    
    // レイアウトをクリア
    removeAllViews();
    
    //クラスメンバをクリア
    if (mCurrentBanner != null) {
      // After this, the getters that read mCurrentBanner need another attachBanner before they can
      // be used.
      mCurrentBanner.clear();
      mCurrentBanner = null;
    }
  }
  
  
  /**
   * バナーview用Handlerの設定
   * @param handler
   */
  public void setHandler(Handler handler) {
    // The refresh task posts through mHandler directly. A handler must therefore be set before a
    // refresh timer starts.
    mHandler = handler;
    mBanner.setHandler(mHandler);
    mWebBanner.setHandler(mHandler);
  }
  
  /**
   * バナーの表示方向をセットします。
   * @param effect BANNER_EFFECT_UP or BANNER_EFFECT_DOWN
   */
  public void setEffect(int effect) {
    // Any value other than BANNER_EFFECT_UP behaves like the default downward effect.
    mEffect = effect;
  }
  
  
  /**
   * リフレッシュ コンテナ表示可否フラグを設定します。
   * @param allow
   */
  public void setAllowDisplay(boolean allow) {
    mAllowDisplay = allow;
  }
  
  /**
   * リフレッシュ コンテナ表示可否フラグを取得します。
   */
  public boolean isAllowDisplay() {
    return mAllowDisplay;
  }

  /**
   * The API type decides what onAttachedToWindow does and which message code onDetachedFromWindow
   * sends.
   */
  public void setSdkApiType(int type) {
    mParams.setSdkApiType(type);
    mBanner.setSdkApiType(type);
    mWebBanner.setSdkApiType(type);
  } 

  public int getSdkApiType() {
    return mParams.getSdkApiType();
  } 

  /**
   * The setters in this group only buffer a value. attachBanner passes it to the chosen banner and
   * then nulls the buffer, so each value applies to one attach.
   */
  public void setDisplayType(String displayType) {
    mBufferDisplayType = displayType;
  }

  /**
   * The getters read the current banner, not the buffers. mCurrentBanner is null before the first
   * valid attach and after closeBanner.
   */
  public String getDisplayType() {
    return mCurrentBanner.getDisplayType();
  }

  public void setActionUrl(String actionUrl) {
    mBufferActionUrl = actionUrl;

  }

  public String getActionUrl() {
    return mCurrentBanner.getActionUrl();
  }

  public void setLinkUrl(String linkUrl) {
    mBufferLinkUrl = linkUrl;
  }

  public String getLinkUrl() {
    return mCurrentBanner.getLinkUrl();
  }

  public void setInfoText(String infoText) {
    mBufferInfoText = infoText;
  }

  public String getInfoText() {
    return mCurrentBanner.getInfoText();
  }

  /**
   * 各バナーにバナーサイズを伝える
   * @param sizeType
   */
  public void setSize(int sizeType) {
    // Forwarded to params and to both banners, so whichever banner attachBanner picks has the same
    // size.
    mParams.setSize(sizeType);
    mBanner.setSize(sizeType);
    mWebBanner.setSize(sizeType);
  }
  
  /**
   * return sizeType
   */
  public int getSize() {
    return mParams.getSize();
  }
  
  /**
   * for SDK Api Bannersize
   * return sizeType
   */
  public String getSizeForApi() {
    return mParams.getSizeForApi();
  }
  
  /**
   * 現在のバナーがデフォルトバナー（バーチャルバナー）か判断する.
   * return true:default banner
   */
  public boolean isDefaultBanner() {
    return mParams.isDefaultBanner();
  }
  
  /**
   * バナーイメージを設定する
   * @param bitmap
   */
  public void setImage(Bitmap bitmap) {
    mBufferBitmapImage = bitmap;
  }

  /**
   * バナークリエイティブのURL
   */
  public void setImageUrl(String url) {
    mBufferImageUrl = url;
  }
  
  /*
   * トラッキングタグを登録する.
   */
  public void setTrackingTag(String trackingTag) {
    mTrackingTag = trackingTag;
  }
  
  /*
   * トラッキングタグを返す.
   */
  public String getTrackingTag() {
    return mTrackingTag;
  }
  
 /*
  * リフレッシュ間隔を登録する.
  */
  public void setRefreshRate(int rate) {
    // The rate is stored in milliseconds. For example, 12 becomes 12000 and getRefreshRate returns
    // 12; fractions of a second cannot be set.
    mRefreshRate = rate * 1000;
  }
  
 /*
  * リフレッシュ間隔を返す.
  */
  public int getRefreshRate() {
    return mRefreshRate / 1000;
  }
  
 /*
  * リフレッシュ中フラグを返す.
  */
  public boolean isRefresh() {
    return mIsRefresh;
  }
  
  /**
   * リフレッシュのタイマーをセットする。
   */
  private void setRefreshTimer() {
    
    // While a refresh cycle is running, a detached view gets no new timer.
    if (mIsRefresh && !mIsAttachedToWindow) {
      return;
    }
    
    //既にリフレッシュタイマーが動いていたら何もしない。
    if (mTimer == null) {
      
      Logger.v(false, "Set refresh timer");
      //タイマーのセット
      mTimer = new Timer(true);
      // The daemon timer does not keep the process alive. Both the first delay and the fixed delay
      // add the slide time. With the default 12000 ms, the first tick comes at 12500 ms and later
      // ticks every 13000 ms.
      mTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          Logger.v(false, "Scheduled refresh banner");
          // After a detach, a tick cancels only this task. mTimer stays set, so no new timer is
          // scheduled until cancelTimerTask nulls it.
          if (mIsAttachedToWindow) {
            //リフレッシュ中にする
            mIsRefresh = true;
            Message msg = new Message();
            // The message carries only the IS_REFRESH code and no data.
            msg.what  = Noah.NoahCallbackHandler.IS_REFRESH;
            mHandler.sendMessage(msg);
          } else {
            this.cancel();
          }
        }
      }, mRefreshRate + EFFECT_INTERVAL, mRefreshRate + EFFECT_INTERVAL + 500);
    }
  }
  
  /**
   * 現在のタイマーをキャンセル
   */
  private void cancelTimerTask() {
    Logger.v(false, "Cancel Timer Task: mTimer is " +mTimer);
    if (mTimer != null) {
      // cancel discards any scheduled tasks and ends the timer thread.
      mTimer.purge();
      mTimer.cancel();
    }
    mTimer = null;
    
    // Resetting the flag ends the refresh cycle, which lifts the guards in the animation and timer
    // methods.
    mIsRefresh = false;
  }

  /*
   * バナーイメージをレイアウトに追加する.
   */
  private void addBannerImage() {

    // The banner view is sized by the banner and centered inside the close-button layer. The close
    // button is added after it, so it draws on top.
    final View v = mCurrentBanner.view();

    //画像をレイアウト
    mCloseButtonLayer.addView(v,
        new FrameLayout.LayoutParams(
            mCurrentBanner.getLayoutWidth(), mCurrentBanner.getLayoutHeight(), Gravity.CENTER));

  }

  /*
   * 閉じるボタンをレイアウトに追加する.
   */
  public void addCloseButton() {

    final CloseButton closeButton = new CloseButton(getContext());
    int px;

    //バナーサイズに応じてボタンの大きさと画像を選ぶ
    if (mParams.getSizeForApi().equals("N") 
        || mParams.getSizeForApi().equals("NB")
        || mParams.getSizeForApi().equals("WB")) {
      // N, NB and WB sizes get the 44 px image and size; other sizes get 32 px. On a tablet both
      // are doubled, so 44 becomes 88.
      px  = 44;//44px
      closeButton.setImage(NoahResourceManager.getInstance(getContext()).getImage(NoahResourceManager.IMG_CLOSE_BUTTON_44));
    } else {
      px  = 32;//32px
      closeButton.setImage(NoahResourceManager.getInstance(getContext()).getImage(NoahResourceManager.IMG_CLOSE_BUTTON_32));
    }
    if (mParams.isTablet()) px  = px * 2;
    closeButton.setLayout(px, px);

    // A click on the button closes the banner with no animation.
    closeButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        Logger.v(false, "Banner close button was clicked");
        // バナークローズを行う
        closeBanner();
      }
    });

    // Added last, so the FrameLayout draws it above the banner view.
    mCloseButtonLayer.addView(closeButton);

  }

  /**
   * BannerViewのレイアウトサイズを計算する。
   */
  private void calcLayoutParameters() {
    // Sizes other than N and W keep the full screen width and height.
    final DisplayMetrics dm = getResources().getDisplayMetrics();
    final int widthMax = dm.widthPixels;
    final int heightMax = dm.heightPixels;
    Logger.d(false, "width:" + widthMax + " height:" + heightMax);

    // それ以外のサイズは画面いっぱいにする
    int width = widthMax;
    int height = heightMax;

    // NORMALの場合
    if (mParams.getSizeForApi().equals("N") || mParams.getSizeForApi().equals("W")) {
        if (mParams.getSizeForApi().equals("N")) {
            // The banner's standard dimensions are converted through the display metrics before
            // use.
            width = BitmapUtil.pixelToDip(dm, BannerParams.STANDARD_WIDTH);
            height = BitmapUtil.pixelToDip(dm, BannerParams.STANDARD_HEIGHT);
          } else if (mParams.getSizeForApi().equals("W")) {
              width = BitmapUtil.pixelToDip(dm, BannerParams.WIDE_WIDTH);
              height = BitmapUtil.pixelToDip(dm, BannerParams.WIDE_HEIGHT);
          }

        //タブレットの場合、サイズを倍スケールにする。
        if (mParams.isTablet()) {
            // Tablets double the converted size in both directions.
            width = width * 2;// 2倍スケール
            height = height * 2; // 2倍スケール
        }

        //任意の幅で表示するオプション指定の場合
        if (mParams.isFillParent()) {
            // The fill-parent option widens only the width, to the current screen width. The
            // height keeps the banner height.
            width = dm.widthPixels;// 画面サイズに伸ばす（縦表示なら縦画面、横表示なら横画面）
        }
    }

    // These are LinearLayout params, so the center gravity takes effect when the parent is a
    // LinearLayout.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
    //中央に表示
    lp.gravity = Gravity.CENTER;

    Logger.v(false, "NoahBannerView:LayoutParams:" + width + " , " + height);
    //バナーの大きさと表示位置を指定
    setLayoutParams(lp);

    // ボタン表示用レイアウトを追加
    FrameLayout.LayoutParams layerParams = new FrameLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layerParams.gravity = Gravity.CENTER;
    // The layer is added again on every attach. attachBanner removes all views first, so the layer
    // never has two parents.
    addView(mCloseButtonLayer, layerParams);
    Logger.v(false, "Layer width:" + mCloseButtonLayer.getWidth());
  }

  /**
   * バナーを表示するAnimation操作
   */
  public void startOpenAnimation() {
    // Animationオブジェクト
    TranslateAnimation animation;
    
    // While a refresh cycle is running, a detached view skips the slide-in.
    if (mIsRefresh && !mIsAttachedToWindow) {
      return;
    }

    // Other sizes appear at once with no slide.
    if (mParams.getSizeForApi().equals("N") 
        || mParams.getSizeForApi().equals("W")) { //NormalWide banner
      int mHeight = getSlideHeight();
  
      //下から上がって表示
      if (mEffect == BANNER_EFFECT_UP) {
        // The view starts one banner height below its place and rises into it. The default starts
        // one height above and drops down.
        animation = new TranslateAnimation(0, 0, mHeight, 0);
      } else {
        //上から降りて表示（デフォルト）
        animation = new TranslateAnimation(0, 0, -mHeight, 0);
      }
      
      //今すぐに移動開始
      animation.setStartOffset(0);
      
      //500msで移動
      animation.setDuration(EFFECT_INTERVAL);
      
      startAnimation(animation);
      
    }
  }
  
  /**
   * "N"と"W"のバナーがスライドする高さ（タブレットの場合は倍）
   */
  private int getSlideHeight() {
    // This uses the same height as calcLayoutParameters. Fill-parent is left out because it only
    // changes the width.
    final DisplayMetrics dm = getResources().getDisplayMetrics();
    int height = mParams.getSizeForApi().equals("N")
        ? BitmapUtil.pixelToDip(dm, BannerParams.STANDARD_HEIGHT)
        : BitmapUtil.pixelToDip(dm, BannerParams.WIDE_HEIGHT);
    //タブレットの場合、サイズを倍にする。
    if (mParams.isTablet()) {
      height = height * 2;
    }
    return height;
  }

  /**
   * バナーを閉じるAnimation操作
   */
  public void startCloseAnimation() {
    Logger.v(false, "NoahBannerView.startCloseAnimation()");
    // While a refresh cycle is running, a detached view skips the close and the next attach.
    if (mIsRefresh && !mIsAttachedToWindow) {
      return;
    }

    if (mParams.getSizeForApi().equals("N") 
        || mParams.getSizeForApi().equals("W")) { // NormalWide banner
      // Animationオブジェクト
      TranslateAnimation animation;
  
      int mHeight = getSlideHeight();
  
      if (mEffect == BANNER_EFFECT_UP) {
        //バナーを下へ移動して非表示
        animation = new TranslateAnimation(0, 0, 0, mHeight);
      } else {
        //バナーを上へ移動して非表示
        animation = new TranslateAnimation(0, 0, 0, -mHeight);
      }
      
      //今すぐに移動開始
      animation.setStartOffset(0);
      
      //500msで移動
      animation.setDuration(EFFECT_INTERVAL);
      
      //アニメーション イベント処理
      animation.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }
        public void onAnimationRepeat(Animation animation) {
        }
        public void onAnimationEnd(Animation animation) {
          // Once the old banner has slid out, attachBanner shows the buffered next banner.
          attachBanner();
        }
      });
      
      //アニメーション開始
      startAnimation(animation);
    } else { //Large or Square banner
      // Other sizes swap to the next banner at once.
      attachBanner();  
    }
  }
  
  /**
   * バナーを閉じるアニメーションの後、次のバナーを張り付ける
   */
  public void refreshBanner() {
    startCloseAnimation();
  }

  /**
   * バナー画像を張り付ける
   */
  public void attachBanner() {
    Logger.v(false, "NoahBannerView.attachBanner()");
    
    // This guard stops a pending animation end from touching a view that has already been cleared.
    if (mIsCleared) {
      Logger.d(false, "NoahBannerView already cleared.");
      return;
    }
    
    NoahWebBanner oldWeb = null;

    //表示タイプ"3"はWebバナー
    if (BannerParams.DISPLAY_TYPE_HTML.equals(mBufferDisplayType)) {
      
      // A destroyed web view, or one that has loaded any page other than about:blank, is replaced
      // by a new web banner with the same params and handler. The old one is kept in oldWeb until
      // its view is removed below.
      if (mWebBanner.isWebViewDestroyed()
        || (mWebBanner.getUrl()!=null && !mWebBanner.getUrl().equals("about:blank"))) {
        //WebViewが終了しているか使用済みなら再作成
        Logger.d(false, "recreate web banner.");
        oldWeb = mWebBanner;
        mWebBanner = new NoahWebBanner(getContext());
        mWebBanner.setParams(mParams);
        mWebBanner.setHandler(mHandler);
      }
      // For web banners, the buffered creative URL is used instead of a bitmap.
      mWebBanner.setImageUrl(mBufferImageUrl);
      mCurrentBanner = mWebBanner; 
    } else {
      
      mBanner.setImage(mBufferBitmapImage);
      mCurrentBanner = mBanner; 
    } 
    // The image buffers are cleared whether or not the new banner turns out to be valid.
    mBufferImageUrl = null;
    mBufferBitmapImage = null;
  
    //リンクURLの設定
    mCurrentBanner.setLinkUrl(mBufferLinkUrl);
    // The link, action, info and type buffers are each handed over and then nulled, so a later
    // attach without new setter calls passes nulls.
    mBufferLinkUrl = null;

    //アクションURLの設定
    mCurrentBanner.setActionUrl(mBufferActionUrl);
    mBufferActionUrl = null;
  
    //情報テキストの設定
    mCurrentBanner.setInfoText(mBufferInfoText);
    mBufferInfoText = null;
  
    //タイプの設定
    mCurrentBanner.setDisplayType(mBufferDisplayType);
    mBufferDisplayType = null;
      
    //画像が読み込まれていたら、バナーを表示する
    if (mCurrentBanner.isValid()) {

      //上のバナーが残っていた場合はバナーの背景とボタン画像レイヤをクリア
      mCloseButtonLayer.removeAllViews();
      
      //メインレイアウトのクリア
      removeAllViews();

      //レイアウトのサイズ設定
      calcLayoutParameters();
      
      //バナーの背景とボタン画像をレイアウトに追加
      addBannerImage();
      
      //閉じるボタンをレイアウトに追加
      addCloseButton();
      
      //アニメーションさせてバナーを表示する
      startOpenAnimation();
      
      //リフレッシュタイマーの作成
      setRefreshTimer();      
    }    
    
    // The old web banner is cleared only after its view has been removed above. When the new
    // banner is not valid, the old one is still shown, so it stays and the new one goes.
    if (oldWeb != null) {
      if (oldWeb.getParent() == null) {
        oldWeb.clear();
      } else {
        mWebBanner.clear();
        mWebBanner = oldWeb;
        mCurrentBanner = oldWeb;
      }
    }
  }

  /**
   * (non-Javadoc)
   * @see android.view.View#onAttachedToWindow()
   */
  @Override
  protected void onAttachedToWindow() {
    // The flag is set before attachBanner, so the timer and the open animation started there see
    // the view as attached.
    mIsAttachedToWindow = true;
    
    // For the CALL_FROM_GET_BANNER_VIEW type, the buffered banner is attached here. Any other type
    // starts with an empty view.
    if (mParams.getSdkApiType() == BannerParams.CALL_FROM_GET_BANNER_VIEW) {
      attachBanner();
    } else {
      removeAllViews();
    }
    
    // A click on this container outside the banner closes it, but only when the current banner is
    // large-size.
    setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (mCurrentBanner != null) {
          if (mCurrentBanner.isLargeSize()) {
            //ログ出力
            Logger.v(false, "Outside of the banner was clicked");
            //バナーを閉じる   
            closeBanner();
          }
        }
      }
    });
    super.onAttachedToWindow();
  }
  
  /**
   * (non-Javadoc)
   * @see android.view.View#onDetachedFromWindow()
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Logger.v(false, "NoahBannerView.isDetachedFromWindow()" + mIsAttachedToWindow);
    
    //バナーイメージを削除しておく
    clearBannerImage();
    
    // The message sends STATUS_CLOSE under the key "result". CALL_FROM_GET_BANNER maps to
    // IS_BANNER, and every other type maps to IS_BANNER_VIEW.
    if (mHandler != null) {
      Message msg = new Message();
      Bundle data = new Bundle();
      data.putInt("result", Noah.STATUS_CLOSE);
      msg.setData(data);
      //イベント発行
      if (mParams.getSdkApiType() == BannerParams.CALL_FROM_GET_BANNER) {
          msg.what  = Noah.NoahCallbackHandler.IS_BANNER;
      } else {
          msg.what  = Noah.NoahCallbackHandler.IS_BANNER_VIEW;
      }
      mHandler.sendMessage(msg);
    } else {
      Logger.e(false, "NoahCallbackHandler is not set on NoahBannerView");
    }
    // closeBanner already clears this flag. Clearing it here also covers removal by the host
    // layout.
    mIsAttachedToWindow = false;
    Logger.v(false, "NoahBannerView.isDetachedFromWindow():" + mIsAttachedToWindow);
  }
  
  /**
   * Returns the tracked flag, which closeBanner sets false before the view is actually removed
   * from its parent.
   */
  public boolean isAttachedToWindow() {
    return mIsAttachedToWindow;
  }
}
