/*
 * Carries a login request made of user name, password, device manufacturer, version and site name.
 * It also receives the outcome under the JSON keys result and element. The constructor fills only
 * the five outgoing fields, so Result and Element stay null until a reply is parsed or a setter
 * runs.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class EhrazLogin {
    @SerializedName("result")
    String Result;

    @SerializedName("element")
    String Element;

    String UserName,Password,Manufacturer,Version,SiteName;

    /**
     * All five parameters are Strings, so swapping user name and password compiles without
     * warning; keep this order.
     */
    public EhrazLogin(String userName, String password, String manufacturer, String version, String siteName) {
        UserName = userName;
        Password = password;
        Manufacturer = manufacturer;
        Version = version;
        SiteName = siteName;
    }

    public String getResult() {
        return Result;
    }

    public void setResult(String result) {
        Result = result;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getManufacturer() {
        return Manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        Manufacturer = manufacturer;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    public String getSiteName() {
        return SiteName;
    }

    public void setSiteName(String siteName) {
        SiteName = siteName;
    }

    public String getElement() {
        return Element;
    }

    public void setElement(String element) {
        Element = element;
    }
}
