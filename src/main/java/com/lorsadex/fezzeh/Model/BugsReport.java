/*
 * Carries a bug report together with the device's manufacturer and version strings and a site
 * name, all set by the constructor.
 */
package com.lorsadex.fezzeh.Model;

public class BugsReport {
    String Manufacturer,Version,Bug,SiteName;

    /**
     * The bug text is the third argument, after manufacturer and version. All four parameters are
     * Strings, so a swapped order still compiles.
     */
    public BugsReport(String manufacturer, String version, String bug, String siteName) {
        Manufacturer = manufacturer;
        Version = version;
        Bug = bug;
        SiteName = siteName;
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

    public String getBug() {
        return Bug;
    }

    public void setBug(String bug) {
        Bug = bug;
    }


}
