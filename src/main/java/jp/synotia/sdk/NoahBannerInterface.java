package jp.synotia.sdk;

import android.os.Handler;
import android.view.View;

/**
 * Common contract for banner views. view() returns the View to add to a layout. setParams replaces
 * all size and URL settings at once. Implementations hold one parameter set at a time.
 */
interface NoahBannerInterface {

  /**
   * Sets the link url that is accessed by clicking on a banner.
   * When clicked, the default browser or client is activated to access the link.
   * @param link url that is accessed by clicking on a banner.
   */
  void setLinkUrl(String link);
  
  /**
   * Retrieves the link url set by "setLinkUrl", which is accessed by clicking on a banner.
   */
  String getLinkUrl();

  /**
   * Sets the action url that user action is sent to.
   * Click-on user actions of banners are sent.
   * @param action url that user action is sent to.
   */
  void setActionUrl(String action);
  
  /**
   * Retrieves the action url that user action is sent to.
   */
  String getActionUrl();

  void setSdkApiType(int type);
  
  int getSdkApiType();

  void setSize(int size);

  int getSize();

  void setDisplayType(String type);

  String getDisplayType();

  void setHandler(Handler handler);
  
  /**
   * Retrieves the layout width (Framework).
   */
  int getLayoutWidth();
  
  /**
   * Retrieves the layout height (Framework).
   */
  int getLayoutHeight();
  
  public void setInfoText(String text);

  public String getInfoText();
  

  /**
   * A banner draws nothing until this returns true.
   */
  public boolean isValid();

  public void clear();
  
  public String getSizeForApi();
  
  public boolean isDefaultBanner();
  
  public boolean isTablet();
  
  public boolean isFillParent();
  
  public boolean isLargeSize();
  
  public void setParams(BannerParams params);
  
  public View view();
}
