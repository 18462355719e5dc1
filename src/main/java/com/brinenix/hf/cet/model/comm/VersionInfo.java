package com.brinenix.hf.cet.model.comm;

import com.brinenix.hf.cet.helper.Helper;

/**
 * The latest app version the server offers.
 */
public class VersionInfo {

    private String versionNumber;
    private String apkUrl;

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    /**
     * True when the offered version is above the installed one, compared number by number
     * ("1.10.0" is above "1.9.3"); no offered version means no update.
     */
    public boolean hasNewVersion() {
        // "1.2" and "1.2.0" compare equal, so they give no update.
        return compare(versionNumber, Helper.System.getAppVersionName()) > 0;
    }

    private static int compare(String offered, String installed) {
        if (offered == null || offered.trim().isEmpty()) {
            // A null or blank offered version always ranks below the installed one.
            return -1;
        }
        String[] a = offered.trim().split("\\.");
        // A null installed version reads as all zeros, so any offered version with a nonzero part
        // is newer.
        String[] b = installed == null ? new String[0] : installed.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Integer.compare(number(a, i), number(b, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * The leading digits of part i, 0 when it is missing or has none ("2-beta" gives 2).
     */
    private static int number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
        // A digit run beyond int range makes parseInt throw NumberFormatException.
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
