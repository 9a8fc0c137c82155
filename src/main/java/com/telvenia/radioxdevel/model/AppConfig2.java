/*
 * Holds the UI theme read from a JSON object and fills in whatever the config leaves out. fromJson
 * copies each key through AppConfig.optString and optInt, and normalize() then replaces each null
 * string with a default. Call normalize() after fromJson. Inside normalize() the order matters,
 * because the derived colours copy base colours that must already be set. The two ints are never
 * touched by normalize(), so their defaults come only from optInt.
 */
package com.telvenia.radioxdevel.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The UI config: theme colours as "#RRGGBB" strings for Color.parseColor, and tab options.
 */
public class AppConfig2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public String primaryColor;
    public String textColor;
    public String accentColor;
    public String secondaryTextColor;
    public String dividerColor;
    public String tabBarColor;
    public String selectedTabColor;
    public String playBarColor;
    public String playBarTextColor;
    public String meterBackgroundColor;
    public String meterColor;
    public String highlightColor;
    public String progressColor;
    public String statusBarTheme;
    public String accentBaseColor;
    public String backgroundColor;
    /**
     * 1 or more gives the menu tab its own title and icon; 0 picks the icon of the one section.
     */
    public int menuTabCount;
    /**
     * 1 shows the clickable logo in the toolbar instead of the info button.
     */
    public int toolbarLogoMode;

    /**
     * A null object gives a config with every string null and both ints 0, so normalize() then
     * supplies every colour default.
     */
    static AppConfig2 fromJson(JSONObject json) {
        AppConfig2 ui = new AppConfig2();
        if (json == null) {
            return ui;
        }
        ui.primaryColor = AppConfig.optString(json, "primaryColor");
        ui.textColor = AppConfig.optString(json, "textColor");
        ui.accentColor = AppConfig.optString(json, "accentColor");
        ui.secondaryTextColor = AppConfig.optString(json, "secondaryTextColor");
        ui.dividerColor = AppConfig.optString(json, "dividerColor");
        ui.tabBarColor = AppConfig.optString(json, "tabBarColor");
        ui.selectedTabColor = AppConfig.optString(json, "selectedTabColor");
        ui.playBarColor = AppConfig.optString(json, "playBarColor");
        ui.playBarTextColor = AppConfig.optString(json, "playBarTextColor");
        ui.meterBackgroundColor = AppConfig.optString(json, "meterBackgroundColor");
        ui.meterColor = AppConfig.optString(json, "meterColor");
        ui.highlightColor = AppConfig.optString(json, "highlightColor");
        ui.progressColor = AppConfig.optString(json, "progressColor");
        ui.statusBarTheme = AppConfig.optString(json, "statusBarTheme");
        ui.accentBaseColor = AppConfig.optString(json, "accentBaseColor");
        ui.backgroundColor = AppConfig.optString(json, "backgroundColor");
        // optInt returns 0 for an absent or non-numeric value, which selects the single-section
        // icon case.
        ui.menuTabCount = json.optInt("menuTabCount", 0);
        ui.toolbarLogoMode = json.optInt("toolbarLogoMode", 0);
        return ui;
    }

    /**
     * The base colours come first because later lines copy them. For example, with neither
     * primaryColor nor tabBarColor given, primaryColor becomes "#1E2A38" and tabBarColor then
     * takes that same value. Moving a derived line above its base would leave it null whenever
     * both are missing.
     */
    void normalize() {
        if (primaryColor == null) primaryColor = "#1E2A38";
        if (textColor == null) textColor = "#FFFFFF";
        if (accentColor == null) accentColor = "#E53935";
        if (secondaryTextColor == null) secondaryTextColor = "#B0BEC5";
        if (dividerColor == null) dividerColor = "#37474F";
        if (tabBarColor == null) tabBarColor = primaryColor;
        if (selectedTabColor == null) selectedTabColor = accentColor;
        if (playBarColor == null) playBarColor = primaryColor;
        if (playBarTextColor == null) playBarTextColor = textColor;
        // meterBackgroundColor follows dividerColor, so this line must stay after the dividerColor
        // default.
        if (meterBackgroundColor == null) meterBackgroundColor = dividerColor;
        if (meterColor == null) meterColor = accentColor;
        if (highlightColor == null) highlightColor = accentColor;
        if (progressColor == null) progressColor = accentColor;
        // statusBarTheme is a word rather than a colour, and "dark" is its only default here.
        if (statusBarTheme == null) statusBarTheme = "dark";
        if (accentBaseColor == null) accentBaseColor = accentColor;
        if (backgroundColor == null) backgroundColor = "#000000";
    }
}
