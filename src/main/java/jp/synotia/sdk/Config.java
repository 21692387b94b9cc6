/*
 * Holds SDK constants: debug flag, log tag, and API host, which a system property can override.
 */
package jp.synotia.sdk;

/**
 * 各種設定をまとめたクラス
 */ 
class Config{

    /* 通信先ホスト */
    protected static final boolean DEBUG = false;
    protected static final String TAG = "NoahSDK";
    protected static final String HOST = System.getProperty("jp.synotia.sdk.host", "http://sdk-api.example/api.php");

}
