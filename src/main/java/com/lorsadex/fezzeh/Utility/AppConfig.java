/*
 * Holds the server endpoints as string constants: REST bases, site roots, and the answering and
 * online-users hub addresses.
 */
package com.lorsadex.fezzeh.Utility;

public class AppConfig {

/****** Release *****/
    public static final String URLAPIA   = "https://a.app.example/api/";
    /**
     * Site roots have no trailing slash, while the api bases end in one, ready for relative paths.
     */
    public static final String URLBASE   = "https://app.example";
    public static final String URLBASEA   = "https://a.app.example";
    public static final String URLAPI   = "https://app.example/api/";
    public static final String URLAnswering   = "https://a.app.example/answeringHub";
    public static final String URLOnline   = "https://a.app.example/onlineUsersHub?page=/android-answering";

    /**
     * The Temp group repeats the release values one for one.
     */
    public static final String URLAPIATemp   = "https://a.app.example/api/";
    public static final String URLBASEATemp   = "https://a.app.example";
    public static final String URLAPITemp   = "https://app.example/api/";
    public static final String URLAnsweringTemp   = "https://a.app.example/answeringHub";
    public static final String URLOnlineTemp   = "https://a.app.example/onlineUsersHub?page=/android-answering";

 /****** Debug *****/
    public static final String URLAPILOCAL   = "http://192.168.100.11:45455/api/";
    /**
     * The local group uses plain http to one host on a private network; both REST constants hold
     * the same address.
     */
    public static final String URLAPIALOCAL   = "http://192.168.100.11:45455/api/";
    public static final String URLAnsweringLocal   = "http://192.168.100.11:45455/answeringHub";
    public static final String URLOnlineLocal   = "http://192.168.100.11:45455/onlineUsersHub?page=/android-answering";

}
