/*
 * Holds the four values of the update check's JSON reply. They are filled by field name, so a key
 * missing from the reply leaves 0 or null.
 */
package com.pellarix.bean;

/**
 * The reply of the update check, read by Gson.
 */
public class Update {
    private int versionCode;
    private String versionName;
    private String url;
    private String content;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
