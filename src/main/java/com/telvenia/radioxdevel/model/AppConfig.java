/*
 * Holds the app configuration for one app id, read from server JSON by Parser.build. Build also
 * fills the derived channel fields through refresh. normalize fills defaults across the config and
 * every channel, including section channels. sanitize prunes the channel lists without touching
 * the derived fields, so refresh must run again after it for them to match. The options block can
 * overwrite title, subtitle, banner delay, style, song-info mode and dashboard layout through
 * Options.apply, and reset puts those values back. Equality depends only on the parsed JSON text.
 */
package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's config as the server gives it for one app id. Parsed by {@link Parser}, then
 * normalize(), sanitize() and refresh() prepare it, and it is cached on disk by serialization, so
 * images are kept as PNG bytes and decoded by their getters.
 */
public class AppConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Channel types the app has a screen for.
     */
    static final List<String> KNOWN_TYPES = Arrays.asList("AudioLive", "VideoLive", "VideoPodcast",
            "Podcast", "JsonFeed", "News", "Feed", "Html", "MediaTab", "Frequencies", "Menu",
            "Planning", "Chart");
    /**
     * Replaces a missing or below-1 banner delay in normalize and is restored by reset.
     */
    static final int DEFAULT_BANNER_DELAY = 10;
    static final String DEFAULT_COLOR_MODE = "dark";
    static final int DEFAULT_LOGO_ROTATION = 0;
    static final String DEFAULT_SONG_INFO_MODE = "1";
    static final int DEFAULT_DASHBOARD_LAYOUT = 1;

    /**
     * When this config was parsed, in ms.
     */
    public long timestamp;
    public ContactInfo contactInfo;
    public Info info;

    /**
     * The JSON text it was parsed from; equals() compares it.
     */
    private String content;
    private String appName;
    private String appDescription;
    private String title;
    private String subtitle;
    private String channelsTitle;
    private String logoUrl;
    private String defaultArtist;
    private String streamUrl;
    /**
     * An Integer so that a bannerDelay missing from the JSON stays null until normalize fills it.
     */
    private Integer bannerDelay;
    private boolean userTabVisible;
    private boolean userLoginEnabled;
    /**
     * Images are held as decoded Base64 bytes rather than Bitmaps so the object can be serialized;
     * each getter decodes them again.
     */
    private byte[] logo;
    private byte[] background;
    private byte[] defaultImage;
    private byte[] videoCard;
    private byte[] contactLogo;
    private AppConfig2 uiConfig;
    private AppSettings settings;
    private Style style;
    private Options options;
    private Channel timerSection;
    private Channel calendarSection;
    private Channel globeSection;
    private Channel headphoneSection;
    private Channel videoPodcastSection;
    private Channel chartSection;
    private Channel drawerSection;
    private MediaSection mediaSection;
    /**
     * These lists start empty so a config without mediaSections can still be iterated; build
     * replaces channels with the parsed list.
     */
    private ArrayList<MediaSection> mediaSections = new ArrayList<>();
    private ArrayList<Channel> channels = new ArrayList<>();

    /**
     * The fields below are computed by refresh from the lists above and go stale when those lists
     * change.
     */
    private ArrayList<Channel> audioChannels = new ArrayList<>();
    private Channel defaultChannel;
    private Channel planningChannel;
    private Channel frequencyChannel;
    private Channel selectedChannel;

    /**
     * A channel's stream needs the was-key, so the key refresh loop has to run.
     */
    public boolean isRefreshRequired() {
        // Only the top-level channels list is checked; channels in the named sections or media
        // sections do not count.
        for (Channel channel : channels) {
            if (channel.wasKeyRequired) return true;
        }
        return false;
    }

    /**
     * Gives every optional value its default.
     */
    public void normalize() {
        if (appName == null) appName = "";
        if (appDescription == null) appDescription = "";
        // Falls back to appName, which the line above has already filled, so a missing title
        // becomes the app name or an empty string.
        if (title == null) title = appName;
        if (subtitle == null) subtitle = "";
        if (channelsTitle == null) channelsTitle = appName;
        if (logoUrl == null) logoUrl = "";
        if (defaultArtist == null) defaultArtist = "";
        if (streamUrl == null) streamUrl = "";
        // A missing, zero or negative delay becomes DEFAULT_BANNER_DELAY; for example, 0 and -5
        // both become 10, while 1 is kept.
        if (bannerDelay == null || bannerDelay < 1) bannerDelay = DEFAULT_BANNER_DELAY;
        if (contactInfo == null) contactInfo = new ContactInfo();
        contactInfo.normalize();
        if (info == null) info = new Info();
        info.normalize();
        if (uiConfig == null) uiConfig = new AppConfig2();
        uiConfig.normalize();
        if (settings == null) settings = new AppSettings();
        settings.normalize();
        if (style == null) style = new Style();
        style.normalize();
        if (options == null) options = new Options();
        // Re-links the options to this config so a later apply() writes here.
        options.config = this;
        // Section and media-section channels are normalized too, since allChannels includes them.
        for (Channel channel : allChannels()) {
            channel.normalize();
        }
    }

    /**
     * Drops the channels of a type the app does not handle (the player's list: live stations only)
     * or without the URL their type needs.
     */
    public void sanitize() {
        // The player's channel list holds live stations only.
        for (int i = channels.size() - 1; i >= 0; i--) {
            // Iterating from the end lets remove(i) run without skipping the element that would
            // shift into slot i.
            String type = channels.get(i).type;
            if (!"AudioLive".equals(type) && !"VideoLive".equals(type)) {
                channels.remove(i);
            }
        }
        // Example: an AudioLive with a URL, a Podcast and a VideoLive with an empty URL; the first
        // loop drops the Podcast, then this call drops the VideoLive, leaving one channel.
        sanitize(channels);
        // The named sections such as timer or chart are not filtered here.
        for (MediaSection section : mediaSections) {
            sanitize(section.channels);
        }
        if (mediaSection != null) {
            sanitize(mediaSection.channels);
        }
    }

    private static void sanitize(ArrayList<Channel> list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!isUsable(list.get(i))) {
                list.remove(i);
            }
        }
    }

    private static boolean isUsable(Channel channel) {
        // Checking for null first matters, because a switch on a null String throws
        // NullPointerException.
        if (channel.type == null || !KNOWN_TYPES.contains(channel.type)) return false;
        switch (channel.type) {
            // Tab and menu channels need no URL; Chart needs chartsUrl, and every other known type
            // needs url.
            case "MediaTab":
            case "Menu":
                return true;
            case "Chart":
                return channel.chartsUrl != null && !channel.chartsUrl.equals("");
            default:
                return channel.url != null && !channel.url.equals("");
        }
    }

    /**
     * Rebuilds what is derived from the channels: the audio channels and the default, planning,
     * frequency and selected (charts) channels.
     */
    public void refresh() {
        // A new list rather than clear(), so a list returned earlier by getAudioChannels keeps its
        // old contents.
        audioChannels = new ArrayList<>();
        defaultChannel = null;
        for (Channel channel : channels) {
            // Each entry of channels needs a non-null type here, or equals throws; after sanitize
            // only AudioLive and VideoLive entries remain.
            if (channel.type.equals("AudioLive")) audioChannels.add(channel);
            // The first channel flagged isDefault wins; if none is flagged, the first channel is
            // used, and an empty list leaves defaultChannel null.
            if (channel.isDefault && defaultChannel == null) defaultChannel = channel;
        }
        if (defaultChannel == null && !channels.isEmpty()) defaultChannel = channels.get(0);
        // Searched across allChannels, since after sanitize the top-level list holds only live
        // stations.
        planningChannel = findChannel("Planning");
        frequencyChannel = findChannel("Frequencies");
        selectedChannel = null;
        // The chart section is preferred when it has a chartsUrl; otherwise the first channel with
        // one, in allChannels order, is taken, else the field stays null.
        if (chartSection != null && chartSection.chartsUrl != null
                && !chartSection.chartsUrl.equals("")) {
            selectedChannel = chartSection;
        } else {
            for (Channel channel : allChannels()) {
                if (channel.chartsUrl != null && !channel.chartsUrl.equals("")) {
                    selectedChannel = channel;
                    break;
                }
            }
        }
    }

    private Channel findChannel(String type) {
        for (Channel channel : allChannels()) {
            if (type.equals(channel.type)) return channel;
        }
        return null;
    }

    private ArrayList<Channel> allChannels() {
        // A fresh list, so callers can add to it without changing the config; the order is
        // channels, mediaSections, mediaSection, then the seven named sections with nulls skipped.
        ArrayList<Channel> all = new ArrayList<>(channels);
        for (MediaSection section : mediaSections) {
            all.addAll(section.channels);
        }
        if (mediaSection != null) all.addAll(mediaSection.channels);
        for (Channel section : Arrays.asList(timerSection, calendarSection, globeSection,
                headphoneSection, videoPodcastSection, chartSection, drawerSection)) {
            if (section != null) all.add(section);
        }
        return all;
    }

    public Options getOptions() {
        // Created on demand and re-linked on every call, so apply() on the result writes into this
        // config.
        if (options == null) {
            options = new Options();
        }
        options.config = this;
        return options;
    }

    /**
     * Puts the values that options can override back to their defaults.
     */
    public void reset() {
        // Title goes back to appName, not to the parsed title; only the values that options can
        // override are reset, and the options themselves are left as they are.
        title = appName;
        subtitle = "";
        bannerDelay = DEFAULT_BANNER_DELAY;
        if (style == null) style = new Style();
        style.colorMode = DEFAULT_COLOR_MODE;
        style.logoRotation = DEFAULT_LOGO_ROTATION;
        if (info == null) info = new Info();
        info.songInfoMode = DEFAULT_SONG_INFO_MODE;
        if (settings == null) settings = new AppSettings();
        settings.dashboardLayout = DEFAULT_DASHBOARD_LAYOUT;
    }

    public AppConfig2 getUiConfig() {
        return uiConfig;
    }

    public AppSettings getSettings() {
        return settings;
    }

    public Style getStyle() {
        return style;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getChannelsTitle() {
        return channelsTitle;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDefaultArtist() {
        return defaultArtist;
    }

    /**
     * The URL of the banner station list (Station.parseList), not an audio stream.
     */
    public String getStreamUrl() {
        return streamUrl;
    }

    public Integer getBannerDelay() {
        return bannerDelay;
    }

    public boolean isUserTabVisible() {
        return userTabVisible;
    }

    public boolean isUserLoginEnabled() {
        return userLoginEnabled;
    }

    public Bitmap getLogoBitmap() {
        return decode(logo);
    }

    public Bitmap getContactLogo() {
        return decode(contactLogo);
    }

    public Bitmap getBackgroundBitmap() {
        return decode(background);
    }

    public Bitmap getDefaultImage() {
        return decode(defaultImage);
    }

    public Bitmap getVideoCardBitmap() {
        return decode(videoCard);
    }

    public Channel getTimerSection() {
        return timerSection;
    }

    public Channel getCalendarSection() {
        return calendarSection;
    }

    public Channel getGlobeSection() {
        return globeSection;
    }

    public Channel getHeadphoneSection() {
        return headphoneSection;
    }

    public Channel getVideoPodcastSection() {
        return videoPodcastSection;
    }

    public Channel getChartSection() {
        return chartSection;
    }

    /**
     * Non-null when the config allows the ad banner.
     */
    public Channel getDrawerSection() {
        return drawerSection;
    }

    public MediaSection getMediaSection() {
        return mediaSection;
    }

    public ArrayList<MediaSection> getMediaSections() {
        return mediaSections;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public ArrayList<Channel> getAudioChannels() {
        return audioChannels;
    }

    public boolean hasAudioChannels() {
        return audioChannels != null && !audioChannels.isEmpty();
    }

    public Channel getDefaultChannel() {
        return defaultChannel;
    }

    public Channel getPlanningChannel() {
        return planningChannel;
    }

    public Channel getFrequencyChannel() {
        return frequencyChannel;
    }

    /**
     * The channel whose chartsUrl the chart tab lists.
     */
    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * The main channel, which carries the social links.
     */
    public Channel getChannel() {
        return defaultChannel;
    }

    /**
     * The channel of the dashboard button with this index (first media section).
     */
    public Channel getChannel(int position) {
        // Throws IndexOutOfBoundsException when there is no media section or when position is
        // beyond its channel count.
        return mediaSections.get(0).getChannels().get(position);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppConfig)) return false;
        // A config without content equals only itself; two configs parsed from the same JSON text
        // are equal even when parsed at different times.
        return content != null && content.equals(((AppConfig) o).content);
    }

    @Override
    public int hashCode() {
        // Hashes only content, consistent with equals.
        return content != null ? content.hashCode() : 0;
    }

    static String optString(JSONObject json, String key) {
        // Returns null for an absent or JSON-null key, so normalize can tell an unset value from
        // an empty string.
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    static byte[] optImage(JSONObject json, String key) {
        String data = optString(json, key);
        // Empty or malformed Base64 gives null, so a bad image leaves the field unset instead of
        // failing the parse.
        if (data == null || data.equals("")) return null;
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static Bitmap decode(byte[] data) {
        if (data == null || data.length == 0) return null;
        // BitmapFactory returns null for bytes it cannot decode; each call builds a new Bitmap.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static Channel optSection(JSONObject sections, String key) throws JSONException {
        // With no sections object, or with a key that is missing or not an object, the section is
        // null.
        JSONObject json = sections != null ? sections.optJSONObject(key) : null;
        return json != null ? Channel.fromJson(json) : null;
    }

    /**
     * What the app shares and whether a logo tap opens song info ("0" turns it off).
     */
    public static class Info implements Serializable {
        private static final long serialVersionUID = 1L;

        public String appUrl;
        public String shareUrl;
        public String songInfoMode;

        /**
         * Only null fields are filled; an empty string sent by the server is kept.
         */
        void normalize() {
            if (appUrl == null) appUrl = "";
            if (shareUrl == null) shareUrl = "";
            if (songInfoMode == null) songInfoMode = DEFAULT_SONG_INFO_MODE;
        }
    }

    /**
     * Player style: colorMode "white" or "dark"; logoRotation 1 turns the logo while playing.
     */
    public static class Style implements Serializable {
        private static final long serialVersionUID = 1L;

        public String colorMode;
        public int logoRotation;

        void normalize() {
            // logoRotation is a primitive and is already 0, its default, when unset.
            if (colorMode == null) colorMode = DEFAULT_COLOR_MODE;
        }
    }

    /**
     * How the app treats the config: mode below 1 keeps it, 3 applies the override values
     * given here, any other mode resets those values. A null override is not applied.
     */
    public static class Options implements Serializable {
        private static final long serialVersionUID = 1L;

        public int mode;
        public String title;
        public String subtitle;
        public Integer bannerDelay;
        public String colorMode;
        public Integer logoRotation;
        public String songInfoMode;
        public Integer dashboardLayout;
        AppConfig config;

        /**
         * Copies the override values over the config.
         */
        public void apply() {
            // Without a linked config there is nowhere to write, so nothing happens.
            if (config == null) return;
            if (title != null) config.title = title;
            if (subtitle != null) config.subtitle = subtitle;
            if (bannerDelay != null) config.bannerDelay = bannerDelay;
            // For example, a bannerDelay of 5 in options overwrites the config's delay, while a
            // null title keeps the current one; the OrNew helpers create style, info or settings
            // when absent.
            if (colorMode != null) config.getStyleOrNew().colorMode = colorMode;
            if (logoRotation != null) config.getStyleOrNew().logoRotation = logoRotation;
            if (songInfoMode != null) config.getInfoOrNew().songInfoMode = songInfoMode;
            if (dashboardLayout != null) config.getSettingsOrNew().dashboardLayout = dashboardLayout;
        }
    }

    /**
     * Lazily creates the sub-object so that Options.apply never meets null.
     */
    private Style getStyleOrNew() {
        if (style == null) style = new Style();
        return style;
    }

    private Info getInfoOrNew() {
        if (info == null) info = new Info();
        return info;
    }

    private AppSettings getSettingsOrNew() {
        if (settings == null) settings = new AppSettings();
        return settings;
    }

    /**
     * Reads the config JSON; {@code Parser.parse(json).build()}.
     */
    public static class Parser {
        private final JSONObject json;

        /**
         * Only parse() creates a Parser; the JSON is read later, in build().
         */
        private Parser(JSONObject json) {
            this.json = json;
        }

        public static Parser parse(JSONObject json) {
            return new Parser(json);
        }

        public AppConfig build() throws JSONException {
            AppConfig config = new AppConfig();
            // Wall-clock time at parse, not at download.
            config.timestamp = System.currentTimeMillis();
            // The full text is kept for equals and hashCode.
            config.content = json.toString();
            // appName is required: getString throws JSONException when it is absent, which fails
            // the whole build.
            config.appName = json.getString("appName");
            config.appDescription = optString(json, "appDescription");
            config.title = optString(json, "title");
            config.subtitle = optString(json, "subtitle");
            config.channelsTitle = optString(json, "channelsTitle");
            config.logoUrl = optString(json, "logoUrl");
            config.defaultArtist = optString(json, "defaultArtist");
            config.streamUrl = optString(json, "streamUrl");
            // getInt throws if bannerDelay is present but not a number; if absent, the field stays
            // null for normalize.
            if (json.has("bannerDelay")) config.bannerDelay = json.getInt("bannerDelay");
            // Both flags default to false when absent.
            config.userTabVisible = json.optBoolean("userTabVisible", false);
            config.userLoginEnabled = json.optBoolean("userLoginEnabled", false);
            config.logo = optImage(json, "logo");
            config.background = optImage(json, "background");
            config.defaultImage = optImage(json, "defaultImage");
            config.videoCard = optImage(json, "videoCard");
            config.contactLogo = optImage(json, "contactLogo");
            config.uiConfig = AppConfig2.fromJson(json.optJSONObject("uiConfig"));
            config.settings = AppSettings.fromJson(json.optJSONObject("settings"));
            config.contactInfo = ContactInfo.fromJson(json.optJSONObject("contactInfo"));

            // Style and info are created only when their objects are present; otherwise they stay
            // null until normalize or an override creates them.
            JSONObject style = json.optJSONObject("style");
            if (style != null) {
                config.style = new Style();
                config.style.colorMode = optString(style, "colorMode");
                config.style.logoRotation = style.optInt("logoRotation", DEFAULT_LOGO_ROTATION);
            }
            JSONObject info = json.optJSONObject("info");
            if (info != null) {
                config.info = new Info();
                config.info.appUrl = optString(info, "appUrl");
                config.info.shareUrl = optString(info, "shareUrl");
                config.info.songInfoMode = optString(info, "songInfoMode");
            }
            // Options is always created and linked, so a config without an options object has mode
            // 0 and no overrides.
            config.options = new Options();
            config.options.config = config;
            JSONObject options = json.optJSONObject("options");
            if (options != null) {
                config.options.mode = options.optInt("mode", 0);
                config.options.title = optString(options, "title");
                config.options.subtitle = optString(options, "subtitle");
                // Using has() with getInt keeps these overrides null when absent, so apply skips
                // them; a non-numeric value throws.
                if (options.has("bannerDelay"))
                    config.options.bannerDelay = options.getInt("bannerDelay");
                config.options.colorMode = optString(options, "colorMode");
                if (options.has("logoRotation"))
                    config.options.logoRotation = options.getInt("logoRotation");
                config.options.songInfoMode = optString(options, "songInfoMode");
                if (options.has("dashboardLayout"))
                    config.options.dashboardLayout = options.getInt("dashboardLayout");
            }

            // sections may be absent, in which case optSection and the media lookup both yield
            // null.
            JSONObject sections = json.optJSONObject("sections");
            config.timerSection = optSection(sections, "timer");
            config.calendarSection = optSection(sections, "calendar");
            config.globeSection = optSection(sections, "globe");
            config.headphoneSection = optSection(sections, "headphone");
            config.videoPodcastSection = optSection(sections, "videoPodcast");
            config.chartSection = optSection(sections, "chart");
            config.drawerSection = optSection(sections, "drawer");
            JSONObject media = sections != null ? sections.optJSONObject("media") : null;
            if (media != null) config.mediaSection = MediaSection.fromJson(media);

            JSONArray mediaSections = json.optJSONArray("mediaSections");
            if (mediaSections != null) {
                for (int i = 0; i < mediaSections.length(); i++) {
                    // getJSONObject throws if an element of mediaSections is not an object.
                    config.mediaSections.add(MediaSection.fromJson(mediaSections.getJSONObject(i)));
                }
            }
            // channels is required; a missing array throws JSONException.
            config.channels = Channel.listFromJson(json.getJSONArray("channels"));
            // The derived channels here come from the unfiltered lists, before any normalize or
            // sanitize.
            config.refresh();
            return config;
        }
    }
}
