/*
 * Bundles a contact message with an optional image file and the device's manufacturer and version
 * strings.
 */
package com.lorsadex.fezzeh.Model;

import java.io.File;

public class ContactUs {
    String Manufacturer,Version,Description;
    /**
     * Held only as a java.io.File reference; nothing here checks that the file exists or can be
     * read.
     */
    File ImageFile;

    /**
     * The parameter order differs from the field order: description comes first and the image
     * second, so callers must follow this order.
     */
    public ContactUs(String description, File imageFile, String manufacturer, String version) {
        Description = description;
        ImageFile = imageFile;
        Manufacturer = manufacturer;
        Version = version;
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

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public File getImageFile() {
        return ImageFile;
    }

    public void setImageFile(File imageFile) {
        ImageFile = imageFile;
    }
}
