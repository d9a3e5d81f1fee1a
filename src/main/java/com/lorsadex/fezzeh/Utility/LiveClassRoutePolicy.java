/*
 * Checks URLs and member roles for the live-class flow with static methods that return false or
 * null rather than throw. isAdobeUrl accepts http or https without user info on one of three fixed
 * hosts. courseUrl and classUrl rebuild a canonical https address from an accepted path and
 * exactly one positive numeric id parameter. validMember pairs a lower-cased role name with its
 * expected student type.
 */
package com.lorsadex.fezzeh.Utility;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

public final class LiveClassRoutePolicy {
    private LiveClassRoutePolicy() {}

    public static boolean isAdobeUrl(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    || uri.getRawUserInfo() != null || host == null) return false;
            return "adobe-one.example".equalsIgnoreCase(host)
                    || "adobe-two.example".equalsIgnoreCase(host)
                    || "adobe-three.example".equalsIgnoreCase(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String courseUrl(String value) {
        return canonical(value, true);
    }

    public static String classUrl(String value) {
        return canonical(value, false);
    }

    private static String canonical(String value, boolean courseUrl) {
        // Rejects null and inputs over 8000 characters before parsing.
        if (value == null || value.length() > 8000) return null;
        try {
            URI uri = new URI(value);
            // Requires https, the fixed host in any case, no user info, and no port or 443.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"lms.example".equalsIgnoreCase(uri.getHost())
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return null;
            String path = uri.getRawPath();
            // Course links need the exact course path; class links accept any module name of
            // letters, digits, underscore or hyphen.
            boolean valid = path != null && (courseUrl
                    ? path.equals("/course/view.php")
                    : path.matches("/mod/[A-Za-z0-9_-]+/view\\.php"));
            if (!valid) return null;

            String rawQuery = uri.getRawQuery();
            if (rawQuery == null) return null;
            String courseId = null;
            // Other parameters are ignored and dropped from the result; a duplicate id or an id
            // without "=" rejects the URL, e.g. "id=12&section=3" yields "?id=12".
            for (String pair : rawQuery.split("&")) {
                String[] part = pair.split("=", 2);
                if (!"id".equals(URLDecoder.decode(part[0], "UTF-8"))) continue;
                if (courseId != null || part.length != 2) return null;
                courseId = URLDecoder.decode(part[1], "UTF-8");
            }
            // Digits only; zero gives null, leading zeros are dropped ("007" gives 7), and values
            // beyond int range throw in parseInt and end as null.
            if (courseId == null || !courseId.matches("[0-9]+")) return null;
            int id = Integer.parseInt(courseId);
            return id > 0 ? "https://lms.example" + path + "?id=" + id : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean validMember(String roleName, Integer studentType) {
        if (roleName == null || studentType == null) return false;
        String role = roleName.toLowerCase(Locale.ROOT);
        // Role names compare after locale-neutral lower-casing, each role accepting exactly one
        // student type.
        return role.equals("talabe") && studentType == 1
                || role.equals("ostad") && studentType == 2
                || role.equals("employee") && studentType == 3;
    }
}
