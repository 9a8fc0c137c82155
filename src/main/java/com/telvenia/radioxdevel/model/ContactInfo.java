/*
 * Parses the contact block of the config. A null object leaves all three fields null, and
 * normalize() then turns each null into "", so after it no field is null.
 */
package com.telvenia.radioxdevel.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The radio's contact data for the contact screen.
 */
public class ContactInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String websiteUrl;
    public String email;
    /**
     * International number, digits only, without "+".
     */
    public String whatsappNumber;

    static ContactInfo fromJson(JSONObject json) {
        ContactInfo info = new ContactInfo();
        if (json != null) {
            info.websiteUrl = AppConfig.optString(json, "websiteUrl");
            info.email = AppConfig.optString(json, "email");
            info.whatsappNumber = AppConfig.optString(json, "whatsappNumber");
        }
        return info;
    }

    void normalize() {
        if (websiteUrl == null) websiteUrl = "";
        if (email == null) email = "";
        if (whatsappNumber == null) whatsappNumber = "";
    }
}
