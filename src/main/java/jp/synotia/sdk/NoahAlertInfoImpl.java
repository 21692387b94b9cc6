/*
 * Holds one in-app dialog's flag, title, message and button text, read from JSON objects keyed
 * flg, title, msg and btn. The array factory builds one instance per element, in order, and clone
 * gives a separate copy.
 */
package jp.synotia.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to carry information for dialogs displayed inside an app.
 * Only instantiatable by the SDK.
 */
class NoahAlertInfoImpl implements NoahAlertInfo,
  Cloneable {
  
  private boolean mDialogFlag = false;
  private String mTitle = null;
  private String mMessage = null;
  private String mButton = null;
  
  public NoahAlertInfoImpl(boolean dialogFlag, String title,
      String message, String button) {
    super();
    this.mDialogFlag = dialogFlag;
    this.mTitle = title;
    this.mMessage = message;
    this.mButton = button;
  }
  
  /**
   * Every key is required; org.json throws JSONException on a missing or mistyped one, so no
   * instance is built.
   */
  public static NoahAlertInfoImpl createFromJSON (JSONObject obj)
  throws JSONException {
    boolean dialogFlag = obj.getBoolean("flg");
    String title = obj.getString("title");
    String message = obj.getString("msg");
    String button = obj.getString("btn");
    return new NoahAlertInfoImpl(dialogFlag, title, message, button);
  }
  
  /**
   * An empty array gives an empty result; one bad element aborts the whole array with
   * JSONException.
   */
  public static NoahAlertInfoImpl[] createFromJSONArray (JSONArray array)
  throws JSONException {
    NoahAlertInfoImpl[] result = new NoahAlertInfoImpl[array.length()];
    for (int i = 0; i < array.length(); i++) {
      result[i] = createFromJSON(array.getJSONObject(i));
    }
    return result;
  }
  
  /**
   * The catch branch rebuilds an equal copy from the fields; the fields are a boolean and
   * immutable strings, so the shallow super.clone copy shares nothing that can change.
   */
  public NoahAlertInfoImpl clone() {
    NoahAlertInfoImpl info = null;
    try {
      info = (NoahAlertInfoImpl) super.clone();
    } catch (CloneNotSupportedException e) {
        info = new NoahAlertInfoImpl(mDialogFlag, mTitle, mMessage, mButton);
    }
    return info;
  }
  
  public boolean getFlag() {
    return this.mDialogFlag;
  }
  
  public String getTitle() {
    return this.mTitle;
  }
  
  public String getMessage() {
    return this.mMessage;
  }
  
  public String getButton() {
    return this.mButton;
  }
}
