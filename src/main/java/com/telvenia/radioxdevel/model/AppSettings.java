/*
 * Parses the dashboard block of the config and fills in defaults for it. The image stays as raw
 * bytes and is turned into a Bitmap only when getDashboardImage() calls AppConfig.decode.
 */
package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Dashboard settings: layout 1, 2 or 3, the number of button columns and layout 3's image.
 */
public class AppSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public Integer dashboardLayout;
    public int dashboardColumns;
    byte[] dashboardImage;

    static AppSettings fromJson(JSONObject json) {
        AppSettings settings = new AppSettings();
        if (json != null) {
            // dashboardLayout is set only when the key exists, so null means "not given" until
            // normalize() picks AppConfig.DEFAULT_DASHBOARD_LAYOUT.
            if (json.has("dashboardLayout")) {
                settings.dashboardLayout = json.optInt("dashboardLayout", AppConfig.DEFAULT_DASHBOARD_LAYOUT);
            }
            settings.dashboardColumns = json.optInt("dashboardColumns", 0);
            settings.dashboardImage = AppConfig.optImage(json, "dashboardImage");
        }
        return settings;
    }

    void normalize() {
        if (dashboardLayout == null) dashboardLayout = AppConfig.DEFAULT_DASHBOARD_LAYOUT;
        // A missing, zero or negative column count becomes 3, so after normalize() the count is at
        // least 1.
        if (dashboardColumns < 1) dashboardColumns = 3;
    }

    /**
     * The bytes are decoded again on each call, and nothing here keeps the Bitmap.
     */
    public Bitmap getDashboardImage() {
        return AppConfig.decode(dashboardImage);
    }
}
