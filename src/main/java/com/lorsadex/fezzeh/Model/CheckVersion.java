/*
 * Serves both sides of a version check. The constructor fills the outgoing fields: app version and
 * address, device manufacturer and version, and device and install ids. Element, result,
 * appDescription and appUpdateDate are left for the reply to fill. Only fields that carry
 * @SerializedName are tied to fixed lowercase JSON keys; the other fields take their keys from how
 * the Gson instance names fields.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class CheckVersion {
    /**
     * AppVersion is set by the constructor and is also mapped to the appVersion key. The same
     * field can therefore travel out with the request and be read from a parsed reply.
     */
    @SerializedName("appVersion")
    String AppVersion;
    String AppAddress;
    String Manufacturer;
    String Version;

    @SerializedName("element")
    String Element;
    @SerializedName("result")
    String Result;
    @SerializedName("appDescription")
    String AppDescription;
    @SerializedName("appUpdateDate")
    String AppUpdateDate;
    String deviceId;
    String installId;


    /**
     * All six parameters are Strings, so swapping two of them still compiles; keep this order. The
     * four reply fields are not touched here.
     */
    public CheckVersion(String appVersion, String appAddress, String manufacturer, String version, String deviceId, String installId) {
        AppVersion = appVersion;
        AppAddress = appAddress;
        Manufacturer = manufacturer;
        Version = version;
        this.deviceId = deviceId;
        this.installId = installId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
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

    public String getElement() {
        return Element;
    }

    public void setElement(String element) {
        Element = element;
    }

    public String getResult() {
        return Result;
    }

    public void setResult(String result) {
        Result = result;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    public String getAppAddress() {
        return AppAddress;
    }

    public void setAppAddress(String appAddress) {
        AppAddress = appAddress;
    }

    public String getAppDescription() {
        return AppDescription;
    }

    public void setAppDescription(String appDescription) {
        AppDescription = appDescription;
    }

    public String getAppUpdateDate() {
        return AppUpdateDate;
    }

    public void setAppUpdateDate(String appUpdateDate) {
        AppUpdateDate = appUpdateDate;
    }
}
